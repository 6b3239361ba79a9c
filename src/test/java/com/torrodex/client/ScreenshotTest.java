/*
 * Checks the console's screenshot command from end to end. The test opens the shared GL window,
 * then uses reflection to give the client a player profile rooted in a temporary folder. It draws
 * a known two-colour frame through the render pipeline, runs the command followed by the calls the
 * game loop makes after a frame, and reads back the written PNG. Profile setup must come before
 * the command, because the file is looked for under that folder's screenshots subfolder, and the
 * format option is restored whatever happens.
 */
package com.torrodex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.BackBuffer;
import com.torrodex.client.renderer.backend.Pipeline;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.settings.Profile;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The console's `screenshot` through the client as launch builds it. */
class ScreenshotTest {
   @TempDir
   Path dir;

   @Test
   void screenshotWritesTheRenderedFrameUprightUnderThePlayersScreenshotsFolder() throws Exception {
      // Opening returns at once if a display already exists, so every test can call it.
      GLWindow.open();
      Field instance = Profile.class.getDeclaredField("instance");
      instance.setAccessible(true);
      // The constructor takes the enclosing Profile as its first argument, which is why the
      // singleton is read from the instance field above and passed in.
      Constructor<Profile.PlayerProfile> profile = Profile.PlayerProfile.class.getDeclaredConstructor(Profile.class, File.class, File.class,
            File.class, String.class, String.class, String.class);
      profile.setAccessible(true);
      Field profileManager = WurmClientBase.class.getDeclaredField("profileManager");
      profileManager.setAccessible(true);
      // The temporary folder serves as both root folders, and "screenshots" names the subfolder
      // that is listed at the end.
      profileManager.set(null, profile.newInstance(instance.get(null), dir.toFile(), dir.toFile(), dir.resolve("console.log").toFile(), "logs",
            "screenshots", "dumps"));
      WurmClientBase client = new WurmClientBase();
      Field worldField = WurmClientBase.class.getDeclaredField("world");
      worldField.setAccessible(true);
      // The world is read by reflection because the test needs its screenshot request flags.
      World world = (World) worldField.get(client);

      // A frame: blue, with the upper half red (this projection's y runs down the screen).
      Pipeline pipeline = new Pipeline(new BackBuffer());
      pipeline.setViewport(0, 0, GLWindow.WIDTH, GLWindow.HEIGHT);
      pipeline.clear(true, true, new Color(0.0f, 0.0f, 1.0f, 1.0f), 1.0f);
      Queue queue = new Queue(4, false);
      pipeline.addQueue(Queue.QUEUE_FIRST, queue);
      queue.getProjectionMatrix().orthoProjection(0.0f, GLWindow.WIDTH, 0.0f, GLWindow.HEIGHT, -1.0f, 1.0f);
      Matrix model = new Matrix();
      // The quad spans x 0 to 64 and y 0 to 24; because y runs down here, that is the upper half.
      model.scaleAndTranslate2D(0.0f, 0.0f, GLWindow.WIDTH, GLWindow.HEIGHT / 2);
      queue.queue(Primitive.createColoredSquare2D(new Color(1.0f, 0.0f, 0.0f, 1.0f)), model);
      assertTrue(pipeline.flush());
      // Pixel rows are counted from the bottom, so row 4 lies in the lower, blue half; blue 255
      // shows the frame was drawn.
      assertEquals(255, GLWindow.readPixel(32, 4)[2]);

      int format = Options.screenshotFileFormat.value();
      // Format 0 is set so the file ends in .png, as checked below.
      Options.screenshotFileFormat.set(0);
      try {
         client.getConsole().handleInput("screenshot", true);
         // What runGameLoop does after rendering a frame.
         assertTrue(world.isScreenShotRequired());
         client.screenshot(world.getScreenshotSeries() > 0, world.getScreenshotSeries(), world.getScreenshotID());
         // The flag is reset as the loop does, which the last assertion checks.
         world.setScreenShotRequired(false, -1L, -1L);
      } finally {
         Options.screenshotFileFormat.set(format);
      }

      File[] files = dir.resolve("screenshots").toFile().listFiles();
      assertEquals(1, files.length);
      assertTrue(files[0].getName().endsWith(".png"));
      BufferedImage image = ImageIO.read(files[0]);
      assertEquals(GLWindow.WIDTH, image.getWidth());
      assertEquals(GLWindow.HEIGHT, image.getHeight());
      // Image rows run top down, so row 4 is red and row 44 is blue; this is the reverse of the GL
      // read and proves the image is upright.
      assertEquals(0xFF0000, image.getRGB(32, 4) & 0xFFFFFF);
      assertEquals(0x0000FF, image.getRGB(32, GLWindow.HEIGHT - 4) & 0xFFFFFF);
      assertFalse(world.isScreenShotRequired());
   }
}
