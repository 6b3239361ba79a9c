package com.torrodex.client.renderer.particles;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.cell.Cell;

/**
 * Glowing firefly hovering just above the ground at night.
 */
public final class Firefly extends Particle {

   public Firefly(World world, float x, float y, float z) {
      super(world, x, y, z, 0, null);
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void render(Queue queue, float frac, Cell cell) {
      throw new UnsupportedOperationException("not written yet");
   }
}
