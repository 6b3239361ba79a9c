package com.torrodex.client.renderer.particles;

import com.torrodex.client.game.World;

import java.util.Random;

/**
 * Firework spark flying along its (unit) direction until totalAge runs out.
 */
public class FireworksParticle extends AlphaParticle {
   public float totalAge;
   private float xDirection;
   private float yDirection;
   private float hDirection;

   public FireworksParticle(World world, float x, float y, float h, int life, Random random, int blendMode) {
      super(world, x, y, h, life, random, blendMode);
      throw new UnsupportedOperationException("not written yet");
   }

   public void setDirections(float xDirection, float yDirection, float hDirection) {
      this.xDirection = xDirection;
      this.yDirection = yDirection;
      this.hDirection = hDirection;
   }
}
