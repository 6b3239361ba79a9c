package com.torrodex.client.renderer.gui;

import com.torrodex.client.resources.textures.Texture;

/**
 * One entry of the list of things the player can craft: a category (its own id) or a thing to make
 * (the id of its category).
 */
public final class CreationListItem extends TreeListItem {
   private final short categoryId;
   private final String name;
   private final short iconId;
   /** The entry is a category, which holds the entries of its id. */
   boolean category;

   public CreationListItem(short categoryId, String name, short iconId) {
      this.categoryId = categoryId;
      this.name = name;
      this.iconId = iconId;
   }

   short getCategoryId() {
      return categoryId;
   }

   @Override
   String getName() {
      return name;
   }

   @Override
   String getParameter(int col) {
      return "";
   }

   @Override
   int compareTo(TreeListItem other, int sortOn) {
      return name.compareToIgnoreCase(other.getName());
   }

   @Override
   boolean isContainer() {
      return category;
   }

   @Override
   public Texture getIcon() {
      return iconId == -1 ? null : InventoryListComponent.getIcon(iconId);
   }
}
