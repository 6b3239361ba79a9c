/*
 * Shows items of type T as a collapsible, sortable, multi-column tree in a scroll panel, with a
 * header row of clickable column buttons or, in checkbox mode, two-line text headers. The tree is
 * held as WTreeListNode objects under a root node, plus a map from each item to its node.
 * recalcLines flattens the open parts of the tree into `lines` in depth-first order, sorting nodes
 * on the way, so a row number is an index into that list. The inner TreeListPanel draws only the
 * rows inside the scissor range and maps a mouse y to a row by dividing by lineHeight. Every
 * structural edit changes children lists and then calls recalcLines, while fireUpdate defers that
 * rebuild to the next render.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.gui.text.TextFont;
import com.torrodex.client.resources.textures.Texture;

import java.nio.FloatBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements ButtonListener so that clicks on the header's column buttons arrive in buttonClicked,
 * which turns them into a sort request.
 */
public class WurmTreeList<T extends TreeListItem> extends WurmBorderPanel implements ButtonListener {
   /**
    * One matrix shared by every checkbox drawn in a frame; its translation is reset just before
    * each checkbox primitive is queued.
    */
   private final Matrix matrixCheckbox = Matrix.createIdentity();
   /**
    * Static vertex buffer of 12 vertices read as 6 line segments: drawing the first 4 gives an
    * empty box and drawing all 6 adds the mark.
    */
   private static final VertexBuffer vboCheckbox;
   /**
    * Decimal separator of the default locale, placed into the regex that decides whether a cell is
    * numeric and so right-aligned.
    */
   private static final char decimalSeparator;
   /**
    * Set to false in the static block; it only gates the console traces in the tree-editing
    * methods.
    */
   static final boolean SHOW_ACTIVITY;
   /**
    * Pixel height of one row, which is the font height plus 1. Every conversion between a y
    * coordinate and a row index divides or multiplies by it.
    */
   private int lineHeight;
   private final TreeListPanel treeList;
   private WurmArrayPanel<WurmTreeList<T>.TreeListButton> buttonRow;
   private final WTreeListNode<T> rootNode;
   /**
    * Visible rows in display order, rebuilt by recalcLines. Index n is drawn at y + n *
    * lineHeight.
    */
   final List<WTreeListNode<T>> lines;
   /**
    * Item-to-node index. The root item is never stored here, because getNode maps null and
    * rootItem straight to rootNode.
    */
   private final Map<T, WTreeListNode<T>> listItemNodes;
   /**
    * Set by fireUpdate and by expander clicks; the next renderComponent does one recalcLines and
    * then clears it.
    */
   private boolean shouldRecalcLines;
   /**
    * One-shot sort column: setSortOn sets it only for the length of one recalcLines call, and -1
    * means no sort.
    */
   private int sortOn;
   private boolean keepAutoSorted;
   /**
    * Last column chosen for sorting, kept so that a repeat click can flip the order and so that
    * keepAutoSorted can re-sort on every rebuild.
    */
   private int lastSortOn;
   /**
    * Sort direction passed to WTreeListNode.sortOn, either 1 or -1.
    */
   private int sortOrder;
   private boolean sortRootOnly;
   /**
    * Same array object the caller passed in. In checkbox mode the constructor overwrites its
    * entries with the measured header widths.
    */
   final int[] columnWidths;
   /**
    * Sum of the data column widths, without the 16-pixel imp column.
    */
   final int commonWidth;
   private final T rootItem;
   /**
    * Can only start out true when canHaveImpColumn is true; afterwards it changes only through
    * toggleImpColumn.
    */
   boolean hasImpColumn;
   private final boolean canHaveImpColumn;
   private final int impColumnWidth;
   private WurmTreeList<T>.TreeListButton impButton;
   private final boolean useCheckboxes;
   /**
    * When true, a child item named "body" is left out of the rows unless the showBodyInInventory
    * option is on.
    */
   private final boolean isPlayerOneInventory;

   /**
    * Plain button-header list with no imp column, no root item and no checkboxes.
    */
   WurmTreeList(String _name, int[] colWidths, String[] colNames) {
      this(_name, colWidths, colNames, false, false, null, false);
   }

   /**
    * Checkbox mode: headers show colNames over colNames2, and hover strings are attached to the
    * non-empty entries of hover.
    */
   WurmTreeList(String _name, int[] colWidths, String[] colNames, String[] colNames2, String[] hover) {
      this(_name, colWidths, colNames, colNames2, true, hover, false, false, null, false, false, true);
   }

   /**
    * Button-header list whose header row can be left out of the scroll panel.
    */
   WurmTreeList(String _name, int[] colWidths, String[] colNames, boolean removeButtonRow) {
      this(_name, colWidths, colNames, colNames, false, (String[])null, false, false, null, false, removeButtonRow, false);
   }

   /**
    * Button-header list that may show the imp column and that uses _rootItem as the item standing
    * for the root node.
    */
   WurmTreeList(String _name, int[] colWidths, String[] colNames, boolean _canHaveImpColumn, boolean _hasImpColumn, T _rootItem, boolean isPlayerOneInventory) {
      this(_name, colWidths, colNames, colNames, false, (String[])null, _canHaveImpColumn, _hasImpColumn, _rootItem, isPlayerOneInventory, false, false);
   }

