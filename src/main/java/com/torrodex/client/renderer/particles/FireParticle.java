package com.torrodex.client.renderer.particles;

import com.torrodex.client.game.World;

import java.util.Random;

/**
 * Flame particle drawn with the given texture. It burns for its life in seconds (at first the
 * life in ticks given to the constructor; setLife changes it), rising a little and shrinking while
 * its alpha fades out.
 */
public class FireParticle extends AlphaParticle {
   private float life;
   private float age;
   private float startAlpha = -1.0f;
   private float startSize;

   public FireParticle(World world, float x, float y, float h, int life, Random random, int blendMode, String texture) {
      super(world, x, y, h, life, random, blendMode);
      this.life = life / 24.0f;
      setTexture(texture);
      getR().reallySetValue(1.0f);
      getG().reallySetValue(0.6f);
      getB().reallySetValue(0.1f);
      getA().reallySetValue(1.0f);
      getSize().reallySetValue(0.5f);
      setXFlip(random.nextBoolean());
      xa = (random.nextFloat() - 0.5f) * 0.02f;
      ya = (random.nextFloat() - 0.5f) * 0.02f;
      ha = 0.02f;
   }

   public void setLife(float life) {
      this.life = life;
   }

   @Override
   public boolean gameTick() {
      if (startAlpha < 0.0f) {
         // Callers may set their own colour and size after construction; the fade starts from those.
         startAlpha = getA().getValue();
         startSize = getSize().getValue();
      }
      age += 1.0f / 24.0f;
      float left = Math.max(0.0f, 1.0f - age / life);
      getA().setValue(startAlpha * left);
      getSize().setValue(startSize * (0.5f + 0.5f * left));
      super.gameTick();
      return age < life;
   }
}
