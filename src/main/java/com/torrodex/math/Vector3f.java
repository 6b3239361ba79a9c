package com.torrodex.math;

/**
 * A mutable three-component float vector. Methods ending in "Local" and the set/normalize family
 * change this vector and return it; add, subtract and mult return a new vector.
 */
public final class Vector3f {
   /** The unit vector along z. Shared, so it must never be changed. */
   public static final Vector3f UNIT_Z = new Vector3f(0.0f, 0.0f, 1.0f);

   public float x;
   public float y;
   public float z;

   public Vector3f() {
   }

   public Vector3f(final float x, final float y, final float z) {
      this.x = x;
      this.y = y;
      this.z = z;
   }

   public Vector3f(final Vector3f other) {
      this(other.x, other.y, other.z);
   }

   public Vector3f set(final float x, final float y, final float z) {
      this.x = x;
      this.y = y;
      this.z = z;
      return this;
   }

   public Vector3f set(final Vector3f other) {
      return set(other.x, other.y, other.z);
   }

   public float getX() {
      return this.x;
   }

   public float getY() {
      return this.y;
   }

   public float getZ() {
      return this.z;
   }

   public void setZ(final float z) {
      this.z = z;
   }

   public Vector3f add(final Vector3f other) {
      return new Vector3f(this.x + other.x, this.y + other.y, this.z + other.z);
   }

   public Vector3f addLocal(final Vector3f other) {
      return set(this.x + other.x, this.y + other.y, this.z + other.z);
   }

   public Vector3f subtract(final Vector3f other) {
      return new Vector3f(this.x - other.x, this.y - other.y, this.z - other.z);
   }

   public Vector3f mult(final float scalar) {
      return new Vector3f(this.x * scalar, this.y * scalar, this.z * scalar);
   }

   public Vector3f multLocal(final float scalar) {
      return set(this.x * scalar, this.y * scalar, this.z * scalar);
   }

   public float dot(final Vector3f other) {
      return this.x * other.x + this.y * other.y + this.z * other.z;
   }

   /**
    * Stores this × other in result and returns result. Either argument may be this vector.
    */
   public Vector3f cross(final Vector3f other, final Vector3f result) {
      final float cx = this.y * other.z - this.z * other.y;
      final float cy = this.z * other.x - this.x * other.z;
      final float cz = this.x * other.y - this.y * other.x;
      return result.set(cx, cy, cz);
   }

   public float length() {
      return (float) Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
   }

   public float distance(final Vector3f other) {
      final float dx = this.x - other.x;
      final float dy = this.y - other.y;
      final float dz = this.z - other.z;
      return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
   }

   /**
    * Scales this vector to length 1 in place; a zero vector stays zero.
    */
   public Vector3f normalize() {
      final float length = length();
      if (length != 0.0f) {
         multLocal(1.0f / length);
      }
      return this;
   }

   /**
    * The same as normalize().
    */
   public Vector3f normalizeLocal() {
      return normalize();
   }
}
