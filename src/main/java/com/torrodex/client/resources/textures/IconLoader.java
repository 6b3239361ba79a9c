package com.torrodex.client.resources.textures;

/**
 * The icons of items and other things, cut from the icon sheets.
 */
public final class IconLoader {
   private IconLoader() {
   }

   /** Loads the icon sheets. */
   public static void initIcons() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Drops the loaded icons. */
   public static void clear() {
      throw new UnsupportedOperationException("not written yet");
   }

   public static Texture getIcon(short iconId) {
      throw new UnsupportedOperationException("not written yet");
   }
}
