package com.torrodex.client.renderer;

import com.torrodex.client.game.World;

/**
 * Default material colours of items, by item name, read from an XML resource.
 */
public final class ItemColorsXml {
   private ItemColorsXml() {
   }

   public static Color findItemColor(String itemName) {
      throw new UnsupportedOperationException("not written yet");
   }

   public static void reloadItemColors(World world) {
      throw new UnsupportedOperationException("not written yet");
   }
}
