package com.torrodex.client.renderer.particles;

import com.torrodex.client.game.World;

import java.util.Random;

/**
 * Firework spark flying along its (unit) direction, slowing and sinking, until totalAge seconds
 * have passed; it fades out on the way.
 */
public class FireworksParticle extends AlphaParticle {
   /** How far a spark flies in its first tick. */
   private static final float SPEED = 0.5f;

   public float totalAge = 1.0f;
   private float xDirection;
   private float yDirection;
   private float hDirection;
   private float age;
   private float startAlpha = -1.0f;

   public FireworksParticle(World world, float x, float y, float h, int life, Random random, int blendMode) {
      super(world, x, y, h, life, random, blendMode);
      getR().reallySetValue(1.0f);
      getG().reallySetValue(1.0f);
      getB().reallySetValue(1.0f);
      getA().reallySetValue(1.0f);
      getSize().reallySetValue(0.2f);
   }

   public void setDirections(float xDirection, float yDirection, float hDirection) {
      this.xDirection = xDirection;
      this.yDirection = yDirection;
      this.hDirection = hDirection;
   }

   @Override
   public boolean gameTick() {
      if (startAlpha < 0.0f) {
         startAlpha = getA().getValue();
      }
      float left = Math.max(0.0f, 1.0f - age / totalAge);
      xa = xDirection * SPEED * left;
      ya = yDirection * SPEED * left;
      ha = hDirection * SPEED * left - age * 0.2f;
      age += 1.0f / 24.0f;
      getA().setValue(startAlpha * Math.max(0.0f, 1.0f - age / totalAge));
      super.gameTick();
      return age < totalAge;
   }
}
