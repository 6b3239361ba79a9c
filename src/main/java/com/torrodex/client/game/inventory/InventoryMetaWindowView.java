/*
 * Keeps the items of one inventory window both in an id map and as a tree of children under a root
 * item, and tells every registered listener of each add, remove, move and change. addItem files an
 * item under its parent, or under the root when the parent id is not in the map, so a parent must
 * be added before its contents for them to nest. Parent changes go through moveTo, which listeners
 * see as a remove followed by an add; the other updates fire one update call. Removes and updates
 * of an unknown id do nothing.
 */
package com.torrodex.client.game.inventory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The items of one inventory window as a tree under a root item, and the listeners told about
 * changes.
 */
public final class InventoryMetaWindowView {
   private final long windowId;
   private final String windowName;
   private final InventoryMetaItem rootItem;
   /**
    * Holds every item of the window, nested ones too, but never the root; an id missing here
    * resolves to the root in getParent. The player's window, for example, has root id -1, so items
    * sent with parent -1 land directly under the root.
    */
   private final Map<Long, InventoryMetaItem> items = new ConcurrentHashMap<>();
   /**
    * Notifications iterate a snapshot, so a listener that adds or removes listeners while being
    * called does not disturb the loop.
    */
   private final List<InventoryMetaListener> listeners = new CopyOnWriteArrayList<>();

   public InventoryMetaWindowView(long windowId, String windowName, InventoryMetaItem rootItem) {
      this.windowId = windowId;
      this.windowName = windowName;
      this.rootItem = rootItem;
   }

   public long getWindowId() {
      return windowId;
   }

   public String getWindowName() {
      return windowName;
   }

   public InventoryMetaItem getRootItem() {
      return rootItem;
   }

   public InventoryMetaItem getItem(long id) {
      return items.get(id);
   }

   public void addItemListener(InventoryMetaListener listener) {
      listeners.add(listener);
   }

   public void removeItemListener(InventoryMetaListener listener) {
      listeners.remove(listener);
   }

   public void addItem(long id, long parentId, short iconId, String baseName, String hoverText, String customName,
         byte materialId, float quality, float damage, float weight, int price, short improveIconId, float r, float g,
         float b, short typeBits, byte temperature, byte rarity, byte auxData) {
      InventoryMetaItem item = new InventoryMetaItem(id, parentId, iconId, baseName, hoverText, customName, materialId,
            quality, damage, weight, price, improveIconId, r, g, b, typeBits, temperature, rarity, auxData);
      items.put(id, item);
      getParent(parentId).getChildren().add(item);
      for (InventoryMetaListener listener : listeners) {
         listener.addInventoryItem(item);
      }
   }

   public void removeItem(long id) {
      InventoryMetaItem item = items.get(id);
      if (item == null) {
         return;
      }
      // Drops the item and all its descendants from the map, so later updates to a contained
      // item's id are ignored; listeners hear only about the top item removed here.
      forget(item);
      getParent(item.getParentId()).getChildren().remove(item);
      for (InventoryMetaListener listener : listeners) {
         listener.removeInventoryItem(item);
      }
   }

   public void updateItem(long id, long parentId, String baseName, String customName, float quality, float damage,
         float weight, int price, short improveIconId, float r, float g, float b, byte temperature, byte rarity,
         byte materialId) {
      InventoryMetaItem item = items.get(id);
      if (item == null) {
         return;
      }
      // Must run before update, because moveTo compares the stored parent id with the new one;
      // once update has stored the new id, the move would be skipped and the item would stay in
      // its old parent's child list.
      moveTo(item, parentId);
      item.update(parentId, baseName, customName, quality, damage, weight, price, improveIconId, r, g, b, temperature,
            rarity, materialId);
      fireUpdated(item);
   }

   public void updateItemData(long id, float quality, float damage, float weight, short improveIconId) {
      change(id, item -> item.setData(quality, damage, weight, improveIconId));
   }

   public void updateItemParent(long id, long parentId) {
      InventoryMetaItem item = items.get(id);
      if (item != null) {
         moveTo(item, parentId);
      }
   }

   public void updateItemName(long id, String baseName) {
      change(id, item -> item.setBaseName(baseName));
   }

   public void updateItemCustomName(long id, String customName) {
      change(id, item -> item.setCustomName(customName));
   }

   /** colorOverride marks the colour as set on purpose (not the material's). */
   public void updateItemColor(long id, float r, float g, float b, boolean colorOverride) {
      change(id, item -> item.setColor(r, g, b, colorOverride));
   }

   public void updateItemTemperature(long id, byte temperature) {
      change(id, item -> item.setTemperature(temperature));
   }

   public void updateItemType(long id, short iconId, String hoverText) {
      change(id, item -> item.setType(iconId, hoverText));
   }

   /**
    * Creates no item; only the listeners learn of a placeholder under parentId.
    */
   public void addFakeItem(long parentId) {
      for (InventoryMetaListener listener : listeners) {
         listener.addFakeInventoryItem(parentId);
      }
   }

   public void removeFakeItem(long parentId) {
      for (InventoryMetaListener listener : listeners) {
         listener.removeFakeInventoryItem(parentId);
      }
   }

   /** Removes every item, telling the listeners of each top-level one. */
   void removeAllItems() {
      // The children list returns a snapshot iterator, so removeItem can shrink it during this
      // loop without skipping entries or throwing.
      for (InventoryMetaItem item : rootItem.getChildren()) {
         removeItem(item.getId());
      }
   }

   /** The item of the id, or the root for the root's id or an unknown one. */
   private InventoryMetaItem getParent(long parentId) {
      InventoryMetaItem parent = items.get(parentId);
      return parent != null ? parent : rootItem;
   }

   /** Drops the item and its contents from the id map. */
   private void forget(InventoryMetaItem item) {
      items.remove(item.getId());
      for (InventoryMetaItem child : item.getChildren()) {
         forget(child);
      }
   }

   /**
    * Moves the item under another parent: the listeners see it removed from the old parent and
    * added to the new one, marked for update so that they keep its row.
    */
   private void moveTo(InventoryMetaItem item, long parentId) {
      // Same parent: no listener calls, and the item is not marked.
      if (item.getParentId() == parentId) {
         return;
      }
      // The flag is true only during these remove and add calls, so a listener can tell a move
      // from a real removal and keep the item's row.
      item.setMarkedForUpdate(true);
      for (InventoryMetaListener listener : listeners) {
         listener.removeInventoryItem(item);
      }
      // The old parent is looked up before setParentId overwrites the id it is found by.
      getParent(item.getParentId()).getChildren().remove(item);
      item.setParentId(parentId);
      getParent(parentId).getChildren().add(item);
      for (InventoryMetaListener listener : listeners) {
         listener.addInventoryItem(item);
      }
      item.setMarkedForUpdate(false);
   }

   /** Applies the change to the item of the id, if there is one, and tells the listeners. */
   private void change(long id, Consumer<InventoryMetaItem> change) {
      InventoryMetaItem item = items.get(id);
      if (item != null) {
         // The change is applied before the listeners are called, so they read the new values.
         change.accept(item);
         fireUpdated(item);
      }
   }

   private void fireUpdated(InventoryMetaItem item) {
      for (InventoryMetaListener listener : listeners) {
         listener.updateInventoryItem(item);
      }
   }
}
