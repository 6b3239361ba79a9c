/*
 * Shows one container's children as a grid of icons and turns mouse input on them into selection
 * changes, drags, popups and server moves. Grid reads the children in list order, laying them out
 * row by row with a column count taken from its current width. The selected-id set is shared by
 * Grid, targetsOf and InventoryContainerItem, so a popup, drag or command on a selected item
 * covers the whole selection. Drops onto the grid send the dropped ids and this container's id to
 * the server, and gameTick checks each tick whether the window should close.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.game.inventory.InventoryMetaItem;
import com.torrodex.client.game.inventory.InventoryMetaWindowView;
import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.resources.textures.Texture;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A window showing the contents of one container (a backpack, a quiver) as a grid of icons. Items
 * dragged out of it are InventoryContainerItems; items dropped on it move into the container. It
 * closes itself when the container leaves the inventory.
 */
public final class InventoryContainerWindow extends WWindow {
   private static final int ICON_SIZE = 32;

   private final InventoryMetaWindowView inventory;
   private final InventoryMetaItem container;
   /** Ids of the selected items. */
   private final Set<Long> selected = new HashSet<>();

   InventoryContainerWindow(InventoryMetaWindowView inventory, InventoryMetaItem container) {
      super("Container " + container.getId());
      this.inventory = inventory;
      this.container = container;
      setTitle(container.getDisplayName());
      setComponent(new Grid());
   }

   long getContainerId() {
      return container.getId();
   }

   boolean shows(InventoryMetaItem item) {
      return item == container;
   }

   /** Closes when the container leaves the inventory, or when the server closes the window it is the root of. */
   @Override
   public void gameTick() {
      super.gameTick();
      // For the inventory's root item the window closes once the inventory manager no longer maps
      // the window id to this exact view object; for any other container it closes once its id is
      // no longer found in the inventory.
      if (container == inventory.getRootItem() ? hud.world.getInventoryManager().getWindow(inventory.getWindowId()) != inventory
            : inventory.getItem(container.getId()) == null) {
         hud.toggleComponent(this, false);
      }
   }

   /** The ids an action or a move on item applies to: the selection if item is in it. */
   private long[] targetsOf(InventoryMetaItem item) {
      // An unselected item acts alone. A selected one brings the whole set in HashSet order: with
      // {4, 7} selected, item 7 gives both ids, while item 9 gives [9].
      if (!selected.contains(item.getId())) {
         return new long[] {item.getId()};
      }
      final long[] ids = new long[selected.size()];
      int i = 0;
      for (long id : selected) {
         ids[i++] = id;
      }
      return ids;
   }

   /** The icons of the container's items, in rows. */
   private final class Grid extends FlexComponent {
      /**
       * Set on left press and cleared on release, so a drag can only start while the button that
       * hit an item is still held.
       */
      private InventoryMetaItem pressedItem;

      Grid() {
         super("Container grid");
         // Six columns by three rows of 32-pixel icons: 192 by 96 pixels.
         setSize(ICON_SIZE * 6, ICON_SIZE * 3);
      }

      private InventoryMetaItem getItemAt(int xMouse, int yMouse) {
         // At least one column, so a window narrower than an icon still gives a usable divisor
         // here and in renderComponent.
         final int columns = Math.max(1, width / ICON_SIZE);
         final int column = (xMouse - x) / ICON_SIZE;
         final int index = (yMouse - y) / ICON_SIZE * columns + column;
         final List<InventoryMetaItem> items = container.getChildren();
         // With width 192 (6 columns), a point 70 right and 40 below the origin is column 2, row
         // 1, index 8. Integer division rounds small negative offsets to zero, so the x and y
         // checks are what reject points left of or above the grid.
         return xMouse >= x && yMouse >= y && column < columns && index < items.size() ? items.get(index) : null;
      }

      @Override
      protected void renderComponent(Queue queue, float alpha) {
         final int columns = Math.max(1, width / ICON_SIZE);
         final List<InventoryMetaItem> items = container.getChildren();
         for (int i = 0; i < items.size(); i++) {
            final InventoryMetaItem item = items.get(i);
            // Same layout as getItemAt: index 8 with 6 columns is drawn at (x + 64, y + 32).
            final int xIcon = x + i % columns * ICON_SIZE;
            final int yIcon = y + i / columns * ICON_SIZE;
            if (selected.contains(item.getId())) {
               // The tint is drawn before the icon so it shows behind it; an item with no icon
               // shows only the tint when selected.
               Renderer.texturedQuadAlphaBlend(queue, null, 0.3f, 0.5f, 0.8f, 0.5f, xIcon, yIcon, ICON_SIZE, ICON_SIZE, 0f, 0f, 1f, 1f);
            }
            final Texture icon = InventoryListComponent.getIcon(item.getType());
            if (icon != null) {
               Renderer.texturedQuadAlphaBlend(queue, icon, 1f, 1f, 1f, 1f, xIcon, yIcon, ICON_SIZE, ICON_SIZE, 0f, 0f, 1f, 1f);
            }
         }
      }

