package com.torrodex.client.renderer.gui;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists what the player can craft, by category, as the server sends it: first the categories,
 * then the entries one by one.
 */
public final class CreationListWindow extends WWindow {
   private final WurmTreeList<CreationListItem> list = new WurmTreeList<>("Creation list", new int[] {}, new String[] {});
   private final Map<Short, CreationListItem> categories = new HashMap<>();
   /** The list is asked for on the first tick the window is shown. */
   private boolean openFirstTime = true;

   CreationListWindow() {
      super("Creation list window");
      setTitle("Crafting recipes");
      setComponent(list);
      setInitialSize(300, 400, true);
      list.setSortOn(-2);
   }

   /**
    * Starts a new list with these categories.
    * @param numberOfItems how many entries follow
    */
   public void addCategoryCreationLists(Map<Short, CreationListItem> categories, short numberOfItems) {
      list.clear();
      this.categories.clear();
      this.categories.putAll(categories);
      for (CreationListItem category : categories.values()) {
         category.category = true;
         list.addTreeListItem(category, null);
      }
      setTitle("Crafting recipes (" + numberOfItems + ")");
   }

   /** Adds an entry under its category (at the top when the category is unknown). */
   public void addItemToCreationList(CreationListItem item) {
      list.addTreeListItem(item, categories.get(item.getCategoryId()));
   }

   @Override
   public void gameTick() {
      if (openFirstTime) {
         openFirstTime = false;
         hud.getWorld().getServerConnection().sendRequestCreationList();
      }
      super.gameTick();
   }

   @Override
   void closePressed() {
      hud.toggleCreationListWindowVisible();
   }
}
