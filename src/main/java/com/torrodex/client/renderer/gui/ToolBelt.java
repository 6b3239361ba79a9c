package com.torrodex.client.renderer.gui;

import com.torrodex.client.game.inventory.InventoryMetaItem;
import com.torrodex.client.game.inventory.InventoryMetaWindowView;
import com.torrodex.client.settings.PlayerData;

/**
 * The tool belt's slots and its saved arrangements (PlayerData.toolSlots, PlayerData.lastToolBelt).
 * Its owner draws it and hears of changes through the abstract hooks.
 */
public abstract class ToolBelt {
   /** Slots of one arrangement in PlayerData.toolSlots. */
   private static final int SLOTS = 10;
   private static final int ARRANGEMENTS = 10;
   /** The player's inventory, where the belt's items live. */
   private final InventoryMetaWindowView inventory;
   /** The slots, shared with the owner; null for an empty slot. */
   private final ToolBeltComponent.ToolBeltItem[] items;
   private int slotCount;

   ToolBelt(InventoryMetaWindowView inventory, ToolBeltComponent.ToolBeltItem[] items) {
      this.inventory = inventory;
      this.items = items;
   }

   /** Called after the number of usable slots changed. */
   public abstract void onSlotCountChanged(int newSlotCount);

   /** Makes the item in slot the active tool. */
   protected abstract void activateItemInSlot(int slot);

   /** Called after arrangement arrangementNumber was saved. */
   protected abstract void onArrangementSaved(int arrangementNumber);

   /**
    * @return a slot entry for the inventory item with this id, or null if the player has none
    */
   protected abstract ToolBeltComponent.ToolBeltItem toolBeltItemForId(long id);

   /**
    * Sets the number of usable slots (the belt's quality / 10); items in slots beyond it leave the
    * belt.
    */
   void setSlotCount(int slotCount) {
      this.slotCount = slotCount;
      for (int slot = 0; slot < items.length; slot++) {
         fill(slot);
      }
      onSlotCountChanged(slotCount);
   }

   int getSlotCount() {
      return slotCount;
   }

   /**
    * An item came into the inventory; it fills the slots of the current arrangement that hold its
    * id.
    */
   void addInventoryItem(InventoryMetaItem item) {
      for (int slot = 0; slot < slotCount; slot++) {
         if (PlayerData.toolSlots[index(PlayerData.lastToolBelt, slot)] == item.getId()) {
            items[slot] = new ToolBeltComponent.ToolBeltItem(item);
         }
      }
   }

   /** Takes the item out of every slot holding it. */
   void removeItem(InventoryMetaItem item) {
      for (int slot = 0; slot < items.length; slot++) {
         if (items[slot] != null && items[slot].getItem().getId() == item.getId()) {
            items[slot] = null;
         }
      }
   }

   /**
    * Puts item into slot.
    * @param activate also make it the active tool
    */
   void setItem(InventoryMetaItem item, int slot, boolean activate) {
      items[slot] = new ToolBeltComponent.ToolBeltItem(item);
      PlayerData.toolSlots[index(PlayerData.lastToolBelt, slot)] = item.getId();
      if (activate) {
         activateItemInSlot(slot);
      }
   }

   /** Puts the inventory item with this id into slot (console "settoolbelt"). */
   public void setItem(long id, int slot) {
      PlayerData.toolSlots[index(PlayerData.lastToolBelt, slot)] = id;
      fill(slot);
   }

   /**
    * @return the item in slot, or null
    */
   InventoryMetaItem getItemInSlot(int slot) {
      final ToolBeltComponent.ToolBeltItem entry = items[slot];
      return entry == null ? null : entry.getItem();
   }

   /** Fills the slots from saved arrangement arrangementNumber (0 to 9). */
   public void loadArrangement(int arrangementNumber) {
      PlayerData.lastToolBelt = arrangementNumber;
      for (int slot = 0; slot < items.length; slot++) {
         fill(slot);
      }
   }

   /** Saves the slots under the current arrangement number. */
   public void saveArrangement() {
      saveArrangement(PlayerData.lastToolBelt);
   }

   public void saveArrangement(int arrangementNumber) {
      for (int slot = 0; slot < items.length; slot++) {
         PlayerData.toolSlots[index(arrangementNumber, slot)] = items[slot] == null ? -1L : items[slot].getItem().getId();
      }
      PlayerData.lastToolBelt = arrangementNumber;
      onArrangementSaved(arrangementNumber);
   }

   public void nextArrangement() {
      loadArrangement((PlayerData.lastToolBelt + 1) % ARRANGEMENTS);
   }

   public void prevArrangement() {
      loadArrangement((PlayerData.lastToolBelt + ARRANGEMENTS - 1) % ARRANGEMENTS);
   }

   /** Index of slot of arrangement in PlayerData.toolSlots. */
   private static int index(int arrangement, int slot) {
      return arrangement * SLOTS + slot;
   }

   /** Fills slot from the current arrangement; slots beyond the slot count stay empty. */
   private void fill(int slot) {
      final long id = PlayerData.toolSlots[index(PlayerData.lastToolBelt, slot)];
      items[slot] = slot < slotCount && id != -1L ? toolBeltItemForId(id) : null;
   }
}
