package com.torrodex.client.renderer.particles;

import com.torrodex.client.game.World;

import java.util.Random;

/**
 * One particle of a fire pillar burst; intensity is the pillar's effect intensity (100 gives full
 * size). The particle flames up for its life in ticks and fades out.
 */
public class FirePillarParticle extends AlphaParticle {
   public int intensity = 100;
   private final int lifeTicks;
   private int age;

   public FirePillarParticle(World world, float x, float y, float h, int life, Random random, int blendMode) {
      super(world, x, y, h, life, random, blendMode);
      this.lifeTicks = life;
      setTexture("img.sprite.fireflame");
      setXFlip(random.nextBoolean());
      setRotation(random.nextFloat() * 360.0f);
      getR().reallySetValue(1.0f);
      getG().reallySetValue(0.5f + random.nextFloat() * 0.3f);
      getB().reallySetValue(0.1f);
      getA().reallySetValue(1.0f);
   }

   /**
    * Places the particle for its index in the burst around the pillar centre: the burst is a
    * column, index 0 rising slowest and the last (of 1000) at the full speed, each also drifting
    * out from the centre.
    */
   public void initialize(float x, float y, float h, int index, float speed) {
      float rise = (index % 1000) / 1000.0f;
      ha = speed * (0.1f + 0.9f * rise);
      xa = (getXValue(1.0f) - x) * 0.05f;
      ya = (getYValue(1.0f) - y) * 0.05f;
      getSize().reallySetValue((0.5f + getRandom().nextFloat()) * intensity / 100.0f);
   }

   @Override
   public boolean gameTick() {
      age++;
      getA().setValue(1.0f - (float) age / lifeTicks);
      getSize().setValue(getSize().getValue() * 1.05f);
      return super.gameTick();
   }
}
