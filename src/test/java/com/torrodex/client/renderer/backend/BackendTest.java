/*
 * Drives the rendering backend end to end on a real GL window. A Pipeline targets either the back
 * buffer or an Offscreen framebuffer, clears it and flushes the queues added to it, and each test
 * reads single pixels back. orthoQueue gives a queue an orthographic projection over the window's
 * pixel size so model matrices can be written in window pixels. The first test also checks the
 * Backend's per-frame counters and that beginFrame resets them. The last renders into a texture,
 * draws that texture on screen and expects no GL error left over.
 */
package com.torrodex.client.renderer.backend;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrodex.client.GLWindow;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Matrix;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;

class BackendTest {
   @BeforeAll
   static void window() throws Exception {
      GLWindow.open();
   }

   private static Queue orthoQueue(Pipeline pipeline) {
      // The queue is registered under QUEUE_FIRST, then given left 0, right WIDTH, bottom 0 and
      // top HEIGHT, so model coordinates map one to one onto window pixels with y growing upwards.
      Queue queue = new Queue(16, false);
      pipeline.addQueue(Queue.QUEUE_FIRST, queue);
      queue.getProjectionMatrix().orthoProjection(0.0f, GLWindow.WIDTH, 0.0f, GLWindow.HEIGHT, -1.0f, 1.0f);
      return queue;
   }

   @Test
   void frameRendersThroughPipelineAndQueueToTheBackBuffer() {
      // Backend calls are expected on the thread that owns the GL context, which the test asserts
      // it is running on.
      assertTrue(Backend.isGLThread());
      Pipeline pipeline = new Pipeline(new BackBuffer());
      pipeline.setViewport(0, 0, GLWindow.WIDTH, GLWindow.HEIGHT);
      pipeline.clear(true, true, new Color(0.0f, 0.0f, 1.0f, 1.0f), 1.0f);
      Queue queue = orthoQueue(pipeline);
      Matrix model = new Matrix();
      // The left half in red; the right half keeps the blue clear colour.
      model.scaleAndTranslate2D(0.0f, 0.0f, GLWindow.WIDTH / 2, GLWindow.HEIGHT);
      queue.queue(Primitive.createColoredSquare2D(new Color(1.0f, 0.0f, 0.0f, 1.0f)), model);

      // Wrapping the flush in beginFrame and endFrame makes the counters read below belong to this
      // frame alone.
      Backend.beginFrame();
      assertTrue(pipeline.flush());
      Backend.endFrame();

      assertArrayEquals(new int[] { 255, 0, 0 }, GLWindow.readPixel(8, 24));
      assertArrayEquals(new int[] { 0, 0, 255 }, GLWindow.readPixel(56, 24));
      // One queued square counts as one primitive and two triangles in the QUEUE_FIRST slot.
      assertEquals(1, Backend.primitiveCount);
      assertEquals(2, Backend.triangleCountQueue[Queue.QUEUE_FIRST]);
      // Starting a new frame sets the counters back to zero.
      Backend.beginFrame();
      assertEquals(0, Backend.primitiveCount);
      assertEquals(0, Backend.triangleCount);
   }

   @Test
   void clipRectangleStopsDrawingAtItsRightAndTopEdges() {
      Pipeline pipeline = new Pipeline(new BackBuffer());
      pipeline.setViewport(0, 0, GLWindow.WIDTH, GLWindow.HEIGHT);
      pipeline.clear(true, true, new Color(0.0f, 0.0f, 1.0f, 1.0f), 1.0f);
      Queue queue = orthoQueue(pipeline);
      ScissorControl scissor = new ScissorControl();
      // reset sizes the clip stack to the window before the clip rectangle is pushed onto it.
      scissor.reset(GLWindow.WIDTH, GLWindow.HEIGHT);
      scissor.pushClip(0, 10, 32, 38);
      Primitive square = Primitive.createColoredSquare2D(new Color(1.0f, 0.0f, 0.0f, 1.0f));
      // The square covers the whole window, so red anywhere outside the clip would mean the
      // scissor was not applied.
      square.clipRect = scissor.getCurrent();
      Matrix model = new Matrix();
      model.scaleAndTranslate2D(0.0f, 0.0f, GLWindow.WIDTH, GLWindow.HEIGHT);
      queue.queue(square, model);
      assertTrue(pipeline.flush());

      // The clip's top right pixel is GUI (31, 10); GL rows count from the bottom: (31, 37).
      assertArrayEquals(new int[] { 255, 0, 0 }, GLWindow.readPixel(31, 37));
      // One pixel past the clip's right edge and one past its top edge must keep the blue clear
      // colour.
      assertArrayEquals(new int[] { 0, 0, 255 }, GLWindow.readPixel(32, 20), "right of the clip");
      assertArrayEquals(new int[] { 0, 0, 255 }, GLWindow.readPixel(10, 38), "above the clip");
   }

   @Test
   void offscreenFboRendersIntoItsTextureWhichAFrameThenDraws() {
      Offscreen offscreen = new Offscreen();
      // A 16 by 16 offscreen target.
      offscreen.init(16, 16, true, false, false, false, false);
      Pipeline toTexture = new Pipeline(offscreen);
      toTexture.setViewport(0, 0, 16, 16);
      toTexture.clear(true, true, new Color(0.0f, 1.0f, 0.0f, 1.0f), 1.0f);
      // This pipeline only clears, with no queue added, so its texture ends up solid green.
      assertTrue(toTexture.flush());

      Pipeline screen = new Pipeline(new BackBuffer());
      screen.setViewport(0, 0, GLWindow.WIDTH, GLWindow.HEIGHT);
      screen.clear(true, true, Color.BLACK, 1.0f);
      Queue queue = orthoQueue(screen);
      Primitive square = Primitive.createSquare2D();
      // The offscreen texture goes on unit 0 of an untextured square, so the screen shows what the
      // first pipeline left in it.
      square.setTexture(0, offscreen.getTexture());
      Matrix model = new Matrix();
      model.scaleAndTranslate2D(0.0f, 0.0f, GLWindow.WIDTH, GLWindow.HEIGHT);
      queue.queue(square, model);
      assertTrue(screen.flush());

      assertArrayEquals(new int[] { 0, 255, 0 }, GLWindow.readPixel(32, 24));
      offscreen.delete();
      // Checking glGetError after the delete catches any GL error raised during the whole
      // sequence, including the delete itself.
      assertEquals(GL11.GL_NO_ERROR, GL11.glGetError());
   }
}
