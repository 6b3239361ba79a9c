package com.torrodex.client.console;

import com.torrodex.client.game.World;

/**
 * Takes a screenshot every delay milliseconds while running (console "timelapse").
 */
public final class ScreenshotsThread {
   private static final ScreenshotsThread instance = new ScreenshotsThread();

   private World world;
   private int delay;
   private volatile boolean running;

   private ScreenshotsThread() {
   }

   public static ScreenshotsThread getInstance() {
      return instance;
   }

   public void setWorld(final World world) {
      this.world = world;
   }

   /**
    * @param delay milliseconds
    */
   public void setDelay(final int delay) {
      this.delay = delay;
   }

   public boolean isRunning() {
      return this.running;
   }

   public void startTimelapse() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void stopTimelapse() {
      throw new UnsupportedOperationException("not written yet");
   }
}
