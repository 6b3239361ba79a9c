package com.torrodex.client.renderer.particles;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.cell.Cell;
import com.torrodex.client.renderer.light.MasterLightManager;

/**
 * Fish swimming below the water surface.
 */
public final class Fish extends Particle {

   public Fish(World world, MasterLightManager lightManager, float x, float y, float h) {
      super(world, x, y, h, 0, null);
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void render(Queue queue, float frac, Cell cell) {
      throw new UnsupportedOperationException("not written yet");
   }
}
