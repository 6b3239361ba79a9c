package com.torrodex.client.renderer.gui;

import com.torrodex.client.resources.textures.Texture;

import java.util.ArrayList;
import java.util.List;

/**
 * The crafting window: the source and target items put into it, the category of things they can
 * make with the chance of each, and the result of the last attempt. A double click on a thing to
 * make activates the source item and sends the thing's action on the target.
 */
public final class CreationFrame extends WWindow {
   private final WurmTextPanel infoPanel = new WurmTextPanel();
   private final WurmTreeList<CreationEntry> creationList = new WurmTreeList<>("Creation items", new int[] {50}, new String[] {"Chance"});
   /** The items in the window, in the order they came. */
   private final List<GroundItem> groundItems = new ArrayList<>();
   private String category = "";
   private boolean unfinishedView;
   /** The result of the last attempt: null before one, else whether it failed. */
   private Boolean lastFailed;

   CreationFrame() {
      super("Creation window");
      setTitle("Crafting");
      final WurmBorderPanel panel = new WurmBorderPanel("Creation window panel");
      panel.setComponent(infoPanel, WurmBorderPanel.NORTH);
      panel.setComponent(creationList, WurmBorderPanel.CENTER);
      setComponent(panel);
      setInitialSize(320, 360, true);
      refresh();
   }

   /** The target is an unfinished item: the list tells what continues it. */
   public void setIsUnfinishedView(boolean isUnfinishedView) {
      this.unfinishedView = isUnfinishedView;
      refresh();
   }

   /** Empties the items and the list of things to make. */
   public void clearItemLists() {
      groundItems.clear();
      creationList.clear();
      lastFailed = null;
      refresh();
   }

   public void setCurrentCategory(String categoryName) {
      this.category = categoryName;
      refresh();
   }

   public void addCreationGroundItem(String name, long id, float quality, float damage, float weight, short iconId, ItemType itemType) {
      removeItem(id);
      groundItems.add(new GroundItem(name, id, quality, damage, weight, iconId, itemType));
      refresh();
   }

   /** Puts the item in the place of the item replaceWithId. */
   public void replaceCreationGroundItem(long replaceWithId, String name, long id, float quality, float damage, float weight, short iconId, ItemType itemType) {
      final GroundItem item = new GroundItem(name, id, quality, damage, weight, iconId, itemType);
      for (int i = 0; i < groundItems.size(); i++) {
         if (groundItems.get(i).id == replaceWithId) {
            groundItems.set(i, item);
            refresh();
            return;
         }
      }
      groundItems.add(item);
      refresh();
   }

   /**
    * @param isFail the last creation attempt failed
    */
   public void setActionResult(boolean isFail) {
      lastFailed = isFail;
      refresh();
   }

   public void updateCreationGroundItem(long id, float quality, float weight, float damage) {
      for (GroundItem item : groundItems) {
         if (item.id == id) {
            item.quality = quality;
            item.weight = weight;
            item.damage = damage;
         }
      }
      refresh();
   }

   public void removeCreationGroundItem(long id) {
      removeItem(id);
      refresh();
   }

   private void removeItem(long id) {
      groundItems.removeIf(item -> item.id == id);
   }

   /**
    * Adds an entry to the list of things that can be made.
    * @param percent chance of success
    */
   public void AddCreationItem(String itemName, short percent, short actionId, short iconId) {
      creationList.addTreeListItem(new CreationEntry(itemName, percent, actionId, iconId), null);
   }

   /** Sorts the things to make by name. */
   public void sortCreationItemList() {
      creationList.setSortOn(-2);
   }

   /**
    * Asks the server what can be built on the fence or structure with this id.
    */
   public void requestStructureCreationList(long structureId) {
      hud.getWorld().getServerConnection().sendRequestStructureCreationList(structureId);
   }

   /**
    * Puts the object into the window: as the source while there is none, else as the target
    * (replacing the target there was).
    */
   void addObject(long id, String name) {
      final ItemType type = getItem(ItemType.SOURCE) == null ? ItemType.SOURCE : ItemType.TARGET;
      final GroundItem old = getItem(type);
      if (old != null) {
         groundItems.remove(old);
      }
      groundItems.add(new GroundItem(name, id, 0f, 0f, 0f, (short) -1, type));
      refresh();
   }

   private GroundItem getItem(ItemType type) {
      for (GroundItem item : groundItems) {
         if (item.type == type) {
            return item;
         }
      }
      return null;
   }

   /** Makes the thing: the source item is activated and the action is sent on the target. */
   private void create(CreationEntry entry) {
      final GroundItem source = getItem(ItemType.SOURCE);
      final GroundItem target = getItem(ItemType.TARGET);
      if (target == null) {
         return;
      }
      hud.getWorld().getServerConnection().sendActivateItem(source == null ? -1L : source.id);
      hud.getWorld().getServerConnection().sendAction(target.id, entry.actionId);
   }

   private void refresh() {
      infoPanel.removeAllLines();
      infoPanel.addLine(unfinishedView ? "Continue: " + category : "Category: " + category);
      for (ItemType type : ItemType.values()) {
         final GroundItem item = getItem(type);
         infoPanel.addLine(type.label + (item == null ? "-" : item.describe()));
      }
      if (lastFailed != null) {
         if (lastFailed) {
            infoPanel.addLine("The last attempt failed.", 1f, 0.5f, 0.5f);
         } else {
            infoPanel.addLine("The last attempt succeeded.", 0.5f, 1f, 0.5f);
         }
      }
   }

   @Override
   void closePressed() {
      hud.toggleCreationWindowVisible();
   }

   /**
    * Which of the two items of the window an item is: the one acted with, or the one acted on.
    */
   public enum ItemType {
      SOURCE("Source: "),
      TARGET("Target: ");

      final String label;

      ItemType(String label) {
         this.label = label;
      }
   }

   /** An item put into the window. */
   private static final class GroundItem {
      final String name;
      final long id;
      float quality;
      float damage;
      float weight;
      final short iconId;
      final ItemType type;

      GroundItem(String name, long id, float quality, float damage, float weight, short iconId, ItemType type) {
         this.name = name;
         this.id = id;
         this.quality = quality;
         this.damage = damage;
         this.weight = weight;
         this.iconId = iconId;
         this.type = type;
      }

      String describe() {
         return String.format("%s (QL %.1f, DMG %.1f, %.2f kg)", name, quality, damage, weight);
      }
   }

   /** A thing that can be made, with the chance of making it. */
   private final class CreationEntry extends TreeListItem {
      final String name;
      final short percent;
      final short actionId;
      final short iconId;

      CreationEntry(String name, short percent, short actionId, short iconId) {
         this.name = name;
         this.percent = percent;
         this.actionId = actionId;
         this.iconId = iconId;
      }

      @Override
      String getName() {
         return name;
      }

      @Override
      String getParameter(int col) {
         return percent + "%";
      }

      @Override
      int compareTo(TreeListItem other, int sortOn) {
         return name.compareToIgnoreCase(other.getName());
      }

      @Override
      public Texture getIcon() {
         return iconId == -1 ? null : InventoryListComponent.getIcon(iconId);
      }

      @Override
      void doubleClick(int xMouse, int yMouse) {
         create(this);
      }
   }
}
