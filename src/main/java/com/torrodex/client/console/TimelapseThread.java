package com.torrodex.client.console;

/**
 * Captures a timelapse series while running (console "devtimelapse"): a frame every delay
 * milliseconds, 1 to 100.
 */
public final class TimelapseThread extends FrameCaptureThread {
   private static final TimelapseThread instance = new TimelapseThread();

   private TimelapseThread() {
      super("TimelapseThread");
   }

   public static TimelapseThread getInstance() {
      return instance;
   }
}
