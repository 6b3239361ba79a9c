package com.torrodex.client.renderer.gui;

import com.torrodex.client.game.inventory.InventoryMetaItem;
import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.gui.text.TextFont;
import com.torrodex.client.resources.textures.ResourceTexture;
import com.torrodex.client.resources.textures.Texture;

import java.util.ArrayList;
import java.util.List;

/**
 * One frame of the paper doll: a body part with the item equipped on it and its wounds, or one of
 * the hand, body and weight widgets.
 */
public final class PaperDollSlot implements DraggableComponent {
   /** Size of the item icon inside a frame. */
   private static final int ICON_SIZE = 32;
   private final byte equipmentSlot;
   /** The body part (or the item a widget shows). */
   private final InventoryMetaItem item;
   private final ResourceTexture frameTexture;
   /** Sheet of empty-slot pictures, or null. */
   private final ResourceTexture emptyFrameSheet;
   /** Region of emptyFrameSheet showing this slot. */
   private final float u1;
   private final float v1;
   private final float u2;
   private final float v2;
   private int x;
   private int y;
   private final int width;
   private final int height;
   private final ResourceTexture woundTexture;
   private final ResourceTexture woundIcon;
   private final int woundWidth;
   private final int woundHeight;
   private PaperDollItem equippedItem;
   private final List<PaperDollItem> wounds = new ArrayList<>();
   /** The list of wounds is unfolded. */
   private boolean woundButtonOpen;
   /** False while another slot's item blocks this one (two-handed weapons, shields). */
   private boolean available = true;

   /**
    * @param equipmentSlot slot number, -1 for the body and weight widgets
    * @param item the body part
    * @param frameTexture picture of the frame
    * @param emptyFrameSheet pictures of empty slots, or null
    * @param u1 region of emptyFrameSheet for this slot
    * @param v1 region of emptyFrameSheet for this slot
    * @param u2 region of emptyFrameSheet for this slot
    * @param v2 region of emptyFrameSheet for this slot
    * @param x position on screen
    * @param y position on screen
    * @param width size of the frame
    * @param height size of the frame
    * @param woundTexture picture of this body part's wounds, or null
    * @param woundIcon marker of a wound, or null
    * @param woundWidth size of the wound area
    * @param woundHeight size of the wound area
    */
   PaperDollSlot(byte equipmentSlot, InventoryMetaItem item, ResourceTexture frameTexture, ResourceTexture emptyFrameSheet, float u1, float v1, float u2, float v2, int x, int y, int width, int height, ResourceTexture woundTexture, ResourceTexture woundIcon, int woundWidth, int woundHeight) {
      this.equipmentSlot = equipmentSlot;
      this.item = item;
      this.frameTexture = frameTexture;
      this.emptyFrameSheet = emptyFrameSheet;
      this.u1 = u1;
      this.v1 = v1;
      this.u2 = u2;
      this.v2 = v2;
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.woundTexture = woundTexture;
      this.woundIcon = woundIcon;
      this.woundWidth = woundWidth;
      this.woundHeight = woundHeight;
   }

   byte getEquipmentSlot() {
      return equipmentSlot;
   }

   InventoryMetaItem getItem() {
      return item;
   }

   long getItemId() {
      return item.getId();
   }

   String getItemName() {
      return item.getBaseName();
   }

   float getWeight() {
      return item.getWeight();
   }

   PaperDollItem getEquippedItem() {
      return equippedItem;
   }

   /**
    * @param equippedItem the item now on this slot, or null
    */
   void setEquipedItem(PaperDollItem equippedItem) {
      this.equippedItem = equippedItem;
   }

   /**
    * @return the equipped item if the point is on it, else null
    */
   PaperDollItem getEquippedItemAt(int xMouse, int yMouse) {
      // The caller found this frame under the point; the item fills the frame.
      return equippedItem;
   }

   void addWound(PaperDollItem wound) {
      wounds.add(wound);
   }

   void removeWound(long woundId) {
      wounds.removeIf(wound -> wound.getId() == woundId);
   }

   /**
    * Refreshes the wound display after a wound changed.
    */
   void updateWounds() {
      woundButtonOpen &= hasWounds();
   }

   boolean hasWounds() {
      return !wounds.isEmpty();
   }

   float getTotalWoundDamage() {
      float total = 0;
      for (PaperDollItem wound : wounds) {
         total += wound.getDamage();
      }
      return total;
   }

   long[] getAllWoundsId() {
      final long[] ids = new long[wounds.size()];
      for (int i = 0; i < ids.length; ++i) {
         ids[i] = wounds.get(i).getId();
      }
      return ids;
   }

