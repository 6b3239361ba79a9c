package com.torrodex.client.renderer.gui.maps;

import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.gui.Renderer;
import com.torrodex.client.renderer.gui.WorldMap;
import com.torrodex.client.renderer.gui.text.TextFont;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.resources.textures.Texture;

import java.util.ArrayList;
import java.util.List;

/**
 * The maps of one server cluster, with an overview map, shown in the world map window; each map
 * carries the player's private, village and alliance annotations. The overview shows a button per
 * map; a click on one shows that map, and a click on "Overview" in a map's corner goes back.
 * Positions on a map are pixels of the unzoomed 920x620 map area.
 */
public class ClusterMap {
   /** The map area of the world map window. */
   private static final int AREA_WIDTH = 920;
   private static final int AREA_HEIGHT = 620;
   /** The part of a map's width and height shown when zoomed. */
   private static final float ZOOM_SCALE = 0.5f;
   /** Half the size of an annotation's mark, in screen pixels. */
   private static final int MARK = 5;
   private static final String OVERVIEW = "Overview";
   /** Mark colours of the private, village and alliance annotations. */
   private static final float[][] TYPE_COLORS = {{1f, 0.9f, 0.3f}, {0.4f, 1f, 0.4f}, {0.4f, 0.7f, 1f}};

   private final WorldMap worldMap;
   private final String name;
   private final String textureName;
   private final List<ServerMap> maps;
   private final MapAnnotations noAnnotations = new MapAnnotations();
   private Texture texture;
   /** The map shown; null while the overview is shown. */
   private ServerMap currentMap;
   private ServerMap startingMap;
   /** The view of the last tick: the map area's screen origin, the pan and the visible part. */
   private int xOrigin;
   private int yOrigin;
   private int textureX;
   private int textureY;
   private float scale = 1.0f;

   public ClusterMap(WorldMap worldMap, String name, String textureName, List<ServerMap> maps) {
      this.worldMap = worldMap;
      this.name = name;
      this.textureName = textureName;
      this.maps = maps;
      for (ServerMap map : maps) {
         for (int type = 0; type < 3; type++) {
            map.annotations[type] = new MapAnnotations();
         }
      }
   }

   /** Loads the overview and map textures. */
   public void load() {
      texture = ResourceTextureLoader.getNearestTextureNonScaling(textureName);
      for (ServerMap map : maps) {
         map.texture = ResourceTextureLoader.getNearestTextureNonScaling(map.textureName);
      }
   }

   /**
    * @param mapName e.g. "map.foo", the texture name of the player's server's map
    */
   public void setStartingMap(String mapName) {
      for (ServerMap map : maps) {
         if (map.textureName.equalsIgnoreCase(mapName)) {
            startingMap = map;
         }
      }
   }

   /** Shows the player's map, if the cluster has it. */
   public void changeToStartMap() {
      if (startingMap != null) {
         currentMap = startingMap;
      }
   }

   public boolean isShowingStartingMap() {
      return currentMap != null && currentMap == startingMap;
   }

   public boolean getShowingOverViewMap() {
      return currentMap == null;
   }

   /** The server name of the map shown, or the cluster's name on the overview. */
   public String getCurrentMapName() {
      return currentMap == null ? name : currentMap.mapName;
   }

   public int getCurrentMapWidth() {
      return AREA_WIDTH;
   }

   public int getCurrentMapHeight() {
      return AREA_HEIGHT;
   }

   public float getCurrentZoomScale() {
      return ZOOM_SCALE;
   }

   /**
    * @param x the window's x
    * @param y the window's y
    * @param textureX the pan of the map texture
    * @param textureY the pan of the map texture
    */
   public void gameTick(int x, int y, int textureX, int textureY, float scale) {
      // The map area starts 3 pixels right and 21 down from the window's corner.
      xOrigin = x + 3;
      yOrigin = y + 21;
      this.textureX = textureX;
      this.textureY = textureY;
      this.scale = scale;
   }

