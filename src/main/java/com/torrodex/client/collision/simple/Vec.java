package com.torrodex.client.collision.simple;

/**
 * A 2D vector in world x and y.
 */
public final class Vec {
   public float x;
   public float y;

   public Vec() {
   }

   public Vec(float x, float y) {
      this.x = x;
      this.y = y;
   }

   public void set(float x, float y) {
      this.x = x;
      this.y = y;
   }
}
