/*
 * Checks MovementChecker's four-key bitmap and its normalisation of angles into 0 up to 360.
 */
package com.torrodex.shared.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MovementCheckerTest {

   @Test
   void eachMovementKeyHasItsOwnBit() {
      assertEquals(0, MovementChecker.buildBitmap(false, false, false, false));
      // The first argument sets bit 1, the second bit 2, the third bit 4 and the fourth bit 8.
      assertEquals(1 | 8, MovementChecker.buildBitmap(true, false, false, true));
      assertEquals(2 | 4, MovementChecker.buildBitmap(false, true, true, false));
   }

   @Test
   void anglesAreBroughtIntoZeroTo360() {
      assertEquals(270.0f, MovementChecker.normalizeAngle(-90.0f));
      assertEquals(0.0f, MovementChecker.normalizeAngle(720.0f));
      assertEquals(10.0f, MovementChecker.normalizeAngle(370.0f));
      // In float, 360 − 0.000001 rounds to 360, yet the result is 0, so the range stays below 360
      // even here.
      assertEquals(0.0f, MovementChecker.normalizeAngle(-1.0e-6f));
   }
}
