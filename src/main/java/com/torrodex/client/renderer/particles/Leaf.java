package com.torrodex.client.renderer.particles;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.cell.Cell;
import com.torrodex.client.renderer.light.MasterLightManager;

/**
 * Leaf falling from a tree, textured for the season (season is the season name suffix).
 */
public final class Leaf extends Particle {

   public Leaf(World world, MasterLightManager lightManager, float x, float y, float z, String season) {
      super(world, x, y, z, 0, null);
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void render(Queue queue, float frac, Cell cell) {
      throw new UnsupportedOperationException("not written yet");
   }
}
