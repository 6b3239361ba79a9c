package com.torrodex.client.renderer.particles;

import com.torrodex.client.game.World;

import java.util.Random;

/**
 * Fragment (ice, stone, bubble) thrown up by ice pillars, ravines and islands, at the given size.
 * It flies up, falls back and fades out over its life in seconds.
 */
public class IcePillarParticle extends AlphaParticle {
   private final int lifeTicks;
   private int age;

   public IcePillarParticle(World world, float x, float y, float h, int life, Random random, int blendMode, float size) {
      super(world, x, y, h, life * 24, random, blendMode);
      this.lifeTicks = life * 24;
      getR().reallySetValue(1.0f);
      getG().reallySetValue(1.0f);
      getB().reallySetValue(1.0f);
      getA().reallySetValue(1.0f);
      getSize().reallySetValue(size * (0.5f + random.nextFloat() * 0.5f));
      xa = (random.nextFloat() - 0.5f) * 0.2f;
      ya = (random.nextFloat() - 0.5f) * 0.2f;
      ha = 0.2f + random.nextFloat() * 0.3f;
   }

   @Override
   public boolean gameTick() {
      age++;
      ha -= 0.03f;
      // Fully visible for two thirds of its life, then fading.
      getA().setValue(Math.min(1.0f, 3.0f * (1.0f - (float) age / lifeTicks)));
      setRotation(getRotation() + 5.0f);
      return super.gameTick();
   }
}
