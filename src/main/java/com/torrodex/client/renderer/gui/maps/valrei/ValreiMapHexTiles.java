package com.torrodex.client.renderer.gui.maps.valrei;

import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.gui.Renderer;
import com.torrodex.client.renderer.gui.text.TextFont;
import com.torrodex.client.renderer.gui.maps.valrei.Creatures.ValreiCreatureEntity;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.resources.textures.Texture;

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
   private Texture texture;
   /** Where the hex was last drawn; MIN_VALUE before the first time. */
   private int xScreen = Integer.MIN_VALUE;
   private int yScreen;
   /** The mouse is over the hex. */
   private boolean hovered;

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

   /** Loads the hex texture once; the map calls this every frame. */
   public void loadTexture() {
      if (this.texture == null) {
         this.texture = ResourceTextureLoader.getNearestTexture("img.valrei.hex");
      }
   }

   /**
    * Draws the hex, its name and what stands on it; x and y are the map window's position, whose
    * map area starts 3 pixels right and 21 down.
    */
   public void render(Queue queue, int x, int y) {
      this.xScreen = x + 3 + this.hexType.getX();
      this.yScreen = y + 21 + this.hexType.getY();
      final float shade = this.hovered ? 1.0f : 0.75f;
      Renderer.texturedQuadAlphaBlend(queue, this.texture, shade, shade * 0.9f, shade * 0.6f, 0.8f, this.xScreen, this.yScreen,
            ValreiMapHexType.WIDTH, ValreiMapHexType.HEIGHT, 0f, 0f, 1f, 1f);
      final TextFont font = TextFont.getText();
      int line = this.yScreen + 4 + font.getHeight();
      font.moveTo(this.xScreen + 6, line);
      font.paint(queue, this.hexType.getName(), 1f, 1f, 0.8f, 1f);
      for (ValreiCreatureEntity creature : this.creatures) {
         line += font.getHeight();
         font.moveTo(this.xScreen + 6, line);
         font.paint(queue, creature.getName(), 1f, 0.6f, 0.6f, 1f);
      }
      if (!this.collectibles.isEmpty()) {
         line += font.getHeight();
         font.moveTo(this.xScreen + 6, line);
         font.paint(queue, "Collectibles: " + this.collectibles.size(), 0.6f, 1f, 0.6f, 1f);
      }
      if (!this.sourceTokens.isEmpty()) {
         line += font.getHeight();
         font.moveTo(this.xScreen + 6, line);
         font.paint(queue, "Source tokens: " + this.sourceTokens.size(), 0.6f, 0.8f, 1f, 1f);
      }
   }

   /** Forgets that the mouse was over this hex; pick sets it again. */
   public void resetPickingArea() {
      this.hovered = false;
   }

   /**
    * Fills the hover text when the mouse is over this hex (where it was last drawn); true when it
    * is.
    */
   public boolean pick(PickData pickData, int xMouse, int yMouse) {
      if (this.xScreen == Integer.MIN_VALUE || xMouse < this.xScreen || xMouse >= this.xScreen + ValreiMapHexType.WIDTH
            || yMouse < this.yScreen || yMouse >= this.yScreen + ValreiMapHexType.HEIGHT) {
         return false;
      }
      this.hovered = true;
      pickData.addText(this.hexType.getName());
      for (ValreiCreatureEntity creature : this.creatures) {
         for (String line : creature.getHoverLines()) {
            if (!line.isEmpty()) {
               pickData.addText(line);
            }
         }
      }
      for (ValreiCollectibleEntity collectible : this.collectibles) {
         pickData.addText("Collectible " + collectible.getName() + ": " + collectible.getLocationDescription());
      }
      for (ValreiSourceTokenEntity sourceToken : this.sourceTokens) {
         pickData.addText("Source token: " + sourceToken.getLocationDescription());
      }
      return true;
   }
}
