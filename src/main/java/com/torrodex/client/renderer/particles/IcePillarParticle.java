package com.torrodex.client.renderer.particles;

import com.torrodex.client.game.World;

import java.util.Random;

/**
 * Fragment (ice, stone, bubble) thrown up by ice pillars, ravines and islands, at the given size.
 */
public class IcePillarParticle extends AlphaParticle {

   public IcePillarParticle(World world, float x, float y, float h, int life, Random random, int blendMode, float size) {
      super(world, x, y, h, life, random, blendMode);
      throw new UnsupportedOperationException("not written yet");
   }
}
