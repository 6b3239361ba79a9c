package com.torrodex.client.renderer;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;

/**
 * Final screen pass of the deferred path: brings the lit and fogged frame (the deferred
 * renderer's post-light target) to the screen.
 */
public final class FramePostProcessing {
   private final World world;
   private final DeferredRenderer deferredRenderer;
   private final Matrix model = new Matrix();
   private int width;
   private int height;

   public FramePostProcessing(World world, DeferredRenderer deferredRenderer) {
      this.world = world;
      this.deferredRenderer = deferredRenderer;
   }

   /**
    * @return true when the size changed
    */
   public boolean setSize(int width, int height) {
      if (width == this.width && height == this.height) {
         return false;
      }
      this.width = width;
      this.height = height;
      return true;
   }

   /**
    * Queues the post-light target over the whole screen (the queue projects 0..1).
    */
   public void finishPostprocess(Queue queue) {
      Primitive p = queue.reservePrimitive();
      p.setDefaultState();
      p.type = Primitive.Type.TRIANGLESTRIP;
      p.num = 2;
      p.vertex = Primitive.staticVertexSquare2D;
      p.texture[0] = deferredRenderer.getPostLightTarget().getTexture();
      p.depthtest = Primitive.TestFunc.ALWAYS;
      p.depthwrite = false;
      p.nolight = true;
      p.nofog = true;
      p.setColor(1.0f, 1.0f, 1.0f, 1.0f);
      model.scaleAndTranslate2D(0.0f, 0.0f, 1.0f, 1.0f);
      queue.queue(p, model);
   }
}
