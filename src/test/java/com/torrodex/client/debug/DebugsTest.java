/*
 * Checks Debugs counters over cycles: each cycle sets PRIMITIVE_COUNT and MEMORY_USED between
 * startCycle and endCycle(ticks), and the shown last, average and maximum values change only once
 * eight ticks have passed since the last update. Also checks that an accumulator bound while
 * debugs are off still starts a thread once they are on.
 */
package com.torrodex.client.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.torrodex.client.options.Options;

import org.junit.jupiter.api.Test;

class DebugsTest {
   private static void cycle(final long primitives, final long memory, final int ticks) {
      Debugs.startCycle();
      Debugs.setDebugValue(Debugs.PRIMITIVE_COUNT, primitives);
      Debugs.setDebugValue(Debugs.MEMORY_USED, memory);
      Debugs.endCycle(ticks);
   }

   @Test
   void countersShowLastAverageAndMaximumOnceEightTicksPassed() {
      Options.debugsEnabledThisFrame = true;
      cycle(40, 1048576L, 8);
      cycle(100, 3 * 1048576L, 4);
      // Not shown yet: only 4 ticks since the last update.
      assertEquals("40", Debugs.PRIMITIVE_COUNT.getCurrent());
      // This cycle brings the ticks to 8, so it shows last 20, average (100 + 20) / 2 = 60 and
      // maximum 100. Memory in 1048576-byte units averages (3 + 1) / 2 = 2.0.
      cycle(20, 1048576L, 4);

      assertEquals("20", Debugs.PRIMITIVE_COUNT.getCurrent());
      assertEquals("60", Debugs.PRIMITIVE_COUNT.getAverage());
      assertEquals("100", Debugs.PRIMITIVE_COUNT.getMaximum());
      // The expected value goes through String.format in the default locale, so its decimal
      // separator matches Debugs' output.
      assertEquals(String.format("%.1f", 2.0), Debugs.MEMORY_USED.getAverage());
   }

   @Test
   void anAccumulatorBoundAtStartWithDebugsOffTimesOnceTheyAreTurnedOn() {
      Options.debugsEnabledThisFrame = false;
      Debugs.bindAccumulator(Debugs.ACC_TICK_WORLD, Debugs.WORLD_TICK);
      Options.debugsEnabledThisFrame = true;
      assertNotNull(Debugs.startAccumulatorThread(Debugs.ACC_TICK_WORLD), "bound");
   }
}
