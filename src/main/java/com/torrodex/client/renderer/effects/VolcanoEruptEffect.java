/*
 * Each tick four lava particles start on the ground at random points of a disc of the given radius
 * round (x, y). On about half of ticks a large smoke particle rises from 2 above the ground at the
 * centre. Heights come only from the near terrain buffer, and a timer that counts 1/24 per tick
 * ends the effect.
 */
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.particles.KeyframeAlphaParticle;
import com.torrodex.client.renderer.particles.ParticleKeyFrame;
import com.torrodex.client.renderer.particles.SmokeParticle;

import java.util.Random;

/**
 * Volcano eruption at (x, y) over the given radius in metres: lava bursts from random spots
 * within the radius and smoke rises over it. Like the other terrain events it lasts 67.5 seconds
 * (1620 ticks).
 */
public class VolcanoEruptEffect extends Effect {
   private final float xPosition;
   private final float yPosition;
   private final float radius;
   private final Random random = new Random();
   private float durationTimer;

   public VolcanoEruptEffect(World world, float x, float y, int radiusMeters) {
      super(world);
      this.xPosition = x;
      this.yPosition = y;
      this.radius = radiusMeters;
   }

   @Override
   public boolean gameTick() {
      for (int i = 0; i < 4; i++) {
         // The distance is uniform in [0, radius), not its square root, so the spots crowd towards
         // the centre; a radius of 0 puts every burst on the centre.
         float distance = random.nextFloat() * radius;
         double angle = random.nextFloat() * Math.PI * 2.0;
         float x = xPosition + (float) Math.sin(angle) * distance;
         float y = yPosition + (float) Math.cos(angle) * distance;
         float h = getWorld().getNearTerrainBuffer().getInterpolatedHeight(x, y);
         KeyframeAlphaParticle lava = new KeyframeAlphaParticle(getWorld(), x, y, h, 1, random, 1);
         lava.setTexture("img.sprite.fireflame");
         lava.setXFlip(random.nextBoolean());
         float xs = (random.nextFloat() - 0.5f) * 0.2f;
         float ys = (random.nextFloat() - 0.5f) * 0.2f;
         // Life is 20 to 39 ticks; the middle key frame uses integer halving, so a life of 25 puts
         // it at 12.
         int life = random.nextInt(20) + 20;
         lava.addKeyFrame(new ParticleKeyFrame(0, 1.0f, 0.5f, 0.0f, 1.0f, 1.5f, xs, ys, 0.5f));
         lava.addKeyFrame(new ParticleKeyFrame(life / 2, 1.0f, 0.3f, 0.0f, 0.8f, 1.2f, xs, ys, 0.0f, 45.0f));
         lava.addKeyFrame(new ParticleKeyFrame(life, 0.6f, 0.1f, 0.0f, 0.0f, 0.8f, xs, ys, -0.5f, 90.0f));
         getWorld().getWorldRenderer().addParticle(lava);
      }
      if (random.nextFloat() < 0.5f) {
         // Smoke offsets span half the radius either side on each axis, a square narrower than the
         // lava's disc; with radius 10 the smoke starts within 5 of the centre.
         SmokeParticle smoke = new SmokeParticle(getWorld(), xPosition + (random.nextFloat() - 0.5f) * radius,
               yPosition + (random.nextFloat() - 0.5f) * radius, getWorld().getNearTerrainBuffer().getInterpolatedHeight(xPosition, yPosition) + 2.0f,
               240, random, 0);
         smoke.setTexture("img.sprite.smoke");
         smoke.setHeat(2.0f);
         smoke.getSize().reallySetValue(4.0f);
         getWorld().getWorldRenderer().addParticle(smoke);
      }
      // The timer grows by a twenty-fourth each tick, and the effect lasts while it stays below
      // 67.5.
      durationTimer += 0.041666668f;
      return durationTimer < 67.5f;
   }
}