   public void render(Queue queue, float textureX, float textureY, float scale) {
      final Texture shown = currentMap == null ? texture : currentMap.texture;
      Renderer.texturedQuadAlphaBlend(queue, shown, 1f, 1f, 1f, 1f, xOrigin, yOrigin, AREA_WIDTH, AREA_HEIGHT, textureX / AREA_WIDTH,
            textureY / AREA_HEIGHT, scale, scale);
      final TextFont font = TextFont.getText();
      if (currentMap == null) {
         for (ServerMap map : maps) {
            final int x = toScreenX(map.x);
            final int y = toScreenY(map.y);
            Renderer.texturedQuadAlphaBlend(queue, map.texture, 0.8f, 0.8f, 0.8f, 1f, x, y, map.width / scale, map.height / scale, 0f, 0f, 1f, 1f);
            font.moveTo(x + 4, y + font.getHeight() + 2);
            font.paint(queue, map.mapName);
         }
         return;
      }
      for (int type = 0; type < 3; type++) {
         for (Annotation annotation : currentMap.annotations[type].annotations) {
            final int x = toScreenX(annotation.x);
            final int y = toScreenY(annotation.y);
            if (x < xOrigin || y < yOrigin || x >= xOrigin + AREA_WIDTH || y >= yOrigin + AREA_HEIGHT) {
               continue;
            }
            final float[] color = TYPE_COLORS[type];
            Renderer.texturedQuadAlphaBlend(queue, null, color[0], color[1], color[2], 1f, x - MARK, y - MARK, 2 * MARK, 2 * MARK, 0f, 0f, 1f, 1f);
            font.moveTo(x + MARK + 2, y + font.getHeight() / 2);
            font.paint(queue, annotation.name, color[0], color[1], color[2], 1f);
         }
      }
      Renderer.texturedQuadAlphaBlend(queue, null, 0f, 0f, 0f, 0.6f, xOrigin, yOrigin, font.getWidth(OVERVIEW) + 8, font.getHeight() + 6, 0f, 0f, 1f, 1f);
      font.moveTo(xOrigin + 4, yOrigin + font.getHeight() + 2);
      font.paint(queue, OVERVIEW);
   }

   /** Names what the mouse is over: a map on the overview, an annotation on a map. */
   public void pick(PickData pickData, int xMouse, int yMouse) {
      if (currentMap == null) {
         final ServerMap map = getMapAt(xMouse, yMouse);
         if (map != null) {
            pickData.addText(map.mapName);
            if (!map.description.isEmpty()) {
               pickData.addText(map.description);
            }
         }
         return;
      }
      for (int type = 0; type < 3; type++) {
         final Annotation annotation = currentMap.annotations[type].getAnnotationAt(xMouse, yMouse);
         if (annotation != null) {
            pickData.addText(annotation.name);
            return;
         }
      }
      pickData.addText(currentMap.mapName);
   }

   /** A click on a map of the overview shows it; a click on "Overview" goes back. */
   public void leftReleased(int xMouse, int yMouse) {
      if (currentMap == null) {
         final ServerMap map = getMapAt(xMouse, yMouse);
         if (map != null) {
            currentMap = map;
         }
      } else if (xMouse >= xOrigin && yMouse >= yOrigin && xMouse < xOrigin + TextFont.getText().getWidth(OVERVIEW) + 8
            && yMouse < yOrigin + TextFont.getText().getHeight() + 6) {
         currentMap = null;
      }
   }

   private ServerMap getMapAt(int xMouse, int yMouse) {
      for (ServerMap map : maps) {
         final int x = toScreenX(map.x);
         final int y = toScreenY(map.y);
         if (xMouse >= x && yMouse >= y && xMouse < x + map.width / scale && yMouse < y + map.height / scale) {
            return map;
         }
      }
      return null;
   }