   /**
    * Every other constructor delegates here. The header is built in one of two ways, then the
    * scroll panel is assembled and the empty row list is computed.
    */
   WurmTreeList(String _name, int[] colWidths, String[] colNames, String[] colNames2, boolean hasHover, String[] hover, boolean _canHaveImpColumn, boolean _hasImpColumn, T _rootItem, boolean isPlayerOneInventory, boolean removeButtonRow, boolean hasCheckboxes) {
      super(_name);
      // Uses the font inherited from the panel at construction time; changeText recomputes this
      // value when the font changes.
      this.lineHeight = text.getHeight() + 1;
      this.shouldRecalcLines = false;
      this.sortOn = -1;
      this.keepAutoSorted = false;
      this.lastSortOn = -1;
      this.sortOrder = 1;
      this.sortRootOnly = false;
      this.impColumnWidth = 16;
      this.treeList = new TreeListPanel(_name + "'s TLP");
      this.columnWidths = colWidths;
      this.canHaveImpColumn = _canHaveImpColumn;
      this.hasImpColumn = _canHaveImpColumn && _hasImpColumn;
      this.rootItem = _rootItem;
      this.isPlayerOneInventory = isPlayerOneInventory;
      // The root node has no parent and may hold a null item. It is never placed in `lines`,
      // because addLines only adds children.
      this.rootNode = new WTreeListNode<>(null, _rootItem);
      this.lines = new ArrayList<>();
      this.listItemNodes = new HashMap<>();
      this.useCheckboxes = hasCheckboxes;
      // Header height is font size plus 5 pixels, and it is doubled in checkbox mode so two text
      // lines fit.
      int newHeight = fontSize + 5;
      if (this.useCheckboxes) {
         newHeight *= 2;
      }

      WurmBorderPanel topPanel = new WurmBorderPanel(_name + "'s header row", 0, 0, 0, newHeight);
      int i;
      if (this.useCheckboxes) {
         WurmTextPanel txtName = new WurmTextPanel();
         txtName.text = TextFont.getBoldText();
         // Blank first line so that "Name" sits on the second header line, level with the
         // colNames2 row.
         txtName.addLine("");
         txtName.addLine("Name");
         int w = 0;
         WurmArrayPanel<WurmTextPanel> colRow = new WurmArrayPanel<>(1);

         for(i = 0; i < colNames.length; ++i) {
            WurmTextPanel txtCol = new WurmTextPanel();
            txtCol.text = TextFont.getBoldText();
            txtCol.addLine(colNames[i]);
            txtCol.addLine(colNames2[i]);
            // When hasHover is true, hover must have an entry for every column; empty strings get
            // no hover text.
            if (hasHover && hover[i].length() > 0) {
               txtCol.setHoverString(hover[i]);
            }

            // The measured header text width replaces the caller's column width. For example, a
            // header measuring 42 pixels makes colWidths[i] 42 whatever value was passed in.
            txtCol.resize();
            colWidths[i] = txtCol.width;
            txtCol.setSize(colWidths[i], newHeight);
            colRow.addComponent(txtCol);
            w += colWidths[i];
         }

         this.commonWidth = w;
         topPanel.setComponent(txtName, 4);
         topPanel.setComponent(colRow, 1);
      } else {
         // The Name button gets index -2, and unlike the column buttons it gets no
         // setButtonListener call here.
         TreeListButton nameButton = new TreeListButton(-2, "Name");
         int w = 0;
         this.buttonRow = new WurmArrayPanel<>(1);

         for(i = 0; i < colNames.length; ++i) {
            // Each column button carries its column index, which buttonClicked passes on to
            // setSortOn.
            WurmTreeList<T>.TreeListButton aButton = new TreeListButton(i, colNames[i]);
            aButton.setButtonListener(this);
            aButton.setSize(colWidths[i], fontSize + 5);
            this.buttonRow.addComponent(aButton);
            w += colWidths[i];
         }

         this.commonWidth = w;
         // Created even when the imp column is hidden, so that toggleImpColumn can later add it to
         // or remove it from buttonRow. Its index is -3.
         this.impButton = new TreeListButton(-3, "i");
         this.impButton.setButtonListener(this);
         this.impButton.setSize(16, fontSize + 5);
         if (this.hasImpColumn) {
            this.buttonRow.addComponent(this.impButton);
         }

         topPanel.setComponent(nameButton, 4);
         topPanel.setComponent(this.buttonRow, 1);
      }

      WurmScrollPanel scrollPanel = new WurmScrollPanel(this.treeList, false, true);
      // With removeButtonRow the header panel is built but never attached, so only the rows are
      // shown.
      if (!removeButtonRow) {
         scrollPanel.setComponent(topPanel, 0);
      }

      this.setComponent(scrollPanel, 4);
      // The root has no children yet, so this leaves `lines` empty and the row panel zero pixels
      // high.
      this.recalcLines();
   }

   /**
    * Switches both this panel and the row panel to the new font and recomputes the row height from
    * it.
    */
   public void changeText(TextFont font) {
      this.text = font;
      this.treeList.text = font;
      this.lineHeight = this.text.getHeight() + 1;
   }

   /**
    * Rebuilds the visible rows and sizes the row panel to fit them. For example, 12 visible rows
    * at lineHeight 15 make the panel 180 pixels high, which the scroll panel uses for its range.
    */
   public void recalcLines() {
      this.lines.clear();
      this.addLines(this.rootNode);
      this.treeList.setSize(this.treeList.width, this.lines.size() * this.lineHeight);
   }

   /**
    * Depth-first walk that appends each child row and then, if the child is open, that child's own
    * rows. Children of closed nodes stay in the tree but get no rows.
    */
   private void addLines(WTreeListNode<T> wTreeListNode) {
      // With sortRootOnly only the root's children are sorted. Otherwise every node reached is
      // sorted, either by lastSortOn on each rebuild when keepAutoSorted is set, or by the
      // one-shot sortOn.
      if (!this.sortRootOnly || wTreeListNode == this.rootNode) {
         if (this.keepAutoSorted) {
            if (this.lastSortOn != -1) {
               wTreeListNode.sortOn(this.lastSortOn, this.sortOrder);
            }
         } else if (this.sortOn != -1) {
            wTreeListNode.sortOn(this.sortOn, this.sortOrder);
         }
      }

      Iterator<WTreeListNode<T>> iterator = wTreeListNode.children.iterator();

      while(true) {
         WTreeListNode<T> child;
         do {
            if (!iterator.hasNext()) {
               return;
            }

            child = iterator.next();
            // The body node is hidden in the player's own inventory unless the option is on
         } while(!Options.showBodyInInventory.value() && this.isPlayerOneInventory && child.item != null && child.item.getName() != null && child.item.getName().equals("body"));

         // The row is added before its descendants, so a parent always appears directly above its
         // open subtree.
         this.lines.add(child);
         if (child.isOpen()) {
            this.addLines(child);
         }
      }
   }

   /**
    * Does nothing unless the list was built with canHaveImpColumn. Rows need no rebuild here
    * because the renderer reads hasImpColumn on every frame.
    */
   final void toggleImpColumn(boolean setEnabled) {
      if (this.canHaveImpColumn) {
         this.hasImpColumn = setEnabled;
         if (this.hasImpColumn) {
            this.buttonRow.addComponent(this.impButton);
         } else {
            this.buttonRow.removeComponent(this.impButton);
         }

      }
   }

