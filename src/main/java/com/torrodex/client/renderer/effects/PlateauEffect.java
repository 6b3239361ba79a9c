/*
 * Spawns rotating spokes of stone particles that build up in tiers around a centre point for a
 * fixed time. A level counter grows by about one per second, up to ten. Every tick, for each of
 * eight spokes 45 degrees apart and each tier below the current level, one particle is placed on a
 * ring of growing radius and height and pushed toward the next spoke's point. The effect ends
 * after 67.5 seconds.
 */
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.particles.KeyframeAlphaParticle;
import com.torrodex.client.renderer.particles.ParticleKeyFrame;

import java.util.Random;

import javax.vecmath.Vector2f;

public class PlateauEffect extends Effect {
   private final float xPosition;
   private final float yPosition;
   private final float hPosition;
   private final float radius;
   private final Random random;
   private float levelTimer;
   private float durationTimer;
   private float rotation;
   private float levels;

   public PlateauEffect(World world, float x, float y, float h, float radius) {
      super(world);
      this.xPosition = x;
      this.yPosition = y;
      this.hPosition = h;
      this.radius = radius;
      this.random = new Random();
      this.levelTimer = 0.0F;
      this.durationTimer = 0.0F;
      this.rotation = 0.0F;
      this.levels = 0.0F;
   }

   @Override
   public boolean gameTick() {
      // Adds 0.1 per tick, which is added in radians to the converted spoke angle; the value wraps
      // to zero at 360.
      this.rotation += 0.1F;
      if (this.rotation >= 360.0F) {
         this.rotation = 0.0F;
      }

      // Gains one level per 24 ticks of 1/24; levels rises by exactly 1 each time, so it stops at
      // 10.
      if (this.levels != 10.0F) {
         this.levelTimer += 0.041666668F;
         if (this.levelTimer >= 1.0F) {
            ++this.levels;
            this.levelTimer = 0.0F;
         }
      }

      for(int j = 0; j < 8; ++j) {
         // i starts at 1 and stays below levels, so nothing spawns until levels reaches 2. At 10
         // levels, tiers 1 to 9 give 8 × 9 = 72 particles per tick.
         for(int i = 1; (float)i < this.levels; ++i) {
            float degree = 45.0F;
            // Tier i sits 5i outside radius and 10(i − 1) up; e.g. radius 20 and tier 3 give 35
            // out and 20 up.
            float particleRadius = this.radius + (float)(5 * i);
            float particleX = (float)Math.cos(Math.toRadians((double)(45.0F * (float)j)) + (double)this.rotation) * particleRadius;
            float particleY = (float)Math.sin(Math.toRadians((double)(45.0F * (float)j)) + (double)this.rotation) * particleRadius;
            float particleH = (float)(10 * (i - 1));
            // The direction is the next spoke's position on the same ring; addParticles normalizes
            // it into the particle's initial drift.
            float directionX = (float)Math.cos(Math.toRadians((double)(45.0F * (float)(j + 1))) + (double)this.rotation) * particleRadius;
            float directionY = (float)Math.sin(Math.toRadians((double)(45.0F * (float)(j + 1))) + (double)this.rotation) * particleRadius;
            this.addParticles(particleX, particleY, particleH, directionX, directionY);
         }
      }

      this.durationTimer += 0.041666668F;
      // 67.5 seconds at 24 ticks per second is 1620 ticks.
      return this.durationTimer >= 67.5F ? false : true;
   }

   private void addParticles(float x, float y, float h, float directionX, float directionY) {
      Vector2f direction = new Vector2f(directionX, directionY);
      direction.normalize();
      KeyframeAlphaParticle particle = new KeyframeAlphaParticle(this.getWorld(), this.xPosition + x, this.yPosition + y, this.hPosition + h, 1, this.random, 0);
      particle.setTexture("img.sprite.stone" + this.random.nextInt(3));
      float size = 12.0F;
      // A grey shade between 0.5 and 1, the same in all three channels.
      float randomColour = Math.max(0.5F, this.random.nextFloat());
      float r = randomColour;
      float g = randomColour;
      float b = randomColour;
      // Life is 40 to 44 ticks. The spin, up to ±89 scaled by size 12, is reached at the end with
      // half of it at mid-life, while the particle grows from 3.6 to 7.2.
      int life = this.random.nextInt(5) + 40;
      float rot = 0.0F;
      if (this.random.nextFloat() > 0.5F) {
         rot = (float)this.random.nextInt(90);
      } else {
         rot = -((float)this.random.nextInt(90));
      }

      particle.addKeyFrame(new ParticleKeyFrame(0, r, g, b, 1.0F, 0.3F * size, direction.x, direction.y, 0.04F * size, 0.0F));
      particle.addKeyFrame(new ParticleKeyFrame(life / 2, r, g, b, 1.0F, 0.3F * size, 0.0F, 0.0F, 0.04F * size, rot / 2.0F * size));
      particle.addKeyFrame(new ParticleKeyFrame(life, r, g, b, 1.0F, 0.6F * size, 0.0F, 0.0F, 0.04F * size, rot * size));
      this.getWorld().getWorldRenderer().addParticle(particle);
   }
}
