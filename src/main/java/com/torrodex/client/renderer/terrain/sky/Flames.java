package com.torrodex.client.renderer.terrain.sky;

import java.util.Random;

/**
 * One flame of the burning (doom) sky: a point on the sky that rises while it burns down and
 * starts again elsewhere when it is out.
 */
public final class Flames {
   private static final Random random = new Random();

   /** Azimuth in degrees. */
   private float phi;
   /** Height above the horizon in degrees. */
   private float height;
   /** Remaining life, 1 at the start. */
   private float life;
   private float fadeRate;

   /**
    * Starts the flame afresh.
    */
   public void init() {
      phi = random.nextFloat() * 360.0f;
      height = random.nextFloat() * 10.0f;
      life = 1.0f;
      fadeRate = 0.01f + random.nextFloat() * 0.04f;
   }

   public void tick() {
      height += fadeRate * 20.0f;
      life -= fadeRate;
      if (life <= 0.0f) {
         init();
      }
   }
}
