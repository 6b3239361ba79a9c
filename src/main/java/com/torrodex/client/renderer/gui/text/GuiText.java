package com.torrodex.client.renderer.gui.text;

/**
 * Origin of the GUI text, moved to the centre of each scissor rectangle by ScissorControl.
 */
public final class GuiText {
   private static int originX;
   private static int originY;

   private GuiText() {
   }

   /**
    * @param x from the left of the canvas
    * @param y from the bottom of the canvas
    */
   public static void setOrigin(int x, int y) {
      originX = x;
      originY = y;
   }
}
