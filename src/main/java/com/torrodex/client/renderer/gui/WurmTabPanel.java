/*
 * Lays out tab buttons in rows that wrap at the top bar's width, stacking later rows upward from
 * the bottom one, and keeps two lists: forward order for layout, hit testing and neighbor lookup,
 * and reversed order for drawing. Adding, removing or resizing a tab relayouts everything, and the
 * panel resizes to the rows used.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Queue;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class WurmTabPanel extends ContainerComponent {

   private TabbedTopBar tabbedTopBar;

   private List<TabButton> tabs = new ArrayList<>();
   private LinkedList<TabButton> tabsReversed = new LinkedList<>();

   /**
    * Each tab starts 8 pixels before the previous one ends, so neighbors overlap.
    */
   private final int tabWidthOffset = -8;

   WurmTabPanel(String _name, TabbedTopBar tabbedTopBar) {

      super(_name, 0, 0, 16, 16);

      this.tabbedTopBar = tabbedTopBar;
   }

   @Override
   void childResized(FlexComponent child) {

      layout();
   }

   @Override
   void performLayout() {

      // The usable row width leaves 16 pixels of the top bar free; rows are at least 16 pixels
      // tall.
      int rowWidth = tabbedTopBar.width - (16);
      int curX = 0;
      int curY = 0;
      int rows = 1;
      int rowHeight = text.getHeight() < 16 ? 16 : text.getHeight();

      // This first pass only counts rows: with width 200 and 80-pixel tabs, tabs sit at 0 and 72
      // and a third would end at 224, so it wraps, giving two per row. A tab first in its row
      // never wraps, even when too wide.
      for (TabButton tab : tabs) {

         int endX = curX + tab.width;

         if (endX >= rowWidth & curX != 0) {

            curX = 0;
            rows++;
         }

         curX += tab.width + tabWidthOffset;
      }

      curX = 0;
      // The first row goes at the bottom and each later row one row height higher.
      curY = (rows - 1) * rowHeight;

      int currentRow = 0;

      for (TabButton tab : tabs) {
         int endX = curX + tab.width;

         if (endX >= rowWidth & curX != 0) {
            curX = 0;
            curY -= rowHeight;
            currentRow++;
         }

         tab.x = x + curX;
         tab.y = y + curY;

         // Passes the distance from this tab's row down to the bottom row.
         tab.setBottomOverflow(currentRow * rowHeight);

         curX += tab.width + tabWidthOffset;
      }

      setSize(rowWidth, rows * rowHeight);
   }

   @Override
   public void gameTick() {
      for (TabButton tab : tabs) {
         tab.gameTick();
      }
   }

   @Override
   public FlexComponent getComponentAt(int xMouse, int yMouse) {

      // Returns null outside the panel and in gaps, never the panel itself; forward order lets the
      // first tab win where tabs overlap, matching the drawing order.
      if (!contains(xMouse, yMouse))
         return null;

      // Check the tabs in forward order.
      for (TabButton tab : tabs) {
         if (tab.contains(xMouse, yMouse)) {
            return tab;
         }
      }
      return null;
   }
   @Override
   protected void renderComponent(Queue queue, float alpha) {

      // Tabs are drawn in reverse order, so the first tab ends up on top.

      for (TabButton tab : tabsReversed) {

         tab.renderComponent(queue, alpha);
      }
   }
   void addTab(TabButton tab) {

      tabs.add(tab);
      tabsReversed.addFirst(tab);

      tab.parent = this;
      // A new tab takes the panel's current color; setColor keeps the tabs in sync afterwards.
      tab.setColor(r, g, b);
      layout();
   }
   void removeTab(TabButton tab) {
      tabs.remove(tab);
      tabsReversed.remove(tab);

      tab.parent = null;
      layout();
   }
   boolean containsTab(TabButton tab) {

      return tabs.contains(tab);
   }
   boolean hasTabs() {

      return !tabs.isEmpty();
   }

   TabButton getTabAfter(TabButton target) {

      TabButton previous = null;

      for (TabButton current : tabs) {

         // A null target returns the first tab; the last tab, or one not in the panel, returns
         // null.
         if (previous == target)
            return current;

         previous = current;
      }
      return null;
   }

   TabButton getTabBefore(TabButton target) {

      TabButton previous = null;

      for (TabButton current : tabs) {

         if (current == target)
            return previous;

         previous = current;
      }
      return null;
   }

   TabButton getFirstComponent() {

      // ArrayList.get throws on an empty panel, so callers check hasTabs first.
      return tabs.get(0);
   }

   TabButton getLastComponent() {

      return tabs.get(tabs.size() - 1);
   }
   @Override
   protected void setColor(float r, float g, float b) {
      super.setColor(r, g, b);

      for (TabButton tab : tabs) {
         tab.setColor(r, g, b);
      }
   }
}