   /**
    * Double click on the outer panel deselects only the rows in `lines`; selected nodes under
    * collapsed parents keep their state.
    */
   protected void leftPressed(int xMouse, int yMouse, int clickCount) {
      if (clickCount == 2) {
         Iterator<WTreeListNode<T>> iterator = this.lines.iterator();

         while(iterator.hasNext()) {
            WTreeListNode<T> node = iterator.next();
            node.setSelected(false);
         }

      }
   }

   /**
    * Context menu for the whole list. The imp-column toggle is offered only when the list was
    * built to allow that column.
    */
   protected void rightPressed(int xMouse, int yMouse, int clickCount) {
      WurmPopup popup = new WurmPopup("treelistMenu", "Options", xMouse, yMouse);
      popup.addSeparator();
      popup.addButton(popup.new WPopupLiveButton("Expand all", (WurmPopup)null) {
         protected void handleLeftClick() {
            WurmTreeList.this.toggleAllNodes(true);
         }
      });
      popup.addButton(popup.new WPopupLiveButton("Collapse all", (WurmPopup)null) {
         protected void handleLeftClick() {
            WurmTreeList.this.toggleAllNodes(false);
         }
      });
      if (this.canHaveImpColumn) {
         popup.addButton(popup.new WPopupLiveButton("Toggle imp column", (WurmPopup)null) {
            protected void handleLeftClick() {
               WurmTreeList.this.toggleImpColumn(!WurmTreeList.this.hasImpColumn);
            }
         });
      }

      this.hud.showPopupComponent(popup);
   }

   /**
    * Opens or closes every node that has children, starting at the root, then rebuilds the rows
    * once.
    */
   void toggleAllNodes(boolean setOpen) {
      this.toggleRecursively(setOpen, this.rootNode);
      this.recalcLines();
   }

   /**
    * Sets checkbox column index on the node's item and on every descendant, whether open or
    * collapsed, so a parent's checkbox click cascades down its whole subtree.
    */
   private void setChildren(int index, boolean checked, WTreeListNode<T> node) {
      node.item.setChecked(index, checked);
      if (!node.children.isEmpty()) {
         Iterator<WTreeListNode<T>> iterator = node.children.iterator();

         while(iterator.hasNext()) {
            WTreeListNode<T> child = iterator.next();
            this.setChildren(index, checked, child);
         }
      }

   }

   /**
    * Leaf nodes are left unchanged; only nodes with children are set open or closed, and their
    * subtrees are visited as well.
    */
   private void toggleRecursively(boolean setOpen, WTreeListNode<T> node) {
      if (!node.children.isEmpty()) {
         node.setOpen(setOpen);
         Iterator<WTreeListNode<T>> iterator = node.children.iterator();

         while(iterator.hasNext()) {
            WTreeListNode<T> child = iterator.next();
            this.toggleRecursively(setOpen, child);
         }

      }
   }

   /**
    * parentItem must be null, the root item, or an item already added, so that getNode finds a
    * node to attach to. The new node goes to the end of its parent's children.
    */
   final WTreeListNode<T> addTreeListItem(T item, T parentItem) {
      WTreeListNode<T> parentNode = this.getNode(parentItem);
      WTreeListNode<T> node = new WTreeListNode<>(parentNode, item);
      this.listItemNodes.put(item, node);
      node.parentNode.children.add(node);
      this.recalcLines();
      if (SHOW_ACTIVITY) {
         System.out.println("Parent of " + item + " is " + parentItem + (parentNode != null ? " and now has " + parentNode.children.size() + " children" : " which has no node!"));
      }

      return node;
   }

   /**
    * The item must have been added before. Its whole subtree disappears from the rows, and if the
    * node was the shift-selection anchor the anchor is cleared so it cannot point at a detached
    * node.
    */
   final void removeTreeListItem(T item) {
      WTreeListNode<T> node = this.listItemNodes.remove(item);
      node.parentNode.children.remove(node);
      if (this.treeList.selectionStart == node) {
         this.treeList.selectionStart = null;
      }

      this.recalcLines();
      if (SHOW_ACTIVITY) {
         System.out.println("Now removing " + node + " for item " + item);
      }

   }

   /**
    * Moves an existing node under another parent. If the old parent is left with no children, it
    * is looked up among the root's children and taken out of them, and true is returned. For
    * example, top-level group G holding only X: moving X under P removes G from the root list and
    * returns true.
    */
   final boolean changeParent(T item, T parentItem) {
      boolean oldParentRemoved = false;
      WTreeListNode<T> newParentNode = this.getNode(parentItem);
      WTreeListNode<T> itemNode = this.listItemNodes.get(item);
      int pos = itemNode.parentNode.children.indexOf(itemNode);
      itemNode.parentNode.children.remove(pos);
      int parentPos;
      if (itemNode.parentNode.children.size() == 0) {
         parentPos = this.rootNode.children.indexOf(itemNode.parentNode);
         this.rootNode.children.remove(parentPos);
         oldParentRemoved = true;
      }

      // The node is added to the end of the new parent's children before reparent is called, and
      // the rows are rebuilt after both.
      newParentNode.children.add(itemNode);
      itemNode.reparent(newParentNode);
      this.recalcLines();
      if (SHOW_ACTIVITY) {
         System.out.println("Parent of " + item + " is now " + parentItem + (parentItem != null ? " and now has " + newParentNode.children.size() + " children" : " which has no node!"));
      }

      return oldParentRemoved;
   }

   /**
    * Inserts a new node for newParent between item and its current parent, in item's old position.
    * For example, root children [A, B, C] with B spliced under P become [A, P, C], with P's
    * children [B].
    */
   final void spliceTreeListItem(T item, T newParent) {
      WTreeListNode<T> node = this.listItemNodes.get(item);
      WTreeListNode<T> newParentNode = new WTreeListNode<>(node.parentNode, newParent);
      this.listItemNodes.put(newParent, newParentNode);
      int pos = node.parentNode.children.indexOf(node);
      node.parentNode.children.set(pos, newParentNode);
      newParentNode.children.add(node);
      node.reparent(newParentNode);
      this.recalcLines();
      if (SHOW_ACTIVITY) {
         System.out.println("After splice " + node);
      }

   }

