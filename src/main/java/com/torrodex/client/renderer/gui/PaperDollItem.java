package com.torrodex.client.renderer.gui;

import com.torrodex.client.game.inventory.InventoryMetaItem;
import com.torrodex.client.renderer.PickData;
import com.torrodex.client.resources.textures.Texture;

/**
 * An item on the paper doll: equipped on a slot, or a wound of a body part.
 */
public final class PaperDollItem implements DraggableComponent {
   private final byte equipmentSlot;
   private final InventoryMetaItem item;
   private final int width;
   private final int height;

   /**
    * @param equipmentSlot the slot it is on
    * @param width size of its icon
    * @param height size of its icon
    */
   PaperDollItem(byte equipmentSlot, InventoryMetaItem item, int width, int height) {
      this.equipmentSlot = equipmentSlot;
      this.item = item;
      this.width = width;
      this.height = height;
   }

   InventoryMetaItem getItem() {
      return item;
   }

   long getId() {
      return item.getId();
   }

   String getItemName() {
      return item.getBaseName();
   }

   float getQl() {
      return item.getQuality();
   }

   float getDamage() {
      return item.getDamage();
   }

   byte getEquipmentSlot() {
      return equipmentSlot;
   }

   @Override
   public Texture getIcon() {
      return InventoryListComponent.getIcon(item.getType());
   }

   @Override
   public int getIconSize() {
      return width;
   }

   @Override
   public void getHoverDescription(PickData pickData) {
      pickData.addText(item.getDisplayName());
   }
}
