package com.torrodex.client.timing;

/**
 * Keeps the game loop at a fixed tick rate: each frame, tick() works out how many ticks to process
 * and how far the frame is into the next tick (getAlpha), and limits the frame rate.
 */
public class TickManager {
   private final int ticksPerSecond;

   public TickManager(final int ticksPerSecond) {
      this.ticksPerSecond = ticksPerSecond;
   }

   /**
    * Advances the clock for a new frame.
    *
    * @return whether the frame should be processed
    */
   public boolean tick(final boolean connected, final boolean hasFocus) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * @return the fraction of the next tick elapsed, 0 to 1
    */
   public float getAlpha() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * @return the ticks to process this frame
    */
   public int getToProcess() {
      throw new UnsupportedOperationException("not written yet");
   }

   public int getCurrentFps() {
      throw new UnsupportedOperationException("not written yet");
   }

   public boolean hasFullSecondElapsed() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void setExpectedTicks(final int expectedTicks) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void clearExpectedTicks() {
      throw new UnsupportedOperationException("not written yet");
   }
}
