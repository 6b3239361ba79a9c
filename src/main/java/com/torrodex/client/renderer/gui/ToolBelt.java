package com.torrodex.client.renderer.gui;

import com.torrodex.client.game.inventory.InventoryMetaItem;
import com.torrodex.client.game.inventory.InventoryMetaWindowView;

/**
 * The tool belt's slots and its saved arrangements (PlayerData.toolSlots, PlayerData.lastToolBelt).
 * Its owner draws it and hears of changes through the abstract hooks.
 */
public abstract class ToolBelt {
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
      throw new UnsupportedOperationException("not written yet");
   }

   int getSlotCount() {
      return slotCount;
   }

   /**
    * An item came into the inventory; it fills the slots of the current arrangement that hold its
    * id.
    */
   void addInventoryItem(InventoryMetaItem item) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Takes the item out of every slot holding it. */
   void removeItem(InventoryMetaItem item) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Puts item into slot.
    * @param activate also make it the active tool
    */
   void setItem(InventoryMetaItem item, int slot, boolean activate) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Puts the inventory item with this id into slot (console "settoolbelt"). */
   public void setItem(long id, int slot) {
      throw new UnsupportedOperationException("not written yet");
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
      throw new UnsupportedOperationException("not written yet");
   }

   /** Saves the slots under the current arrangement number. */
   public void saveArrangement() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void saveArrangement(int arrangementNumber) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void nextArrangement() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void prevArrangement() {
      throw new UnsupportedOperationException("not written yet");
   }
}
