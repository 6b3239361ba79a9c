package com.torrodex.client.renderer;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Queue;

/**
 * Final screen pass of the deferred path: brings the lit and fogged frame to the screen.
 */
public final class FramePostProcessing {
   private final World world;
   private final DeferredRenderer deferredRenderer;

   public FramePostProcessing(World world, DeferredRenderer deferredRenderer) {
      this.world = world;
      this.deferredRenderer = deferredRenderer;
   }

   /**
    * @return true when the size changed
    */
   public boolean setSize(int width, int height) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void finishPostprocess(Queue queue) {
      throw new UnsupportedOperationException("not written yet");
   }
}
