package com.torrodex.client.console;

import com.torrodex.client.game.World;

/**
 * Captures a timelapse series while running (console "devtimelapse").
 */
public final class TimelapseThread {
   private static final TimelapseThread instance = new TimelapseThread();

   private World world;
   private int delay;
   private volatile boolean running;

   private TimelapseThread() {
   }

   public static TimelapseThread getInstance() {
      return instance;
   }

   public void setWorld(final World world) {
      this.world = world;
   }

   /**
    * @param delay delay, 1 to 100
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
