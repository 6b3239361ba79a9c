package com.torrodex.client.renderer.gui;

import com.torrodex.client.game.inventory.InventoryMetaWindowView;

/**
 * The player's inventory window: the item tree of the inventory with QL, DMG and weight columns.
 */
public final class InventoryWindow extends WWindow {
   InventoryWindow(InventoryMetaWindowView inventory) {
      super("Inventory");
      setTitle(inventory.getWindowName());
      setComponent(new InventoryListComponent(inventory, false, true, true));
   }
}