   /**
    * Reverse of a splice: the survivor takes the dead parent's place in the grandparent's list.
    * For example, [A, P, C] with P holding [B] becomes [A, B, C]. The shift-selection anchor moves
    * to the survivor if it was on the removed node.
    */
   final void unspliceTreeListItem(T deadParent, T survivor) {
      WTreeListNode<T> deadNode = this.listItemNodes.remove(deadParent);
      WTreeListNode<T> survivorNode = this.listItemNodes.get(survivor);
      int pos = deadNode.parentNode.children.indexOf(deadNode);
      deadNode.parentNode.children.set(pos, survivorNode);
      survivorNode.reparent(deadNode.parentNode);
      if (this.treeList.selectionStart == deadNode) {
         this.treeList.selectionStart = survivorNode;
      }

      this.recalcLines();
      if (SHOW_ACTIVITY) {
         System.out.println("After unsplice " + survivorNode);
      }

   }

   /**
    * Moves the nodes in toInsert, keeping their order, to sit next to anchor in the anchor's
    * parent's list. They are expected to be children of that parent, because removeAll only takes
    * them out of that list.
    */
   final void insertBefore(List<WTreeListNode<T>> toInsert, WTreeListNode<T> anchor, int yMouse) {
      WTreeListNode<T> parentNode = anchor.getParent();
      int anchorPos = toInsert.indexOf(anchor);
      int insertPos;
      if (anchorPos != -1) {
         // Dropped onto one of the moved nodes: insert after the nearest preceding sibling that is not being moved
         int newAnchorPos = parentNode.children.indexOf(anchor) - 1;
         // Example for this branch: children [A, B, C, D], moving [C, D] dropped on C. The search
         // stops at B, the list becomes [A, B] and insertion at index 2 gives [A, B, C, D].
         WTreeListNode<T> newAnchor = null;
         for(; newAnchorPos >= 0; --newAnchorPos) {
            newAnchor = parentNode.children.get(newAnchorPos);
            if (!toInsert.contains(newAnchor)) {
               break;
            }
         }

         // No earlier sibling is left outside the moved set, so newAnchor stays null,
         // indexOf(null) gives -1, and insertion happens at index 0.
         if (newAnchorPos == -1) {
            newAnchor = null;
         }

         parentNode.children.removeAll(toInsert);
         insertPos = parentNode.children.indexOf(newAnchor) + 1;
         parentNode.children.addAll(insertPos, toInsert);
      } else {
         parentNode.children.removeAll(toInsert);
         // Dropped on the upper half of a row, the nodes go in before the anchor; on the lower
         // half they go after it. For example, [A, B, C, D] with [A] dropped on the lower half of
         // C gives [B, C, A, D].
         int posShift = this.treeList.isAtUpperHalfOfNode(yMouse) ? 0 : 1;
         insertPos = parentNode.children.indexOf(anchor) + posShift;
         parentNode.children.addAll(insertPos, toInsert);
      }

      // The parent is told its order changed, and the rows are rebuilt so the new order shows.
      parentNode.orderChanged();
      this.recalcLines();
   }

   WTreeListNode<T> getNode(T treeListItem) {
      // Null and the root item both resolve to rootNode. Any other item is looked up in the map
      // and gives null if it was never added.
      return treeListItem != null && treeListItem != this.rootItem ? this.listItemNodes.get(treeListItem) : this.rootNode;
   }

   boolean containsNode(T treeListItem) {
      // Returns false for the root item, since it is never stored in the map.
      return this.listItemNodes.containsKey(treeListItem);
   }

   /**
    * Intentionally empty: sorting reacts to completed clicks in buttonClicked, not to presses.
    */
   public void buttonPressed(WButton button) {
   }

   /**
    * Each header TreeListButton sorts by its own index. The imp button passes -3, which goes on to
    * WTreeListNode.sortOn like any column index.
    */
   public void buttonClicked(WButton button) {
      if (button instanceof WurmTreeList.TreeListButton) {
         this.setSortOn(((WurmTreeList.TreeListButton)button).index);
      }

   }

   final WTreeListNode<T> getNodeAt(int xMouse, int yMouse) {
      return this.treeList.getNodeAt(xMouse, yMouse);
   }

   /**
    * Collects selected items from visible rows only, in display order; selected nodes hidden under
    * collapsed parents are not returned.
    */
   final List<T> getSelections() {
      ArrayList<T> list = new ArrayList<>();
      Iterator<WTreeListNode<T>> iterator = this.lines.iterator();

      while(iterator.hasNext()) {
         WTreeListNode<T> node = iterator.next();
         if (node.isSelected()) {
            list.add(node.item);
         }
      }

      return list;
   }

   /**
    * Walks every node in the map, not just the visible rows, so hidden selections are cleared too.
    * The root node is not in the map and is never touched.
    */
   protected final void clearSelections() {
      Iterator<WTreeListNode<T>> iterator = this.listItemNodes.values().iterator();

      while(iterator.hasNext()) {
         WTreeListNode<T> node = iterator.next();
         node.setSelected(false);
      }

   }

   /**
    * Returns the live array, so changes made by callers affect how columns are drawn and
    * hit-tested.
    */
   final int[] getColumnWidths() {
      return this.columnWidths;
   }

   final void setSortRootOnly(boolean sortRootOnly) {
      this.sortRootOnly = sortRootOnly;
   }

   /**
    * Choosing the same column again flips the direction, while a new column keeps the current
    * direction. For example, two clicks on column 2 first set lastSortOn to 2 with order 1, then
    * flip the order to -1. sortOn is non-negative only during this one recalcLines call.
    */
   final void setSortOn(int newSortOn) {
      if (newSortOn == this.lastSortOn) {
         this.sortOrder = -this.sortOrder;
      } else {
         this.lastSortOn = newSortOn;
      }

      this.sortOn = newSortOn;
      this.recalcLines();
      this.sortOn = -1;
   }

   /**
    * Drops every node and the selection anchor while keeping the root node itself, then rebuilds
    * to an empty list.
    */
   final void clear() {
      this.listItemNodes.clear();
      this.rootNode.children.clear();
      this.treeList.selectionStart = null;
      this.recalcLines();
   }

   /**
    * Counts nodes without children in the whole tree, open or not, without counting the root. An
    * empty tree gives 0, and root holding [A with [B, C], D] gives 3.
    */
   final int getLeavesCount() {
      int leavesCount = 0;

      WTreeListNode<T> currentNode;
      for(Iterator<WTreeListNode<T>> iterator = this.rootNode.children.iterator(); iterator.hasNext(); leavesCount += this.countLeavesRecursively(currentNode)) {
         currentNode = iterator.next();
      }

      return leavesCount;
   }

