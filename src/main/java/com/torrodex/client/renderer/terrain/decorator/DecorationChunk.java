package com.torrodex.client.renderer.terrain.decorator;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Queue;

/**
 * Batch of decoration sprites of one chunk of tiles.
 */
public final class DecorationChunk {
   private final World world;

   public DecorationChunk(World world) {
      this.world = world;
   }

   /**
    * @return whether sprites are animated by shaders
    */
   public static boolean useShaders() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Moves the chunk to tile offset (x, y) and rebuilds its sprites.
    */
   public void setOffsetAndUpdateSprites(int x, int y, boolean force) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void render(Queue queue) {
      throw new UnsupportedOperationException("not written yet");
   }
}
