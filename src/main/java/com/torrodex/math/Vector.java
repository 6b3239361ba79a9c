package com.torrodex.math;

/**
 * A three-component vector kept in a float array, for code that reads the components by index.
 * Every changing method works in place and returns this vector, so calls can be chained.
 */
public final class Vector {
   /** The components x, y, z. */
   public final float[] vector = new float[3];

   public Vector() {
   }

   public Vector(final float x, final float y, final float z) {
      set(x, y, z);
   }

   public float x() {
      return this.vector[0];
   }

   public float y() {
      return this.vector[1];
   }

   public float z() {
      return this.vector[2];
   }

   public Vector set(final float x, final float y, final float z) {
      this.vector[0] = x;
      this.vector[1] = y;
      this.vector[2] = z;
      return this;
   }

   public Vector set(final Vector other) {
      return set(other.vector[0], other.vector[1], other.vector[2]);
   }

   /**
    * Sets all components to zero.
    */
   public Vector reset() {
      return set(0.0f, 0.0f, 0.0f);
   }

   public Vector add(final Vector other) {
      return set(x() + other.x(), y() + other.y(), z() + other.z());
   }

   public Vector scale(final float scalar) {
      return set(x() * scalar, y() * scalar, z() * scalar);
   }

   public Vector negate() {
      return scale(-1.0f);
   }

   public float dot(final Vector other) {
      return x() * other.x() + y() * other.y() + z() * other.z();
   }

   /**
    * Replaces this vector by this × other.
    */
   public Vector cross(final Vector other) {
      final float cx = y() * other.z() - z() * other.y();
      final float cy = z() * other.x() - x() * other.z();
      final float cz = x() * other.y() - y() * other.x();
      return set(cx, cy, cz);
   }

   private float length() {
      return (float) Math.sqrt(dot(this));
   }

   /**
    * Scales this vector to length 1; a zero vector stays zero.
    */
   public Vector normalize() {
      final float length = length();
      if (length != 0.0f) {
         scale(1.0f / length);
      }
      return this;
   }
}
