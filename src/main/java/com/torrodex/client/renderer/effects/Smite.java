/*
 * Each of 24 ticks drops four corona sparks from 8 above the target, scattered within 0.2 of it on
 * x and y. On tick 12 alone, twelve flare particles burst outward in a full circle, half a unit
 * above the target. The target's position is read again every tick, so the shaft and flare follow
 * a moving target.
 */
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.particles.KeyframeAlphaParticle;
import com.torrodex.client.renderer.particles.ParticleKeyFrame;

import java.util.Random;

/**
 * Smite spell visual on the target renderable: for one second a shaft of white-gold light falls
 * onto the target, which then flares up.
 */
public class Smite extends Effect {
   private static final int DURATION = 24;

   private final CellRenderable target;
   private final Random random = new Random();
   private int time;

   public Smite(World world, CellRenderable target) {
      super(world);
      this.target = target;
   }

   @Override
   public boolean gameTick() {
      if (time >= DURATION) {
         return false;
      }
      float x = target.getXPos();
      float y = target.getYPos();
      float h = target.getHPos();
      // The shaft: sparks falling from 8 above the target, reaching it in 12 ticks.
      for (int i = 0; i < 4; i++) {
         KeyframeAlphaParticle spark = new KeyframeAlphaParticle(getWorld(), x + (random.nextFloat() - 0.5f) * 0.4f,
               y + (random.nextFloat() - 0.5f) * 0.4f, h + 8.0f, 1, random, 1);
         spark.setTexture("img.sprite.corona");
         spark.addKeyFrame(new ParticleKeyFrame(0, 1.0f, 0.9f, 0.6f, 1.0f, 0.5f, 0.0f, 0.0f, -0.66f));
         spark.addKeyFrame(new ParticleKeyFrame(12, 1.0f, 0.8f, 0.4f, 0.2f, 0.3f, 0.0f, 0.0f, -0.66f));
         getWorld().getWorldRenderer().addParticle(spark);
      }
      // DURATION / 2 is the integer 12, so the flare fires once, midway, while the shaft keeps
      // falling for the remaining ticks.
      if (time == DURATION / 2) {
         // The flare where the shaft strikes.
         for (int i = 0; i < 12; i++) {
            // The angle steps by 30 degrees, and twelve steps close the circle.
            double angle = i * Math.PI / 6.0;
            KeyframeAlphaParticle flare = new KeyframeAlphaParticle(getWorld(), x, y, h + 0.5f, 1, random, 1);
            flare.setTexture("img.sprite.corona");
            // The direction is scaled to 0.1 per axis. For i = 3 the angle is pi/2, which gives xs
            // 0.1 and ys about 0 and pushes that flare along x.
            float xs = (float) Math.sin(angle) * 0.1f;
            float ys = (float) Math.cos(angle) * 0.1f;
            flare.addKeyFrame(new ParticleKeyFrame(0, 1.0f, 1.0f, 0.8f, 1.0f, 1.0f, xs, ys, 0.02f));
            flare.addKeyFrame(new ParticleKeyFrame(12, 1.0f, 0.7f, 0.2f, 0.0f, 0.4f, xs, ys, 0.02f));
            getWorld().getWorldRenderer().addParticle(flare);
         }
      }
      time++;
      return true;
   }
}