   /**
    * A node with no children counts as one leaf even if its item is a container.
    */
   private int countLeavesRecursively(WTreeListNode<?> currentNode) {
      if (currentNode.children.isEmpty()) {
         return 1;
      } else {
         int leavesCount = 0;

         WTreeListNode<?> nextNode;
         for(Iterator<? extends WTreeListNode<?>> iterator = currentNode.children.iterator(); iterator.hasNext(); leavesCount += this.countLeavesRecursively(nextNode)) {
            nextNode = iterator.next();
         }

         return leavesCount;
      }
   }

   static {
      vboCheckbox = VertexBuffer.create(VertexBuffer.Usage.GUI, 12, true, false, false, false, false, 0, 0, false, true);
      // Four lines of the checkbox frame followed by the two lines of the check mark
      FloatBuffer vertex = vboCheckbox.lock();
      // Vertices are x, y, z triples read in pairs as line segments, with z always 0. The frame
      // lies within 0..9 by 0..9 pixels, and the last two pairs cross inside it.
      vertex.put(0.0F);
      vertex.put(0.0F);
      vertex.put(0.0F);
      vertex.put(9.0F);
      vertex.put(0.0F);
      vertex.put(0.0F);
      vertex.put(0.0F);
      vertex.put(8.0F);
      vertex.put(0.0F);
      vertex.put(9.0F);
      vertex.put(8.0F);
      vertex.put(0.0F);
      vertex.put(0.0F);
      vertex.put(0.0F);
      vertex.put(0.0F);
      vertex.put(0.0F);
      vertex.put(9.0F);
      vertex.put(0.0F);
      vertex.put(9.0F);
      vertex.put(0.0F);
      vertex.put(0.0F);
      vertex.put(9.0F);
      vertex.put(8.0F);
      vertex.put(0.0F);
      vertex.put(2.0F);
      vertex.put(1.0F);
      vertex.put(0.0F);
      vertex.put(7.0F);
      vertex.put(6.0F);
      vertex.put(0.0F);
      vertex.put(7.0F);
      vertex.put(1.0F);
      vertex.put(0.0F);
      vertex.put(2.0F);
      vertex.put(6.0F);
      vertex.put(0.0F);
      vboCheckbox.unlock();
      // The default-locale DecimalFormat supplies the separator, so the numeric check follows the
      // same convention as locale-formatted numbers.
      DecimalFormat decFormat = new DecimalFormat();
      DecimalFormatSymbols decSymbols = decFormat.getDecimalFormatSymbols();
      decimalSeparator = decSymbols.getDecimalSeparator();
      SHOW_ACTIVITY = false;
   }

   /**
    * Marks the rows stale instead of rebuilding at once, so many updates between frames cost a
    * single recalcLines at the next render.
    */
   public void fireUpdate() {
      this.shouldRecalcLines = true;
   }

   public int getLastSortOn() {
      return this.lastSortOn;
   }

   /**
    * When set, every rebuild re-sorts with the last chosen column and direction, so newly added
    * nodes fall into sorted order.
    */
   public void setKeepAutoSorted(boolean value) {
      this.keepAutoSorted = value;
   }

   /**
    * Header button that remembers its column index: a data column index, -2 for Name or -3 for the
    * imp column.
    */
   class TreeListButton extends WButton {
      final int index;

      TreeListButton(int index, String aLabel) {
         super(aLabel, WurmTreeList.this);
         this.index = index;
      }
   }

   /**
    * Row area inside the scroll panel. It draws the rows and handles picking, selection, expander
    * and checkbox clicks, and dragging. start and end hold the row range for the current frame.
    */
   class TreeListPanel extends FlexComponent {
      private int start;
      private int end;
      private WTreeListNode<T> dragCandidate;
      private int xDragStart;
      private int yDragStart;
      private boolean clickUsedControl;
      /**
       * Anchor for shift-click range selection, kept by the outer list across removal, unsplice
       * and clear.
       */
      WTreeListNode<T> selectionStart;

      TreeListPanel(String name) {
         super(name);
      }

