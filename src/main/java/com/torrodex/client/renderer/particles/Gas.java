package com.torrodex.client.renderer.particles;

import com.torrodex.client.game.World;

import java.util.Random;

/**
 * Gas cloud particle with a colour and a drift direction, used by the shard of ice.
 */
public class Gas extends AlphaParticle {

   public Gas(World world, float x, float y, float h, int life, Random random, int blendMode, float r, float g, float b,
         float xDirection, float yDirection, float hDirection, float alpha, float size) {
      super(world, x, y, h, life, random, blendMode);
      throw new UnsupportedOperationException("not written yet");
   }
}
