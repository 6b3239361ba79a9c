/*
 * Loads textures by resource name through ResourceTextureLoader and draws each one over the whole
 * window with a HUD queue, then reads back one pixel to check that the image really arrived on the
 * GPU. It also checks the fallback to the nearest parent name, the grey placeholder for a name
 * with no ancestor texture, support for the largest texture size, and that preparing a file the
 * pack lacks throws.
 */
package com.torrodex.client.resources.textures;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrodex.client.GLWindow;
import com.torrodex.client.WurmClientBase;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.BackBuffer;
import com.torrodex.client.renderer.backend.Pipeline;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.resources.ResourceUrl;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;

class ResourceTextureLoaderTest {
   @BeforeAll
   static void window() throws Exception {
      GLWindow.open();
   }

   /** Draws the texture over the window until its image is read and uploaded. */
   private static int[] draw(Texture texture) throws InterruptedException {
      Pipeline pipeline = new Pipeline(new BackBuffer());
      Queue queue = new Queue(16, false);
      pipeline.addQueue(Queue.QUEUE_HUD, queue);
      pipeline.setViewport(0, 0, GLWindow.WIDTH, GLWindow.HEIGHT);
      // The orthographic projection maps window pixels one to one, and the model matrix scales the
      // unit square up to the whole window.
      queue.getProjectionMatrix().orthoProjection(0.0f, GLWindow.WIDTH, 0.0f, GLWindow.HEIGHT, -1.0f, 1.0f);
      Matrix model = new Matrix();
      model.scaleAndTranslate2D(0.0f, 0.0f, GLWindow.WIDTH, GLWindow.HEIGHT);
      for (int frame = 0; frame < 100 && (frame == 0 || ((ResourceTexture) texture).needReinit() || !((ResourceTexture) texture).isUploaded()); frame++) {
         pipeline.clear(true, true, Color.BLACK, 1.0f);
         queue.clear();
         // A new square is queued every frame because queue.clear() empties the queue before each
         // draw.
         Primitive square = Primitive.createSquare2D();
         square.setTexture(0, texture);
         queue.queue(square, model);
         pipeline.flush();
         Thread.sleep(20);
      }
      return GLWindow.readPixel(32, 24);
   }

   @Test
   void textureByNameIsReadFromTheInternalPackAndDrawn() throws Exception {
      ResourceTexture splash = ResourceTextureLoader.getTexture("img.startup.splash");
      assertTrue(splash.getUrl().getFilePath().endsWith("splash.png"));
      assertArrayEquals(new int[] { 24, 32, 48 }, draw(splash));
      // Width and height are checked only after drawing, once the loop has waited for the image.
      assertEquals(64, splash.getWidth());
      assertEquals(32, splash.getHeight());
   }

   @Test
   void unknownNameFallsBackToItsParentsTexture() throws Exception {
      ResourceTexture plate = ResourceTextureLoader.getNearestTexture("img.colorplate.sky.day.winter");
      // "img.colorplate.sky.day.winter" has no resource, so the loader drops the last segment and
      // uses the resource of "img.colorplate.sky.day".
      assertEquals(WurmClientBase.getResourceManager().getResource("img.colorplate.sky.day"), plate.getUrl());
      // Asking for the parent name directly returns the same instance, so the cache holds one
      // texture per resolved resource.
      assertSame(plate, ResourceTextureLoader.getNearestTexture("img.colorplate.sky.day"));
      assertArrayEquals(new int[] { 120, 170, 230 }, draw(plate));
      // Nothing closer than the root name: the blank placeholder.
      assertArrayEquals(new int[] { 128, 128, 128 }, draw(ResourceTextureLoader.getTexture("img.texture.nosuch.thing")));
   }

   @Test
   void theLargestTextureSizeIsSupported() {
      // initProxyTexture must accept the largest size this GL reports.
      assertTrue(TextureLoader.initProxyTexture(GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE)), "GL_MAX_TEXTURE_SIZE");
   }

   @Test
   void preparingAFileThePackLacksThrows() {
      // derive keeps the splash's location and swaps in a file name the pack does not contain.
      ResourceUrl missing = WurmClientBase.getResourceManager().getResource("img.startup.splash").derive("nosuch_n.png");
      assertThrows(IllegalArgumentException.class, () -> ResourceTextureLoader.prepareTexture(missing, new Object(), true));
   }
}