      /**
       * Draws the visible rows in three passes: row backgrounds and hover outlines, then the tree
       * part (expanders, icons and names) clipped to the left area, then the column cells clipped
       * to the right area.
       */
      protected void renderComponent(Queue queue, float alpha) {
         if (WurmTreeList.this.shouldRecalcLines) {
            WurmTreeList.this.recalcLines();
            WurmTreeList.this.shouldRecalcLines = false;
         }

         // Visible row range from the scissor. For example, with y = 100, lineHeight 15 and a
         // scissor from 130 to 220, start is 2 and end is 120 / 15 + 1 = 9, then clamped to the
         // list size.
         this.start = (HeadsUpDisplay.scissor.getStartY() - this.y) / WurmTreeList.this.lineHeight;
         this.end = (HeadsUpDisplay.scissor.getEndY() - this.y) / WurmTreeList.this.lineHeight + 1;
         if (this.start < 0) {
            this.start = 0;
         }

         if (this.end > WurmTreeList.this.lines.size()) {
            this.end = WurmTreeList.this.lines.size();
         }

         int yy;
         for(yy = this.start; yy < this.end; ++yy) {
            boolean lineSelected = WurmTreeList.this.lines.get(yy).isSelected();
            if (lineSelected) {
               // Checking the neighbours lets a run of selected rows draw as one block, with the
               // edge lines only above its first row and below its last.
               boolean lastLineSelected = yy > 0 && WurmTreeList.this.lines.get(yy - 1).isSelected();
               boolean nextLineSelected = yy < WurmTreeList.this.lines.size() - 1 && WurmTreeList.this.lines.get(yy + 1).isSelected();
               this.fillRect(queue, 0.0F, 0.0F, 1.0F, 0.2F, this.x, this.y + yy * WurmTreeList.this.lineHeight, this.width, WurmTreeList.this.lineHeight);
               if (!lastLineSelected) {
                  this.fillRect(queue, 0.0F, 0.0F, 1.0F, 0.2F, this.x, this.y + yy * WurmTreeList.this.lineHeight, this.width, 2);
                  this.fillRect(queue, 1.0F, 1.0F, 1.0F, 0.2F, this.x, this.y + yy * WurmTreeList.this.lineHeight, this.width, 1);
               }

               if (!nextLineSelected) {
                  this.fillRect(queue, 0.0F, 0.0F, 1.0F, 0.2F, this.x, this.y + yy * WurmTreeList.this.lineHeight + WurmTreeList.this.lineHeight - 2, this.width, 2);
                  this.fillRect(queue, 1.0F, 1.0F, 1.0F, 0.2F, this.x, this.y + yy * WurmTreeList.this.lineHeight + WurmTreeList.this.lineHeight - 1, this.width, 1);
               }
            } else if ((yy & 1) == 1) {
               this.fillRect(queue, 0.0F, 0.0F, 0.0F, 0.1F, this.x, this.y + yy * WurmTreeList.this.lineHeight, this.width, WurmTreeList.this.lineHeight);
            }

            if (WurmTreeList.this.lines.get(yy).isHovered()) {
               this.fillRect(queue, 1.0F, 1.0F, 1.0F, 0.3F, this.x, this.y + yy * WurmTreeList.this.lineHeight, this.width, 2);
               this.fillRect(queue, 1.0F, 1.0F, 1.0F, 0.3F, this.x, this.y + yy * WurmTreeList.this.lineHeight, this.width, 1);
               this.fillRect(queue, 1.0F, 1.0F, 1.0F, 0.3F, this.x, this.y + yy * WurmTreeList.this.lineHeight + WurmTreeList.this.lineHeight - 2, this.width, 2);
               // The hover flag is cleared once drawn, so pick or mouseDraggedOver must set it
               // again every frame for the outline to stay.
               WurmTreeList.this.lines.get(yy).setHovered(false);
            }
         }

         // Width of the right-hand area: all data columns plus 16 pixels when the imp column is
         // shown.
         int fixedWidth = WurmTreeList.this.commonWidth + (WurmTreeList.this.hasImpColumn ? 16 : 0);

         try {
            if (HeadsUpDisplay.scissor.pushClip(this.x, this.y, this.width - 4 - fixedWidth, this.height)) {
               Primitive expandprim = queue.reservePrimitive();
               expandprim.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
               expandprim.depthtest = Primitive.TestFunc.ALWAYS;
               expandprim.depthwrite = false;
               expandprim.index = null;
               // Room for 12 vertices per visible row, which is at most 6 segments: 4 for the box,
               // 1 for the minus and 1 for the vertical bar of the plus.
               expandprim.vertex = VertexBuffer.create(VertexBuffer.Usage.GUI, 12 * (this.end - this.start), true, false, false, false, false, 0, 0, false, false);
               expandprim.destroyBuffers = true;
               expandprim.type = Primitive.Type.LINES;
               Texture[] textures = expandprim.texture;
               expandprim.texture[1] = null;
               textures[0] = null;
               expandprim.texenv[0] = Primitive.TexEnv.MODULATE;
               expandprim.lightManager = null;
               expandprim.program = null;
               expandprim.setColor(null);
               FloatBuffer expandvertex = expandprim.vertex.lock();
               int expandnum = 0;

               int i;
               for(yy = this.start; yy < this.end; ++yy) {
                  WTreeListNode<T> node = WurmTreeList.this.lines.get(yy);
                  // Nodes with children and container items get a box. Only nodes with children
                  // get the minus, and only closed ones add the vertical bar, so a closed parent
                  // uses 6 segments, an open one 5 and an empty container 4.
                  if (node.children.size() > 0 || node.item.isContainer()) {
                     i = node.depth;
                     // The box sits one 16-pixel step left of where the node's icon starts at
                     // depth * 16. The half-pixel offset puts one-pixel lines onto pixel centres.
                     float x0 = (float)(this.x + (i - 1) * 16) + 0.5F;
                     float y0 = (float)(this.y + yy * WurmTreeList.this.lineHeight) + 0.5F;
                     int z0 = 3;
                     int z1 = 13;
                     int z2 = 5;
                     int z3 = 8;
                     int z4 = 12;
                     expandvertex.put(x0 + 3.0F);
                     expandvertex.put(y0 + 3.0F);
                     expandvertex.put(0.0F);
                     expandvertex.put(x0 + 13.0F);
                     expandvertex.put(y0 + 3.0F);
                     expandvertex.put(0.0F);
                     ++expandnum;
                     expandvertex.put(x0 + 13.0F);
                     expandvertex.put(y0 + 3.0F);
                     expandvertex.put(0.0F);
                     expandvertex.put(x0 + 13.0F);
                     expandvertex.put(y0 + 13.0F);
                     expandvertex.put(0.0F);
                     ++expandnum;
                     expandvertex.put(x0 + 13.0F);
                     expandvertex.put(y0 + 13.0F);
                     expandvertex.put(0.0F);
                     expandvertex.put(x0 + 3.0F);
                     expandvertex.put(y0 + 13.0F);
                     expandvertex.put(0.0F);
                     ++expandnum;
                     expandvertex.put(x0 + 3.0F);
                     expandvertex.put(y0 + 13.0F);
                     expandvertex.put(0.0F);
                     expandvertex.put(x0 + 3.0F);
                     expandvertex.put(y0 + 3.0F);
                     expandvertex.put(0.0F);
                     ++expandnum;
                     if (node.children.size() > 0) {
                        expandvertex.put(x0 + 5.0F);
                        expandvertex.put(y0 + 8.0F);
                        expandvertex.put(0.0F);
                        expandvertex.put(x0 + 12.0F);
                        expandvertex.put(y0 + 8.0F);
                        expandvertex.put(0.0F);
                        ++expandnum;
                        if (!node.isOpen()) {
                           expandvertex.put(x0 + 8.0F);
                           expandvertex.put(y0 + 5.0F);
                           expandvertex.put(0.0F);
                           expandvertex.put(x0 + 8.0F);
                           expandvertex.put(y0 + 12.0F);
                           expandvertex.put(0.0F);
                           ++expandnum;
                        }
                     }
                  }
               }

               expandprim.vertex.unlock();
               // num counts line segments, not vertices, because each increment above follows a
               // pair of vertices.
               expandprim.num = expandnum;
               expandprim.clipRect = HeadsUpDisplay.scissor.getCurrent();
               queue.queue(expandprim, (Matrix)null);

               Texture icon;
               for(yy = this.start; yy < this.end; ++yy) {
                  WTreeListNode<T> node = WurmTreeList.this.lines.get(yy);
                  icon = node.item.getIcon();
                  node.item.isBeingRenderered();
                  // The name is shifted a further 16 pixels right when the item has an icon, and
                  // its baseline is placed 2 pixels above the bottom of the row.
                  this.text.moveTo(this.x + node.depth * 16 + 4 + (icon != null ? 16 : 0), this.y + WurmTreeList.this.lineHeight - 2 + yy * WurmTreeList.this.lineHeight);
                  this.text.paint(queue, node.item.getName(), node.item.getR(), node.item.getG(), node.item.getB(), 1.0F);
                  if (icon != null) {
                     i = node.depth;
                     // Items whose names begin with "unfinished", in any letter case, get their
                     // icon drawn at half brightness and 0.4 alpha.
                     boolean unfinished = node.item.getName().toLowerCase().startsWith("unfinished");
                     this.drawTexture(queue, icon, unfinished ? 0.5F : 1.0F, unfinished ? 0.5F : 1.0F, unfinished ? 0.5F : 1.0F, unfinished ? 0.4F : 1.0F, this.x + i * 16, this.y + yy * WurmTreeList.this.lineHeight, 16, 16, 0, 0, 256, 256);
                     // A positive temperature index picks a 16 by 16 cell of the panel texture at
                     // x = 80 + index * 16, so index 2 reads from x 112. Zero or negative draws no
                     // overlay.
                     int tempIndex = node.item.getTemperatureIndex();
                     if (tempIndex > 0) {
                        this.drawTexture(queue, this.panelTexture, this.r, this.g, this.b, 1.0F, this.x + i * 16, this.y + yy * WurmTreeList.this.lineHeight, 16, 16, 80 + tempIndex * 16, 16, 16, 16);
                     }
                  }
               }
            }
         } finally {
            HeadsUpDisplay.scissor.popClip();
         }

         try {
            // If the column area is clipped away entirely, the method returns early; the finally
            // block still pops the clip.
            if (!HeadsUpDisplay.scissor.pushClip(this.x + this.width - 4 - fixedWidth, this.y, fixedWidth + 4, this.height)) {
               return;
            }

            for(yy = this.start; yy < this.end; ++yy) {
               WTreeListNode<T> node = WurmTreeList.this.lines.get(yy);
               int startX = this.x + this.width - 4 - fixedWidth;
               int curX = startX;

               for(int i = 0; i < WurmTreeList.this.columnWidths.length; ++i) {
                  String parameter;
                  int textWidth;
                  int dy;
                  float x0;
                  boolean isNumb;
                  if (node.item.hasCheckbox(i)) {
                     // Centres the 8-pixel-high box vertically. For example, lineHeight 15 gives
                     // (15 - 8) / 2 = 3 pixels from the row top.
                     dy = (WurmTreeList.this.lineHeight - 8) / 2;
                     float y0 = (float)(this.y + yy * WurmTreeList.this.lineHeight) + 0.5F + (float)dy;
                     x0 = (float)(curX + 12);
                     Primitive prim = queue.reservePrimitive();
                     prim.type = Primitive.Type.LINES;
                     // Checked cells draw all 6 segments of the shared buffer, unchecked ones only
                     // the 4 of the frame.
                     prim.num = node.item.getChecked(i) ? 6 : 4;
                     prim.b = 0.8F;
                     prim.g = 0.8F;
                     prim.r = 0.8F;
                     prim.a = 1.0F;
                     Texture[] texture = prim.texture;
                     prim.texture[1] = null;
                     texture[0] = null;
                     prim.texenv[0] = Primitive.TexEnv.MODULATE;
                     prim.vertex = WurmTreeList.vboCheckbox;
                     prim.index = null;
                     prim.clipRect = HeadsUpDisplay.scissor.getCurrent();
                     WurmTreeList.this.matrixCheckbox.setTranslation(x0, y0, 0.0F);
                     queue.queue(prim, WurmTreeList.this.matrixCheckbox);
                     curX += WurmTreeList.this.columnWidths[i];
                  } else {
                     parameter = node.item.getParameter(i);
                     textWidth = this.text.getWidth(parameter);
                     isNumb = false;
                     // Numeric values are right-aligned in their column, other text is indented
                     if (parameter.matches("\\d*\\" + WurmTreeList.decimalSeparator + "?\\d*")) {
                        // Both branches move curX forward by exactly the column width. For
                        // example, width 60 and text "12.5" measuring 20: a numeric cell skips 40,
                        // draws, then adds 20; text skips 10, draws, then adds 50.
                        curX += WurmTreeList.this.columnWidths[i] - textWidth;
                        isNumb = true;
                     } else {
                        curX += 10;
                        isNumb = false;
                     }

                     this.text.moveTo(curX, this.y + WurmTreeList.this.lineHeight - 2 + yy * WurmTreeList.this.lineHeight);
                     this.text.paint(queue, parameter, node.item.getSecondaryR(i), node.item.getSecondaryG(i), node.item.getSecondaryB(i), 1.0F);
                     if (isNumb) {
                        curX += textWidth;
                     } else {
                        curX += WurmTreeList.this.columnWidths[i] - 10;
                     }
                  }
               }

               // The imp icon goes at curX, which after the loop is the start of the 16-pixel slot
               // added to fixedWidth.
               if (WurmTreeList.this.hasImpColumn) {
                  Texture icon = node.item.getImpIcon();
                  if (icon != null) {
                     this.drawTexture(queue, icon, 1.0F, 1.0F, 1.0F, 1.0F, curX, this.y + yy * WurmTreeList.this.lineHeight, 16, 16, 0, 0, 256, 256);
                  }
               }
            }
         } finally {
            HeadsUpDisplay.scissor.popClip();
         }

      }

