package com.torrodex.client.renderer.gui;

/**
 * Moves its owner component with the mouse; moving can be locked from the owner's context menu.
 */
public final class DragController {
   private final WurmComponent owner;
   private boolean disabled;

   DragController(WurmComponent owner) {
      this.owner = owner;
   }

   void leftPressed(int xMouse, int yMouse, int clickCount) {
      throw new UnsupportedOperationException("not written yet");
   }

   void mouseDragged(int xMouse, int yMouse) {
      throw new UnsupportedOperationException("not written yet");
   }

   void leftReleased(int xMouse, int yMouse) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Adds the entry that locks or unlocks the owner's position.
    */
   void addContextMenuEntry(WurmPopup popup) {
      throw new UnsupportedOperationException("not written yet");
   }

   void setDisabled(boolean disabled) {
      this.disabled = disabled;
   }

   boolean isDisabled() {
      return disabled;
   }
}
