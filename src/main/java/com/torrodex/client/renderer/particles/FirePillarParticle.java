package com.torrodex.client.renderer.particles;

import com.torrodex.client.game.World;

import java.util.Random;

/**
 * One particle of a fire pillar burst; intensity is the pillar's effect intensity.
 */
public class FirePillarParticle extends AlphaParticle {
   public int intensity;

   public FirePillarParticle(World world, float x, float y, float h, int life, Random random, int blendMode) {
      super(world, x, y, h, life, random, blendMode);
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Places the particle for its index in the burst around the pillar centre.
    */
   public void initialize(float x, float y, float h, int index, float speed) {
      throw new UnsupportedOperationException("not written yet");
   }
}
