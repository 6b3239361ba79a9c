package com.torrodex.client.timing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.options.Options;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TickManagerTest {
   private static final long MS = 1000000L;

   /**
    * A TickManager on a clock the test moves.
    */
   private static final class Clocked extends TickManager {
      long time = 1000 * MS;

      Clocked() {
         super(WurmClientBase.TICKS_PER_SECOND);
      }

      @Override
      long now() {
         return this.time;
      }

      void frame(final long ms) {
         this.time += ms * MS;
         this.tick(true, true);
      }
   }

   @BeforeAll
   static void noFrameLimit() {
      Options.fpsLimitEnabled.set(false);
   }

   @Test
   void elapsedTimeBecomesTicksAtTwentyFourASecond() {
      final Clocked ticker = new Clocked();
      assertFalse(ticker.tick(true, true));
      assertEquals(0, ticker.getToProcess());

      ticker.frame(100);
      assertEquals(2, ticker.getToProcess());
      assertEquals(0.4f, ticker.getAlpha(), 0.001f);
      // The remainder carries over: 0.4 + 0.6 of a tick is the third tick.
      ticker.frame(25);
      assertEquals(1, ticker.getToProcess());
      assertEquals(0.0f, ticker.getAlpha(), 0.001f);

      // Time while not connected (the startup screen) is not caught up.
      ticker.time += 5000 * MS;
      assertFalse(ticker.tick(false, true));
      ticker.frame(10);
      assertEquals(0, ticker.getToProcess());
   }

   @Test
   void aFullSecondOfTicksReportsTheFrameRate() {
      final Clocked ticker = new Clocked();
      ticker.tick(true, true);
      int seconds = 0;
      for (int frame = 0; frame < 48; frame++) {
         ticker.frame(1000 / 48 + 1);
         seconds += ticker.hasFullSecondElapsed() ? 1 : 0;
      }
      // 48 frames of 21 ms make the 24th tick; with the first frame that is 49 frames.
      assertEquals(1, seconds);
      assertEquals(49, ticker.getCurrentFps());
   }

   @Test
   void theServerClockCorrectsOneTickAFrame() {
      final Clocked ticker = new Clocked();
      ticker.tick(true, true);
      ticker.clearExpectedTicks();
      ticker.frame(125);
      assertEquals(3, ticker.getToProcess());

      // The server counts two ticks more than processed: the next two frames catch up.
      ticker.setExpectedTicks(5);
      ticker.frame(0);
      assertEquals(1, ticker.getToProcess());
      ticker.frame(0);
      assertEquals(1, ticker.getToProcess());
      ticker.frame(0);
      assertEquals(0, ticker.getToProcess());

      // One tick fewer than processed: the next tick is held back.
      ticker.setExpectedTicks(4);
      ticker.frame(42);
      assertEquals(0, ticker.getToProcess());
      ticker.frame(42);
      assertEquals(1, ticker.getToProcess());
   }
}
