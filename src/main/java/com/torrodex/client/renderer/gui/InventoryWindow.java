package com.torrodex.client.renderer.gui;

/**
 * The player's inventory window.
 */
public final class InventoryWindow extends WWindow {
   InventoryWindow(String _name) {
      super(_name);
      throw new UnsupportedOperationException("not written yet");
   }
}
