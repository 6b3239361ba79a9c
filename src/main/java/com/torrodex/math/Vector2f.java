package com.torrodex.math;

/**
 * A mutable two-component float vector.
 */
public final class Vector2f {
   public float x;
   public float y;

   public Vector2f() {
   }

   public Vector2f(final float x, final float y) {
      this.x = x;
      this.y = y;
   }

   public Vector2f set(final float x, final float y) {
      this.x = x;
      this.y = y;
      return this;
   }

   /**
    * Returns a new vector holding this one divided by the scalar.
    */
   public Vector2f divide(final float scalar) {
      return new Vector2f(this.x / scalar, this.y / scalar);
   }
}
