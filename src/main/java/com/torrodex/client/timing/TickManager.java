package com.torrodex.client.timing;

import com.torrodex.client.debug.Debugs;
import com.torrodex.client.options.Options;

/**
 * Keeps the game loop at a fixed tick rate: each frame, tick() works out how many ticks to process
 * and how far the frame is into the next tick (getAlpha), and limits the frame rate.
 */
public class TickManager {
   private final int ticksPerSecond;
   private final long tickLength;

   /**
    * Time of the last frame, in nanoseconds; 0 before the first frame.
    */
   private long lastTime;
   /**
    * Time elapsed and not yet turned into ticks, in nanoseconds.
    */
   private long accumulated;
   private int toProcess;

   private int ticksThisSecond;
   private int framesThisSecond;
   private int currentFps;
   private boolean fullSecondElapsed;

   /**
    * Ticks processed since clearExpectedTicks, and how many ticks the server clock says the client
    * is behind (positive) or ahead (negative).
    */
   private int ticksSinceClear;
   private int tickCorrection;

   public TickManager(final int ticksPerSecond) {
      this.ticksPerSecond = ticksPerSecond;
      this.tickLength = 1000000000L / ticksPerSecond;
   }

   /**
    * Advances the clock for a new frame. While not connected no ticks are counted, so the time
    * spent on the startup screen is not caught up afterwards.
    *
    * @return whether there are ticks to process this frame
    */
   public boolean tick(final boolean connected, final boolean hasFocus) {
      this.limitFrameRate(hasFocus);
      final long now = this.now();
      if (this.lastTime != 0L && connected) {
         this.accumulated += now - this.lastTime;
      }
      this.lastTime = now;

      this.toProcess = (int) (this.accumulated / this.tickLength);
      this.accumulated -= this.toProcess * this.tickLength;
      // Catch up with or hold back for the server clock, one tick a frame.
      if (this.tickCorrection > 0) {
         this.toProcess++;
         this.tickCorrection--;
      } else if (this.tickCorrection < 0 && this.toProcess > 0) {
         this.toProcess--;
         this.tickCorrection++;
      }
      this.ticksSinceClear += this.toProcess;

      this.framesThisSecond++;
      this.ticksThisSecond += this.toProcess;
      this.fullSecondElapsed = this.ticksThisSecond >= this.ticksPerSecond;
      if (this.fullSecondElapsed) {
         this.ticksThisSecond -= this.ticksPerSecond;
         this.currentFps = this.framesThisSecond;
         this.framesThisSecond = 0;
      }
      return this.toProcess > 0;
   }

   /**
    * Waits until the frame limit allows the next frame, if the limiter is on.
    */
   private void limitFrameRate(final boolean hasFocus) {
      if (!Options.fpsLimitEnabled.value() || this.lastTime == 0L) {
         return;
      }
      final int fps = hasFocus ? Options.fpsLimit.value() : Options.fpsLimitBackground.value();
      final long frameEnd = this.lastTime + 1000000000L / fps;
      Debugs.beginDebugTimer(Debugs.SLEEP_TIME);
      for (long left = frameEnd - this.now(); left > 0L; left = frameEnd - this.now()) {
         if (Options.fastYield.value()) {
            Thread.yield();
         } else {
            try {
               Thread.sleep(Math.max(1L, left / 1000000L));
            } catch (InterruptedException e) {
               Thread.currentThread().interrupt();
               break;
            }
         }
      }
      Debugs.endDebugTimer(Debugs.SLEEP_TIME);
   }

   /**
    * The clock in nanoseconds: System.nanoTime with the useNanoTimer option, else the millisecond
    * clock.
    */
   long now() {
      return Options.useNanoTimer.value() ? System.nanoTime() : System.currentTimeMillis() * 1000000L;
   }

   /**
    * @return the fraction of the next tick elapsed, 0 to 1
    */
   public float getAlpha() {
      return (float) this.accumulated / this.tickLength;
   }

   /**
    * @return the ticks to process this frame
    */
   public int getToProcess() {
      return this.toProcess;
   }

   /**
    * @return the frames counted in the last full second
    */
   public int getCurrentFps() {
      return this.currentFps;
   }

   /**
    * @return whether this frame completed another second of ticks
    */
   public boolean hasFullSecondElapsed() {
      return this.fullSecondElapsed;
   }

   /**
    * @param expectedTicks the ticks the server clock counts since clearExpectedTicks
    */
   public void setExpectedTicks(final int expectedTicks) {
      this.tickCorrection = expectedTicks - this.ticksSinceClear;
   }

   public void clearExpectedTicks() {
      this.ticksSinceClear = 0;
      this.tickCorrection = 0;
   }
}
