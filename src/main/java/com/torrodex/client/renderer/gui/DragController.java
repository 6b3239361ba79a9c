package com.torrodex.client.renderer.gui;

/**
 * Moves its owner component with the mouse; moving can be locked from the owner's context menu.
 */
public final class DragController {
   private final WurmComponent owner;
   private boolean disabled;
   private boolean dragging;
   /** Where the owner was grabbed, from its top left corner. */
   private int xGrab;
   private int yGrab;

   DragController(WurmComponent owner) {
      this.owner = owner;
   }

   void leftPressed(int xMouse, int yMouse, int clickCount) {
      if (disabled) {
         return;
      }
      dragging = true;
      xGrab = xMouse - owner.x;
      yGrab = yMouse - owner.y;
   }

   void mouseDragged(int xMouse, int yMouse) {
      if (dragging && !disabled) {
         owner.setPosition(xMouse - xGrab, yMouse - yGrab);
      }
   }

   void leftReleased(int xMouse, int yMouse) {
      dragging = false;
   }

   /**
    * Adds the entry that locks or unlocks the owner's position.
    */
   void addContextMenuEntry(WurmPopup popup) {
      popup.addButton(popup.new WPopupLiveButton(disabled ? "Unlock position" : "Lock position") {
         @Override
         protected void handleLeftClick() {
            disabled = !disabled;
         }
      });
   }

   void setDisabled(boolean disabled) {
      this.disabled = disabled;
   }

   boolean isDisabled() {
      return disabled;
   }
}