      /**
       * Over a row, the row's item fills the hover description and the row is outlined if the
       * option is on. Below the last row the call falls through to the default pick.
       */
      public void pick(PickData pickData, int xMouse, int yMouse) {
         WTreeListNode<T> line = this.getNodeAt(xMouse, yMouse);
         if (line != null) {
            line.item.getHoverDescription(pickData);
            if (Options.treeListOutline.value()) {
               line.setHovered(true);
            }
         } else {
            super.pick(pickData, xMouse, yMouse);
         }

      }

      /**
       * A click in the 16-pixel strip left of the node's icon toggles a node that has children,
       * and the rows are rebuilt on the next render. Any other click is a checkbox hit-test
       * followed by selection handling.
       */
      protected final void leftPressed(int xMouse, int yMouse, int clickCount) {
         WTreeListNode<T> line = this.getNodeAt(xMouse, yMouse);
         if (line != null) {
            this.dragCandidate = null;
            int xx = line.depth * 16 + this.x - 16;
            if (line.children.size() > 0 && xMouse >= xx && xMouse <= xx + 16) {
               line.setOpen(!line.isOpen());
               WurmTreeList.this.shouldRecalcLines = true;
            } else {
               // The hit-test scans every row, not only the rendered range, and overwrites start
               // and end until the next render resets them.
               this.start = 0;
               this.end = WurmTreeList.this.lines.size();

               int yy;
               for(yy = this.start; yy < this.end; ++yy) {
                  WTreeListNode<T> node = WurmTreeList.this.lines.get(yy);
                  int startX = this.x + this.width - 4 - WurmTreeList.this.commonWidth;
                  float y0 = (float)(this.y + yy * WurmTreeList.this.lineHeight) + 0.5F;
                  int curX = startX + 8;

                  for(int i = 0; i < WurmTreeList.this.columnWidths.length; ++i) {
                     if (node.item.hasCheckbox(i) && xMouse <= curX + 16 && xMouse >= curX && (float)yMouse >= y0 && (float)yMouse <= y0 + (float)WurmTreeList.this.lineHeight) {
                        // A checkbox hit flips that column for the row and all its descendants and
                        // returns at once, so the click neither selects nor starts a drag.
                        WurmTreeList.this.setChildren(i, !node.item.getChecked(i), node);
                        return;
                     }

                     curX += WurmTreeList.this.columnWidths[i];
                  }
               }

               // Whether Ctrl was held is stored, because a Ctrl-click toggles selection on
               // release rather than on press.
               this.clickUsedControl = this.hud.isControlDown();
               this.dragCandidate = line;
               if (this.dragCandidate != null) {
                  this.xDragStart = xMouse;
                  this.yDragStart = yMouse;
               }

               if (this.selectionStart == null) {
                  this.selectionStart = line;
               }

               Iterator<WTreeListNode<T>> iterator;
               // Shift selects a contiguous run only among siblings: walking the parent's
               // children, selection switches on at the first endpoint and off after the second.
               // For example, siblings [A, B, C, D, E] with anchor B and a click on D select B, C
               // and D and deselect A and E.
               if (this.hud.isShiftDown() && this.selectionStart != line && this.selectionStart.parentNode == line.parentNode) {
                  boolean selecting = false;
                  iterator = this.selectionStart.parentNode.children.iterator();

                  while(iterator.hasNext()) {
                     WTreeListNode<T> node = iterator.next();
                     if (node != line && node != this.selectionStart) {
                        node.setSelected(selecting);
                     } else {
                        node.setSelected(true);
                        selecting = !selecting;
                     }
                  }
               } else if (!this.hud.isControlDown()) {
                  // A plain click on an already selected row keeps the whole selection, so a group
                  // can be dragged. A click on an unselected row selects only that row and makes
                  // it the anchor.
                  if (!line.isSelected()) {
                     WurmTreeList.this.clearSelections();
                     line.setSelected(true);
                     this.selectionStart = line;
                  }

                  if (clickCount == 2) {
                     line.item.doubleClick(xMouse, yMouse);
                  }
               }

               line.item.leftClick(xMouse, yMouse);
            }
         }
      }

