package com.torrodex.math;

/**
 * Float helpers.
 */
public final class WMath {
   private WMath() {
   }

   /**
    * Rounds towards negative infinity: 2.5 gives 2, -0.5 gives -1.
    */
   public static int floor(final float value) {
      return (int) Math.floor(value);
   }
}