      @Override
      void leftPressed(int xMouse, int yMouse, int clickCount) {
         // A plain click on an already selected item keeps the selection so several items can be
         // dragged at once; Control toggles one item; a click on empty space clears everything.
         pressedItem = getItemAt(xMouse, yMouse);
         if (pressedItem == null) {
            selected.clear();
         } else if (hud.isControlDown()) {
            if (!selected.remove(pressedItem.getId())) {
               selected.add(pressedItem.getId());
            }
         } else if (!selected.contains(pressedItem.getId())) {
            selected.clear();
            selected.add(pressedItem.getId());
         }
      }

      @Override
      void mouseDragged(int xMouse, int yMouse) {
         // Without the isDragging check every mouse move during the press would start another
         // drag.
         if (pressedItem != null && !hud.isDragging()) {
            hud.startDrag(new InventoryContainerItem(pressedItem));
         }
      }

      @Override
      void leftReleased(int xMouse, int yMouse) {
         pressedItem = null;
      }

      @Override
      void rightPressed(int xMouse, int yMouse, int clickCount) {
         final InventoryMetaItem item = getItemAt(xMouse, yMouse);
         if (item != null) {
            hud.popupRequested(xMouse, yMouse, item.getDisplayName(), item.getId(), targetsOf(item));
         }
      }

      /** Dropping an item here moves it into the container. */
      @Override
      void itemDropped(int xMouse, int yMouse, DraggableComponent dragged) {
         long[] ids = null;
         // Each supported source supplies its own ids: list and container items bring their
         // windows' selections, paper-doll and tool-belt items a single id; any other dragged type
         // is ignored.
         if (dragged instanceof InventoryListComponent.InventoryTreeListItem) {
            ids = ((InventoryListComponent.InventoryTreeListItem) dragged).getOwner().getSelectedCommandTargets();
         } else if (dragged instanceof InventoryContainerItem) {
            ids = ((InventoryContainerItem) dragged).getSelectedCommandTargets();
         } else if (dragged instanceof PaperDollItem) {
            ids = new long[] {((PaperDollItem) dragged).getId()};
         } else if (dragged instanceof ToolBeltComponent.ToolBeltItem) {
            ids = new long[] {((ToolBeltComponent.ToolBeltItem) dragged).getItem().getId()};
         }
         if (ids != null) {
            // Only a request is sent; the grid changes when the container's children change.
            hud.world.getServerConnection().sendMoveSomeItems(container.getId(), ids);
         }
      }

      @Override
      public long[] getCommandTargetsFrom(int xMouse, int yMouse) {
         final InventoryMetaItem item = getItemAt(xMouse, yMouse);
         // Null when the point hits no item.
         return item == null ? null : targetsOf(item);
      }

      @Override
      public void pick(PickData pickData, int xMouse, int yMouse) {
         final InventoryMetaItem item = getItemAt(xMouse, yMouse);
         if (item != null) {
            // A temporary drag item is built only to reuse its hover text.
            new InventoryContainerItem(item).getHoverDescription(pickData);
         }
      }
   }

   /**
    * An item dragged out of this window.
    */
   public final class InventoryContainerItem implements DraggableComponent {
      private final InventoryMetaItem item;

      InventoryContainerItem(InventoryMetaItem item) {
         this.item = item;
      }

      public InventoryMetaItem getItem() {
         return item;
      }

      /**
       * @return the ids of the items selected in the window, which are moved together
       */
      public long[] getSelectedCommandTargets() {
         // Reads the window's selection at the time of the call, not as it was when the drag
         // started.
         return targetsOf(item);
      }

      @Override
      public Texture getIcon() {
         return InventoryListComponent.getIcon(item.getType());
      }

      @Override
      public int getIconSize() {
         return ICON_SIZE;
      }

      @Override
      public void getHoverDescription(PickData pickData) {
         pickData.addText(item.getDisplayName());
         // Each value is shown with two decimals, so a quality of 45.5 reads "45.50".
         pickData.addText(String.format("QL: %.2f, DMG: %.2f, Weight: %.2f", item.getQuality(), item.getDamage(), item.getWeight()));
      }
   }
}
