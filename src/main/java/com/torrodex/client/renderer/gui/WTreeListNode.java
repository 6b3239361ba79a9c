package com.torrodex.client.renderer.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a {@link WurmTreeList}: one item, its child nodes and its open, selected and hovered
 * state. The root node has depth 0 and top-level nodes depth 1.
 */
public final class WTreeListNode<T extends TreeListItem> {
   final List<WTreeListNode<T>> children = new ArrayList<>();
   final T item;
   WTreeListNode<T> parentNode;
   int depth;
   private boolean open;
   private boolean selected;
   /** Lasts one frame; the tree clears it after drawing. */
   private boolean hovered;

   WTreeListNode(WTreeListNode<T> parentNode, T item) {
      this.parentNode = parentNode;
      this.item = item;
      this.depth = parentNode == null ? 0 : parentNode.depth + 1;
   }

   WTreeListNode<T> getParent() {
      return parentNode;
   }

   boolean isOpen() {
      return open;
   }

   /**
    * Opens or closes the node; the item hears of a change through opening() or closing().
    */
   void setOpen(boolean open) {
      if (this.open == open) {
         return;
      }
      this.open = open;
      if (item != null) {
         if (open) {
            item.opening();
         } else {
            item.closing();
         }
      }
   }

   boolean isSelected() {
      return selected;
   }

   void setSelected(boolean selected) {
      this.selected = selected;
   }

   boolean isHovered() {
      return hovered;
   }

   void setHovered(boolean hovered) {
      this.hovered = hovered;
   }

   /**
    * Sets the selection of the children, and with recursive of all descendants.
    */
   void setChildrenSelected(boolean selected, boolean recursive) {
      for (WTreeListNode<T> child : children) {
         child.selected = selected;
         if (recursive) {
            child.setChildrenSelected(selected, true);
         }
      }
   }

   /**
    * Moves this node under newParent; the depths of the node and its descendants follow.
    */
   void reparent(WTreeListNode<T> newParent) {
      parentNode = newParent;
      updateDepth(newParent == null ? 0 : newParent.depth + 1);
   }

   private void updateDepth(int newDepth) {
      depth = newDepth;
      for (WTreeListNode<T> child : children) {
         child.updateDepth(newDepth + 1);
      }
   }

   /**
    * Tells the item that the order of its children changed.
    */
   void orderChanged() {
      if (item != null) {
         item.orderChanged();
      }
   }

   /**
    * Sorts the children on column col; order is 1 for ascending, -1 for descending.
    */
   void sortOn(int col, int order) {
      children.sort((a, b) -> a.item.compareTo(b.item, col) * order);
   }
}
