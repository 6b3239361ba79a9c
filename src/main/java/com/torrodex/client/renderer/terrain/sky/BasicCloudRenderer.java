package com.torrodex.client.renderer.terrain.sky;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Queue;

/**
 * The default cloud renderer.
 */
public final class BasicCloudRenderer implements CloudRenderer {
   private final World world;

   public BasicCloudRenderer(World world) {
      this.world = world;
   }

   @Override
   public void tick() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void render(Queue queue) {
      throw new UnsupportedOperationException("not written yet");
   }
}