   /**
    * @return the wound of the unfolded list under the point, else null
    */
   PaperDollItem getWoundAt(int xMouse, int yMouse) {
      if (!woundButtonOpen || xMouse < x + woundWidth || xMouse >= x + woundWidth + listWidth()) {
         return null;
      }
      final int row = (yMouse - y) / rowHeight();
      return yMouse >= y && row < wounds.size() ? wounds.get(row) : null;
   }

   boolean isWoundButtonOpen() {
      return woundButtonOpen;
   }

   /**
    * Folds or unfolds the wound list if the point is on the wound button.
    * @return true if the list was toggled
    */
   boolean toggleWoundButton(int xMouse, int yMouse) {
      if (!hasWounds()) {
         return false;
      }
      woundButtonOpen = !woundButtonOpen;
      return true;
   }

   void leftReleased() {
      woundButtonOpen = false;
   }

   void setIsAvailable(boolean available) {
      this.available = available;
   }

   boolean checkIfHovered(int xMouse, int yMouse) {
      return xMouse >= x && xMouse < x + width && yMouse >= y && yMouse < y + height;
   }

   void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   /**
    * @param activeItem the equipped item is the active tool
    * @param activeSlot the slot's own item is the active tool
    */
   void render(Queue queue, boolean activeItem, boolean activeSlot) {
      final float grey = available ? 1f : 0.4f;
      if (frameTexture != null) {
         Renderer.texturedQuadAlphaBlend(queue, frameTexture, activeSlot ? 0f : grey, grey, activeSlot ? 0.5f : grey, 1f, x, y, width, height, 0f, 0f, 1f, 1f);
      }
      final int inset = (width - ICON_SIZE) / 2;
      if (equippedItem != null) {
         final Texture icon = equippedItem.getIcon();
         if (icon != null) {
            Renderer.texturedQuadAlphaBlend(queue, icon, activeItem ? 0f : 1f, 1f, activeItem ? 0.5f : 1f, 1f, x + inset, y + inset, ICON_SIZE, ICON_SIZE, 0f, 0f, 1f, 1f);
         }
      } else if (emptyFrameSheet != null) {
         Renderer.texturedQuadAlphaBlend(queue, emptyFrameSheet, grey, grey, grey, 0.6f, x + inset, y + inset, ICON_SIZE, ICON_SIZE, u1, v1, u2 - u1, v2 - v1);
      }
   }

   /** Draws the wound marker of the slot. */
   void renderWounds(Queue queue) {
      if (!hasWounds() || woundTexture == null) {
         return;
      }
      // The more damage, the redder and more opaque the body part.
      final float severity = Math.min(1f, getTotalWoundDamage() / 100f);
      Renderer.texturedQuadAlphaBlend(queue, woundTexture, 1f, 0f, 0f, 0.4f + 0.6f * severity, x, y, woundWidth, woundHeight, 0f, 0f, 1f, 1f);
      if (woundIcon != null) {
         Renderer.texturedQuadAlphaBlend(queue, woundIcon, 1f, 1f, 1f, 1f, x + (woundWidth - 8) / 2, y + (woundHeight - 8) / 2, 8, 8, 0f, 0f, 1f, 1f);
      }
   }

   /** Draws the unfolded list of wounds. */
   void renderWoundsOpen(Queue queue) {
      if (!woundButtonOpen) {
         return;
      }
      final TextFont font = TextFont.getText();
      final int rowHeight = rowHeight();
      Renderer.texturedQuadAlphaBlend(queue, null, 0f, 0f, 0f, 0.7f, x + woundWidth, y, listWidth(), rowHeight * wounds.size(), 0f, 0f, 1f, 1f);
      for (int i = 0; i < wounds.size(); i++) {
         font.moveTo(x + woundWidth + 2, y + i * rowHeight + font.getHeight());
         font.paint(queue, woundText(wounds.get(i)), 1f, 0.6f, 0.6f, 1f);
      }
   }

   @Override
   public Texture getIcon() {
      return frameTexture;
   }

   @Override
   public int getIconSize() {
      return width;
   }

   @Override
   public void getHoverDescription(PickData pickData) {
      pickData.addText(getItemName());
   }

   private static String woundText(PaperDollItem wound) {
      return wound.getItemName() + " " + Math.round(wound.getDamage());
   }

   private static int rowHeight() {
      return TextFont.getText().getHeight() + 2;
   }

   /** Width of the unfolded list: its widest line. */
   private int listWidth() {
      int w = 0;
      for (PaperDollItem wound : wounds) {
         w = Math.max(w, TextFont.getText().getWidth(woundText(wound)) + 4);
      }
      return w;
   }
}
