package com.torrodex.client.renderer.particles;

import com.torrodex.client.game.World;

import java.util.Random;

/**
 * Gas cloud particle with a colour and a drift direction, used by the shard of ice. It drifts,
 * swells and fades over its life in seconds from the given alpha.
 */
public class Gas extends AlphaParticle {
   private final int lifeTicks;
   private final float startAlpha;
   private int age;

   public Gas(World world, float x, float y, float h, int life, Random random, int blendMode, float r, float g, float b,
         float xDirection, float yDirection, float hDirection, float alpha, float size) {
      super(world, x, y, h, life * 24, random, blendMode);
      this.lifeTicks = life * 24;
      this.startAlpha = alpha;
      setTexture("img.sprite.poisongas");
      setXFlip(random.nextBoolean());
      setRotation(random.nextFloat() * 360.0f);
      getR().reallySetValue(r);
      getG().reallySetValue(g);
      getB().reallySetValue(b);
      getA().reallySetValue(alpha);
      getSize().reallySetValue(size);
      xa = xDirection * 0.05f;
      ya = yDirection * 0.05f;
      ha = hDirection * 0.05f;
   }

   @Override
   public boolean gameTick() {
      age++;
      getA().setValue(startAlpha * (1.0f - (float) age / lifeTicks));
      getSize().setValue(getSize().getValue() + 0.03f);
      return super.gameTick();
   }
}
