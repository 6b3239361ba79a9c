/*
 * Drives an inventory window view with item messages and checks two things: the tree the view
 * keeps, and the sequence of callbacks a recording listener receives. Items are linked to their
 * parent by id, and -1 stands for the own window's root. Moving an item to a new parent shows up
 * as a marked remove and a marked add, followed by an update. The manager hands out window -1
 * before addWindow, so a listener attached early keeps getting events after the window opens.
 */
package com.torrodex.client.game.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class InventoryMetaWindowViewTest {

   /** Records what a GUI listener is told, as "add 5 under 1 (marked)". */
   private static final class Recorder implements InventoryMetaListener {
      final List<String> events = new ArrayList<>();

      private void log(String what, InventoryMetaItem item) {
         events.add(what + " " + item.getId() + " under " + item.getParentId() + (item.isMarkedForUpdate() ? " (marked)" : ""));
      }

      @Override
      public void addInventoryItem(InventoryMetaItem item) {
         log("add", item);
      }

      @Override
      public void removeInventoryItem(InventoryMetaItem item) {
         log("remove", item);
      }

      @Override
      public void updateInventoryItem(InventoryMetaItem item) {
         log("update", item);
      }

      @Override
      public void addFakeInventoryItem(long parentId) {
         events.add("fake " + parentId);
      }

      @Override
      public void removeFakeInventoryItem(long parentId) {
         events.add("unfake " + parentId);
      }
   }

   private static void add(InventoryMetaWindowView view, long id, long parent, String name) {
      // Every other field gets a fixed value, so items differ only in id, parent and name.
      view.addItem(id, parent, (short) 1, name, "", "", (byte) 0, 50.0f, 0.0f, 1.0f, 0, (short) 0, 1.0f, 1.0f, 1.0f,
            (short) 0, (byte) 0, (byte) 0, (byte) 0);
   }

   @Test
   void itemMessagesReachTheListenersAsATree() {
      InventoryMetaWindowManager manager = new InventoryMetaWindowManager();
      // The player's own window is there before the server opens it, so the HUD can listen early.
      InventoryMetaWindowView own = manager.getWindow(-1L);
      Recorder recorder = new Recorder();
      own.addItemListener(recorder);
      manager.addWindow(-1L, "inventory");
      assertSame(own, manager.getWindow(-1L));

      add(own, 1L, -1L, "backpack");
      add(own, 2L, -1L, "satchel");
      add(own, 5L, 1L, "hatchet");
      // Children keep the order in which they were added.
      assertEquals(List.of(own.getItem(1L), own.getItem(2L)), own.getRootItem().getChildren());
      assertEquals(List.of(own.getItem(5L)), own.getItem(1L).getChildren());

      own.updateItemCustomName(5L, "chopper");
      // A custom name is shown after the base name, joined by " - ".
      assertEquals("hatchet - chopper", own.getItem(5L).getDisplayName());
      // Sending the same item with parent 2 makes the listener get a remove from 1 and an add
      // under 2, both marked, then an unmarked update.
      own.updateItem(5L, 2L, "hatchet", "", 60.0f, 1.0f, 1.0f, 0, (short) 0, 1.0f, 1.0f, 1.0f, (byte) 0, (byte) 0,
            (byte) 0);
      assertEquals(List.of(own.getItem(5L)), own.getItem(2L).getChildren());
      own.addFakeItem(2L);
      // Removing 2 also drops its child 5 from the view, though only the removal of 2 is reported.
      own.removeItem(2L);
      assertNull(own.getItem(5L));

      assertEquals(List.of("add 1 under -1", "add 2 under -1", "add 5 under 1", "update 5 under 1",
            "remove 5 under 1 (marked)", "add 5 under 2 (marked)", "update 5 under 2", "fake 2", "remove 2 under -1"),
            recorder.events);

      // Closing the own window empties it but keeps the listener; another window goes away.
      manager.removeWindow(-1L);
      // Closing the own window reports the removal of item 1, its remaining item.
      assertEquals("remove 1 under -1", recorder.events.get(recorder.events.size() - 1));
      manager.addWindow(77L, "chest");
      manager.removeWindow(77L);
      // Any window other than -1 is gone entirely once removed.
      assertNull(manager.getWindow(77L));
   }
}
