package com.torrodex.client.renderer.gui.maps.valrei;

import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.gui.maps.valrei.Creatures.ValreiCreatureEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * One hex of the Valrei map and what stands on it.
 */
public class ValreiMapHexTiles {
   private final ValreiMapHexType hexType;
   private final List<ValreiCreatureEntity> creatures = new ArrayList<>();
   private final List<ValreiCollectibleEntity> collectibles = new ArrayList<>();
   private final List<ValreiSourceTokenEntity> sourceTokens = new ArrayList<>();

   public ValreiMapHexTiles(ValreiMapHexType hexType) {
      this.hexType = hexType;
   }

   public ValreiMapHexType getHexType() {
      return this.hexType;
   }

   public void addEntity(ValreiCreatureEntity creature) {
      this.creatures.add(creature);
   }

   public void addEntity(ValreiCollectibleEntity collectible) {
      this.collectibles.add(collectible);
   }

   public void addEntity(ValreiSourceTokenEntity sourceToken) {
      this.sourceTokens.add(sourceToken);
   }

   /**
    * Removes the creatures and collectibles of that name.
    */
   public void remove(String name) {
      this.creatures.removeIf(creature -> creature.getName().equals(name));
      this.collectibles.removeIf(collectible -> collectible.getName().equals(name));
   }

   public void clearEntityList() {
      this.creatures.clear();
      this.collectibles.clear();
      this.sourceTokens.clear();
   }

   public void loadTexture() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Draws the hex and its entities; x and y are the map window's position.
    */
   public void render(Queue queue, int x, int y) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void resetPickingArea() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Fills the hover text when the mouse is over this hex; true when it is.
    */
   public boolean pick(PickData pickData, int xMouse, int yMouse) {
      throw new UnsupportedOperationException("not written yet");
   }
}
