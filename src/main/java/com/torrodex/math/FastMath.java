package com.torrodex.math;

/**
 * Small integer helpers.
 */
public final class FastMath {
   private FastMath() {
   }

   /**
    * True for 1, 2, 4, 8...; false for zero and negative numbers.
    */
   public static boolean isPowerOfTwo(final int number) {
      return number > 0 && (number & (number - 1)) == 0;
   }
}
