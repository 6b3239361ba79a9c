package com.torrodex.client.renderer.gui.maps;

import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.gui.WorldMap;

import java.util.List;

/**
 * The maps of one server cluster, with an overview map, shown in the world map window; each map
 * carries the player's private, village and alliance annotations.
 */
public class ClusterMap {
   private final WorldMap worldMap;
   private final String name;
   private final String textureName;
   private final List<?> maps;

   public ClusterMap(WorldMap worldMap, String name, String textureName, List<?> maps) {
      this.worldMap = worldMap;
      this.name = name;
      this.textureName = textureName;
      this.maps = maps;
   }

   public void load() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * @param mapName e.g. "map.foo"
    */
   public void setStartingMap(String mapName) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void changeToStartMap() {
      throw new UnsupportedOperationException("not written yet");
   }

   public boolean isShowingStartingMap() {
      throw new UnsupportedOperationException("not written yet");
   }

   public boolean getShowingOverViewMap() {
      throw new UnsupportedOperationException("not written yet");
   }

   public String getCurrentMapName() {
      throw new UnsupportedOperationException("not written yet");
   }

   public int getCurrentMapWidth() {
      throw new UnsupportedOperationException("not written yet");
   }

   public int getCurrentMapHeight() {
      throw new UnsupportedOperationException("not written yet");
   }

   public float getCurrentZoomScale() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * @param x the window's x
    * @param y the window's y
    * @param textureX the pan of the map texture
    * @param textureY the pan of the map texture
    */
   public void gameTick(int x, int y, int textureX, int textureY, float scale) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void render(Queue queue, float textureX, float textureY, float scale) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void pick(PickData pickData, int xMouse, int yMouse) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void leftReleased(int xMouse, int yMouse) {
      throw new UnsupportedOperationException("not written yet");
   }

   public MapAnnotations getCurrentMapsPrivateAnnotations() {
      throw new UnsupportedOperationException("not written yet");
   }

   public MapAnnotations getCurrentMapsVillageAnnotations() {
      throw new UnsupportedOperationException("not written yet");
   }

   public MapAnnotations getCurrentMapsAllianceAnnotations() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * @param type 0 private, 1 village, 2 alliance
    */
   public void addAnnotation(long id, byte type, String serverName, int positionX, int positionY, String annotationName, byte iconId) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void removeAnnotation(long id, byte type, String serverName) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void clearAnnotationByType(byte type) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Forgets all annotations. */
   public void reset() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * The annotations of one kind on one map.
    */
   public static class MapAnnotations {
      /**
       * The id of the annotation under the mouse, or -1 when there is none.
       */
      public long getAnnotationId(int xMouse, int yMouse) {
         throw new UnsupportedOperationException("not written yet");
      }
   }
}
