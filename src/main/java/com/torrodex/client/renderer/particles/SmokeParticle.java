package com.torrodex.client.renderer.particles;

import com.torrodex.client.game.World;

import java.util.Random;

/**
 * Smoke puff that rises and grows while it fades over its life in ticks. Heat drives the rise; in
 * caves the smoke spreads out above the chimney opening height and stops at the maximum height.
 */
public class SmokeParticle extends AlphaParticle {
   private float chimneyOpeningHeight = Float.MAX_VALUE;
   private float maxH = Float.MAX_VALUE;
   private float heat = 0.5f;
   private final int lifeTicks;
   private int age;
   private float startAlpha = -1.0f;

   public SmokeParticle(World world, float x, float y, float h, int life, Random random, int blendMode) {
      super(world, x, y, h, life, random, blendMode);
      this.lifeTicks = life;
      float grey = 0.5f + random.nextFloat() * 0.2f;
      getR().reallySetValue(grey);
      getG().reallySetValue(grey);
      getB().reallySetValue(grey);
      getA().reallySetValue(0.5f);
      getSize().reallySetValue(0.6f);
      setRotation(random.nextFloat() * 360.0f);
      setXFlip(random.nextBoolean());
      xa = (random.nextFloat() - 0.5f) * 0.02f;
      ya = (random.nextFloat() - 0.5f) * 0.02f;
   }

   public void setChimneyOpeningHeight(float chimneyOpeningHeight) {
      this.chimneyOpeningHeight = chimneyOpeningHeight;
   }

   public void setMaxH(float maxH) {
      this.maxH = maxH;
   }

   public void setHeat(float heat) {
      this.heat = heat;
   }

   @Override
   public boolean gameTick() {
      if (startAlpha < 0.0f) {
         // Callers may set their own alpha or size after construction; the fade starts from those.
         startAlpha = getA().getValue();
      }
      age++;
      float h = getHValue(1.0f);
      // The rise settles at heat / 10 per tick.
      ha = ha * 0.9f + heat * 0.01f;
      if (h >= chimneyOpeningHeight) {
         ha *= 0.5f;
         xa += (getRandom().nextFloat() - 0.5f) * 0.02f;
         ya += (getRandom().nextFloat() - 0.5f) * 0.02f;
      }
      if (h + ha > maxH) {
         ha = Math.max(0.0f, maxH - h);
      }
      getSize().setValue(getSize().getValue() + 0.02f);
      getA().setValue(startAlpha * (1.0f - (float) age / lifeTicks));
      setRotation(getRotation() + 0.5f);
      return super.gameTick();
   }
}