   private int toScreenX(int mapX) {
      return xOrigin + (int) ((mapX - textureX) / scale);
   }

   private int toScreenY(int mapY) {
      return yOrigin + (int) ((mapY - textureY) / scale);
   }

   private MapAnnotations getCurrentAnnotations(int type) {
      return currentMap == null ? noAnnotations : currentMap.annotations[type];
   }

   public MapAnnotations getCurrentMapsPrivateAnnotations() {
      return getCurrentAnnotations(0);
   }

   public MapAnnotations getCurrentMapsVillageAnnotations() {
      return getCurrentAnnotations(1);
   }

   public MapAnnotations getCurrentMapsAllianceAnnotations() {
      return getCurrentAnnotations(2);
   }

   /**
    * Puts the annotation on the map of that server, replacing one with the same id.
    * @param type 0 private, 1 village, 2 alliance
    */
   public void addAnnotation(long id, byte type, String serverName, int positionX, int positionY, String annotationName, byte iconId) {
      final ServerMap map = getMap(serverName);
      if (map != null && type >= 0 && type < 3) {
         map.annotations[type].remove(id);
         map.annotations[type].annotations.add(new Annotation(id, annotationName, positionX, positionY, iconId));
      }
   }

   public void removeAnnotation(long id, byte type, String serverName) {
      final ServerMap map = getMap(serverName);
      if (map != null && type >= 0 && type < 3) {
         map.annotations[type].remove(id);
      }
   }

   public void clearAnnotationByType(byte type) {
      for (ServerMap map : maps) {
         if (type >= 0 && type < 3) {
            map.annotations[type].annotations.clear();
         }
      }
   }

   /** Forgets all annotations. */
   public void reset() {
      for (ServerMap map : maps) {
         for (MapAnnotations annotations : map.annotations) {
            annotations.annotations.clear();
         }
      }
   }

   private ServerMap getMap(String serverName) {
      for (ServerMap map : maps) {
         if (map.mapName.equalsIgnoreCase(serverName)) {
            return map;
         }
      }
      return null;
   }

   /**
    * One server's map: its texture and name, its button on the overview in map area pixels, and
    * its annotations (made by the cluster).
    */
   public static final class ServerMap {
      final String textureName;
      final String mapName;
      final String description;
      final int x;
      final int y;
      final int width;
      final int height;
      final MapAnnotations[] annotations;
      Texture texture;

      public ServerMap(String textureName, String mapName, String description, int x, int y, int width, int height) {
         this.textureName = textureName;
         this.mapName = mapName;
         this.description = description;
         this.x = x;
         this.y = y;
         this.width = width;
         this.height = height;
         this.annotations = new MapAnnotations[3];
      }
   }

   /** A named mark on a map. */
   private static final class Annotation {
      final long id;
      final String name;
      final int x;
      final int y;
      final byte iconId;

      Annotation(long id, String name, int x, int y, byte iconId) {
         this.id = id;
         this.name = name;
         this.x = x;
         this.y = y;
         this.iconId = iconId;
      }
   }

   /**
    * The annotations of one kind on one map.
    */
   public final class MapAnnotations {
      private final List<Annotation> annotations = new ArrayList<>();

      /**
       * The id of the annotation under the mouse, or -1 when there is none.
       */
      public long getAnnotationId(int xMouse, int yMouse) {
         final Annotation annotation = getAnnotationAt(xMouse, yMouse);
         return annotation == null ? -1 : annotation.id;
      }

      private Annotation getAnnotationAt(int xMouse, int yMouse) {
         for (Annotation annotation : annotations) {
            if (Math.abs(toScreenX(annotation.x) - xMouse) <= MARK && Math.abs(toScreenY(annotation.y) - yMouse) <= MARK) {
               return annotation;
            }
         }
         return null;
      }

      private void remove(long id) {
         annotations.removeIf(annotation -> annotation.id == id);
      }
   }
}
