package com.torrodex.client.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrodex.client.game.World;

import org.junit.jupiter.api.Test;

class ScreenshotsThreadTest {
   /**
    * Takes three frames the way runGameLoop does (reads the request, then clears it), then stops
    * the capture and takes a frame asked for just before the stop.
    *
    * @return the series, checked to be the same for each frame
    */
   private static long takeThreeFrames(final World world, final Runnable stop) {
      long series = -1L;
      for (long id = 0; id < 3; id++) {
         while (!world.isScreenShotRequired()) {
            Thread.yield();
         }
         assertEquals(id, world.getScreenshotID());
         assertTrue(series == -1L || series == world.getScreenshotSeries());
         series = world.getScreenshotSeries();
         world.setScreenShotRequired(false, -1L, -1L);
      }
      stop.run();
      world.setScreenShotRequired(false, -1L, -1L);
      assertTrue(series > 0L);
      return series;
   }

   @Test
   void timelapseFramesAreNumberedFromZeroInANewSeriesEachRun() {
      final World world = new World(null);
      final ScreenshotsThread screenshots = ScreenshotsThread.getInstance();
      screenshots.setWorld(world);
      screenshots.setDelay(1);
      screenshots.startTimelapse();
      assertTrue(screenshots.isRunning());
      final long first = takeThreeFrames(world, screenshots::stopTimelapse);
      assertFalse(screenshots.isRunning());

      screenshots.startTimelapse();
      assertTrue(takeThreeFrames(world, screenshots::stopTimelapse) > first);

      final TimelapseThread timelapse = TimelapseThread.getInstance();
      timelapse.setWorld(world);
      timelapse.setDelay(1);
      timelapse.startTimelapse();
      takeThreeFrames(world, timelapse::stopTimelapse);
      assertFalse(timelapse.isRunning());
   }
}
