package com.torrodex.client.game.inventory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The items of one inventory window as a tree under a root item, and the listeners told about
 * changes.
 */
public final class InventoryMetaWindowView {
   private final long windowId;
   private final String windowName;
   private final InventoryMetaItem rootItem;
   private final Map<Long, InventoryMetaItem> items = new ConcurrentHashMap<>();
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
      throw new UnsupportedOperationException("not written yet");
   }

   public void removeItem(long id) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void updateItem(long id, long parentId, String baseName, String customName, float quality, float damage,
         float weight, int price, short improveIconId, float r, float g, float b, byte temperature, byte rarity,
         byte materialId) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void updateItemData(long id, float quality, float damage, float weight, short improveIconId) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void updateItemParent(long id, long parentId) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void updateItemName(long id, String baseName) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void updateItemCustomName(long id, String customName) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** colorOverride marks the colour as set on purpose (not the material's). */
   public void updateItemColor(long id, float r, float g, float b, boolean colorOverride) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void updateItemTemperature(long id, byte temperature) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void updateItemType(long id, short iconId, String hoverText) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void addFakeItem(long parentId) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void removeFakeItem(long parentId) {
      throw new UnsupportedOperationException("not written yet");
   }
}
