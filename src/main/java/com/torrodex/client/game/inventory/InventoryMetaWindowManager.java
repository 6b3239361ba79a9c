package com.torrodex.client.game.inventory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The open inventory windows by id (-1 is the player's own inventory).
 */
public final class InventoryMetaWindowManager {
   private final Map<Long, InventoryMetaWindowView> windows = new ConcurrentHashMap<>();

   /** Opens the window and tells the HUD. */
   public void addWindow(long windowId, String title) {
      throw new UnsupportedOperationException("not written yet");
   }

   public InventoryMetaWindowView getWindow(long windowId) {
      return windows.get(windowId);
   }

   /** Closes the window and tells the HUD. */
   public void removeWindow(long windowId) {
      throw new UnsupportedOperationException("not written yet");
   }
}
