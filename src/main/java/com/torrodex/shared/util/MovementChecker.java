package com.torrodex.shared.util;

/**
 * Rules of player movement shared by client and server.
 */
public class MovementChecker {
   /** Bits of the movement key bitmap. */
   private static final byte KEY_FORWARD = 1;
   private static final byte KEY_BACK = 2;
   private static final byte KEY_LEFT = 4;
   private static final byte KEY_RIGHT = 8;

   /**
    * The movement keys held, as sent with each move: forward 1, back 2, left 4, right 8.
    */
   public static byte buildBitmap(final boolean forward, final boolean back, final boolean left, final boolean right) {
      int bitmap = 0;
      if (forward) {
         bitmap |= KEY_FORWARD;
      }
      if (back) {
         bitmap |= KEY_BACK;
      }
      if (left) {
         bitmap |= KEY_LEFT;
      }
      if (right) {
         bitmap |= KEY_RIGHT;
      }
      return (byte) bitmap;
   }

   /**
    * The same angle in degrees within 0 (inclusive) to 360 (exclusive): -90 gives 270, 720 gives 0.
    */
   public static float normalizeAngle(final float angle) {
      float result = angle % 360.0f;
      if (result < 0.0f) {
         result += 360.0f;
      }
      // A tiny negative remainder can round up to exactly 360.
      return result >= 360.0f ? 0.0f : result;
   }
}
