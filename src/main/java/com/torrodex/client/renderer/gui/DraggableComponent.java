package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.PickData;
import com.torrodex.client.resources.textures.Texture;

/**
 * Something the player can drag with the mouse (an item, a slot, a tree row).
 */
public interface DraggableComponent {
   /** Icon shown under the mouse while dragging, or null. */
   Texture getIcon();

   /** Size of the drag icon in pixels. */
   int getIconSize();

   /** Adds the hover text of the dragged thing. */
   void getHoverDescription(PickData pickData);
}
