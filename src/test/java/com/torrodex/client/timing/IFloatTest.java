/*
 * Checks that IFloat blends from its previous to its current value by a fraction, and that
 * IRotFloat does the same on a 0 to 360 circle, turning the short way.
 */
package com.torrodex.client.timing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class IFloatTest {
   @Test
   void interpolatesFromThePreviousValue() {
      final IFloat value = new IFloat(2.0f);
      value.setValue(6.0f);
      assertEquals(2.0f, value.getValue(0.0f));
      // From 2 to 6 at 0.75: 2 + 0.75 × 4 = 5.
      assertEquals(5.0f, value.getValue(0.75f));
      assertEquals(6.0f, value.getValue());

      value.add(2.0f);
      // add makes 6 the previous value and 8 the current one, so halfway gives 7.
      assertEquals(7.0f, value.getValue(0.5f));

      value.reallySetValue(-1.0f);
      assertEquals(-1.0f, value.getValue(0.5f));
   }

   @Test
   void anglesWrapAtThreeSixtyAndTurnTheShortWay() {
      final IRotFloat angle = new IRotFloat(-30.0f);
      assertEquals(330.0f, angle.getValue());

      angle.reallySetValue(350.0f);
      angle.setValue(370.0f);
      assertEquals(10.0f, angle.getValue());
      // From 350 to 10 the short way is +20, so halfway is 360, read as 0, and a quarter of the
      // way is 355.
      assertEquals(0.0f, angle.getValue(0.5f), 0.001f);
      assertEquals(355.0f, angle.getValue(0.25f), 0.001f);

      angle.add(-20.0f);
      assertEquals(350.0f, angle.getValue());
      assertEquals(-20.0f, angle.getDelta(), 0.001f);
   }
}
