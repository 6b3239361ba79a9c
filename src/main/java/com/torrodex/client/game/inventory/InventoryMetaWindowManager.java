package com.torrodex.client.game.inventory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The open inventory windows by id. The player's own inventory (-1) exists from the start, so the
 * HUD can link its inventory, paper doll and tool belt to it when it is built; the server opening
 * it fills it.
 */
public final class InventoryMetaWindowManager {
   public static final long PLAYER_INVENTORY = -1L;

   private final Map<Long, InventoryMetaWindowView> windows = new ConcurrentHashMap<>();

   public InventoryMetaWindowManager() {
      windows.put(PLAYER_INVENTORY, newView(PLAYER_INVENTORY, "Inventory"));
   }

   private static InventoryMetaWindowView newView(long windowId, String title) {
      InventoryMetaItem root = new InventoryMetaItem(windowId, -10L, (short) 0, title, "", "", (byte) 0, 0.0f, 0.0f,
            0.0f, 0, (short) 0, 1.0f, 1.0f, 1.0f, (short) 0, (byte) 0, (byte) 0, (byte) 0);
      return new InventoryMetaWindowView(windowId, title, root);
   }

   /** Opens the window; one already open (the player's own always is) keeps its items and listeners. */
   public void addWindow(long windowId, String title) {
      windows.computeIfAbsent(windowId, id -> newView(id, title));
   }

   public InventoryMetaWindowView getWindow(long windowId) {
      return windows.get(windowId);
   }

   /** Closes the window; the player's own is only emptied, so the HUD stays linked to it. */
   public void removeWindow(long windowId) {
      if (windowId == PLAYER_INVENTORY) {
         windows.get(PLAYER_INVENTORY).removeAllItems();
      } else {
         windows.remove(windowId);
      }
   }
}
