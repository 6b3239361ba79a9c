/*
 * Leaves a one-off puff of five smoke particles around a landing point. gameTick spawns them and
 * returns false, so the effect lasts a single tick.
 */
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.particles.SmokeParticle;

import java.util.Random;

public class ProjectileLandEffect extends Effect {
   private final World world;
   private final float x;
   private final float y;
   private final float z;
   private final Random random;

   public ProjectileLandEffect(World world, float x, float y, float z) {
      super(world);
      this.world = world;
      this.x = x;
      this.y = y;
      this.z = z;
      this.random = new Random();
   }

   @Override
   public boolean gameTick() {
      this.addSmoke();
      return false;
   }

   private void addSmoke() {
      for(int i = 0; i < 5; ++i) {
         float xDirection = this.random.nextFloat() - 0.5F;
         float yDirection = this.random.nextFloat() - 0.5F;
         float hDirection = this.random.nextFloat() - 0.5F;
         // The x and y offsets are divided by the 3D length of the random direction, so the
         // horizontal offset stays within 1 unit; the height uses the raw value halved, within
         // ±0.25.
         float len = (float)Math.sqrt((double)(xDirection * xDirection + yDirection * yDirection + hDirection * hDirection));
         float xPosition = this.x + xDirection / len;
         float yPosition = this.y + yDirection / len;
         float hPosition = this.z + hDirection / 2.0F;
         SmokeParticle smoke = new SmokeParticle(this.world, xPosition, yPosition, hPosition, 15, this.random, 0);
         smoke.setHeat(1.0F);
         smoke.setTexture("img.sprite.smoke");
         this.getWorld().getWorldRenderer().addParticle(smoke);
      }

   }
}
