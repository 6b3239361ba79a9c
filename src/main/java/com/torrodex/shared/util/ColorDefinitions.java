package com.torrodex.shared.util;

/**
 * Text colours (r, g, b from 0 to 1) by colour code. Codes 0-15 follow the IRC colour numbers
 * (0 white, 2 blue, 3 green, 4 red, 7 orange, 8 yellow, 10 cyan...); 100 is system text and 101
 * error text. Any other code gives white.
 */
public final class ColorDefinitions {
   public static final float[] COLOR_GREEN = {0.0f, 0.8f, 0.0f};
   public static final float[] COLOR_ORANGE = {1.0f, 0.5f, 0.0f};
   public static final float[] COLOR_CYAN = {0.0f, 0.8f, 0.8f};
   public static final float[] COLOR_YELLOW = {1.0f, 1.0f, 0.0f};
   public static final float[] COLOR_ERROR = {1.0f, 0.3f, 0.3f};
   private static final float[] COLOR_SYSTEM = {0.6f, 0.6f, 1.0f};

   private static final float[][] CODES = {
      {1.0f, 1.0f, 1.0f}, {0.0f, 0.0f, 0.0f}, {0.0f, 0.0f, 0.5f}, COLOR_GREEN,
      {1.0f, 0.0f, 0.0f}, {0.5f, 0.0f, 0.0f}, {0.6f, 0.0f, 0.6f}, COLOR_ORANGE,
      COLOR_YELLOW, {0.0f, 1.0f, 0.0f}, COLOR_CYAN, {0.0f, 1.0f, 1.0f},
      {0.0f, 0.0f, 1.0f}, {1.0f, 0.0f, 1.0f}, {0.5f, 0.5f, 0.5f}, {0.8f, 0.8f, 0.8f}
   };

   private ColorDefinitions() {
   }

   /**
    * The colour of a code. The array is shared: do not change it.
    */
   public static float[] getColor(final byte code) {
      if (code >= 0 && code < CODES.length) {
         return CODES[code];
      }
      if (code == 100) {
         return COLOR_SYSTEM;
      }
      if (code == 101) {
         return COLOR_ERROR;
      }
      return CODES[0];
   }
}
