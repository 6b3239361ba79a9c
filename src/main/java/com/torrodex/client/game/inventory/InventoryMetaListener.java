package com.torrodex.client.game.inventory;

/**
 * Told when the items of an inventory window change.
 */
public interface InventoryMetaListener {

   void addInventoryItem(InventoryMetaItem item);

   void removeInventoryItem(InventoryMetaItem item);

   void updateInventoryItem(InventoryMetaItem item);

   /** A placeholder item under parentId, shown while its contents load. */
   void addFakeInventoryItem(long parentId);

   void removeFakeInventoryItem(long parentId);
}
