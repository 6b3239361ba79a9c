package com.torrodex.client.console;

/**
 * Takes a screenshot every delay milliseconds while running (console "timelapse").
 */
public final class ScreenshotsThread extends FrameCaptureThread {
   private static final ScreenshotsThread instance = new ScreenshotsThread();

   private ScreenshotsThread() {
      super("ScreenshotsThread");
   }

   public static ScreenshotsThread getInstance() {
      return instance;
   }
}
