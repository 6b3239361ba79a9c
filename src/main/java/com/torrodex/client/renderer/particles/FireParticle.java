package com.torrodex.client.renderer.particles;

import com.torrodex.client.game.World;

import java.util.Random;

/**
 * Flame particle drawn with the given texture; setLife shortens or lengthens how long it burns.
 */
public class FireParticle extends AlphaParticle {
   private float life;

   public FireParticle(World world, float x, float y, float h, int life, Random random, int blendMode, String texture) {
      super(world, x, y, h, life, random, blendMode);
      throw new UnsupportedOperationException("not written yet");
   }

   public void setLife(float life) {
      this.life = life;
   }
}
