package com.torrodex.client.renderer.gui;

import com.torrodex.client.game.inventory.InventoryMetaItem;
import com.torrodex.client.renderer.PickData;
import com.torrodex.client.resources.textures.Texture;

/**
 * A window showing the contents of one container (a backpack, a quiver).
 */
public final class InventoryContainerWindow extends WWindow {
   InventoryContainerWindow(String _name) {
      super(_name);
      throw new UnsupportedOperationException("not written yet");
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
         throw new UnsupportedOperationException("not written yet");
      }

      @Override
      public Texture getIcon() {
         return InventoryListComponent.getIcon(item.getType());
      }

      @Override
      public int getIconSize() {
         throw new UnsupportedOperationException("not written yet");
      }

      @Override
      public void getHoverDescription(PickData pickData) {
         throw new UnsupportedOperationException("not written yet");
      }
   }
}
