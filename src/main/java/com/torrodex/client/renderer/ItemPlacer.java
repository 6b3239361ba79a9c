package com.torrodex.client.renderer;

import com.torrodex.client.WurmEventListener;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.shaders.Program;

/**
 * Shows a ghost model of the item being placed and lets the player position it.
 */
public final class ItemPlacer implements WurmEventListener {
   /** Program used for the ghost model while placing. */
   public static Program placingProgram;

   private final World world;

   public ItemPlacer(World world) {
      this.world = world;
   }

   public boolean isActive() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void startPlacingItem(long id, String name, String model, byte material, float scale, byte rarity) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void cancelPlacing(boolean placed) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void setPickedItem(PickableUnit pickedItem) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void setPosition(float x, float y, float z) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void render(Queue queue) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void renderOffscreen(int width, int height) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void analyzeOffscreen(int x, int y) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void keyPressed(int keyCode, char keyChar) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void keyTyped(char keyChar) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void keyReleased(int keyCode, char keyChar) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public boolean mousePressed(int x, int y, int button, int clickCount) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void mouseReleased(int x, int y, int button) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void mouseDragged(int x, int y) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void mouseMoved(int x, int y) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void mouseExited() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void mouseWheeled(int x, int y, int wheel) {
      throw new UnsupportedOperationException("not written yet");
   }
}