      /**
       * Right-clicking an unselected row replaces the selection with that row before the item's
       * own right-click handling. A click on a selected row keeps the group.
       */
      protected void rightPressed(int xMouse, int yMouse, int clickCount) {
         WTreeListNode<T> line = this.getNodeAt(xMouse, yMouse);
         if (line != null) {
            if (!line.isSelected()) {
               WurmTreeList.this.clearSelections();
               line.setSelected(true);
               this.dragCandidate = line;
               this.selectionStart = line;
            }

            line.item.rightClick(xMouse, yMouse);
         }

      }

      /**
       * Completes a Ctrl-click: if no ancestor of the row is selected, its selection flips and
       * setChildrenSelected is called on it. A drag that already started has cleared
       * dragCandidate, so it skips this.
       */
      protected final void leftReleased(int xMouse, int yMouse) {
         if (this.dragCandidate != null && this.clickUsedControl) {
            WTreeListNode<T> line = this.dragCandidate;

            WTreeListNode<T> current;
            for(current = line.parentNode; current != null && !current.isSelected(); current = current.parentNode) {
            }

            if (current == null) {
               line.setSelected(!line.isSelected());
               line.setChildrenSelected(false, true);
               this.selectionStart = line;
            }
         }

      }

      /**
       * Starts a drag once the pointer moves more than 5 pixels on either axis, for example from
       * (100, 50) to (103, 57). dragCandidate is then cleared, so one press starts at most one
       * drag.
       */
      protected final void mouseDragged(int xMouse, int yMouse) {
         if (this.dragCandidate != null) {
            DraggableComponent draggable = this.dragCandidate.item.getDraggable();
            if (draggable != null) {
               int xDelta = Math.abs(xMouse - this.xDragStart);
               int yDelta = Math.abs(yMouse - this.yDragStart);
               if (xDelta > 5 || yDelta > 5) {
                  this.hud.startDrag(draggable);
                  this.dragCandidate = null;
               }
            }
         }

      }

      /**
       * While dragging, or with the outline option on, the row under the pointer is outlined,
       * which shows the drop target during a drag.
       */
      protected final void mouseDraggedOver(int xMouse, int yMouse) {
         if (Options.treeListOutline.value() || this.hud.isDragging()) {
            WTreeListNode<T> line = this.getNodeAt(xMouse, yMouse);
            if (line != null) {
               line.setHovered(true);
            }
         }

         super.mouseDraggedOver(xMouse, yMouse);
      }

      /**
       * Uses only y; x is ignored. For example, y = 100, lineHeight 15 and yMouse 137 give 37 / 15
       * = 2, the third row. Positions past the last row give null.
       */
      final WTreeListNode<T> getNodeAt(int xMouse, int yMouse) {
         int yy = (yMouse - this.y) / WurmTreeList.this.lineHeight;
         return yy >= 0 && yy < WurmTreeList.this.lines.size() ? WurmTreeList.this.lines.get(yy) : null;
      }

      /**
       * Works in half rows: even values are upper halves. For example, yMouse 137 with y = 100 and
       * lineHeight 15 gives 74 / 15 = 4, the upper half of row 2. Out-of-range positions give
       * false, so insertBefore places nodes after the anchor.
       */
      final boolean isAtUpperHalfOfNode(int yMouse) {
         int yy = 2 * (yMouse - this.y) / WurmTreeList.this.lineHeight;
         return yy >= 0 && yy < 2 * WurmTreeList.this.lines.size() ? yy % 2 == 0 : false;
      }
   }
}
