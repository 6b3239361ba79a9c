package com.torrodex.math;

/**
 * A rotation quaternion (x, y, z, w), w being the scalar part. Changing methods work in place and
 * return this quaternion.
 */
public final class Quaternion {
   /** The components in the order x, y, z, w. */
   private final float[] quat = new float[] {0.0f, 0.0f, 0.0f, 1.0f};

   public Quaternion() {
   }

   /**
    * The backing array x, y, z, w; changes to it change this quaternion.
    */
   public float[] getQuat() {
      return this.quat;
   }

   private Quaternion set(final float x, final float y, final float z, final float w) {
      this.quat[0] = x;
      this.quat[1] = y;
      this.quat[2] = z;
      this.quat[3] = w;
      return this;
   }

   public Quaternion set(final Quaternion other) {
      return set(other.quat[0], other.quat[1], other.quat[2], other.quat[3]);
   }

   /**
    * Sets the rotation that does nothing.
    */
   public Quaternion identity() {
      return set(0.0f, 0.0f, 0.0f, 1.0f);
   }

   /**
    * Sets the rotation by angle (radians) about axis. The axis need not have length 1; a zero axis
    * gives the identity.
    */
   public Quaternion fromAxisAngle(final Vector3f axis, final float angle) {
      final float length = axis.length();
      if (length == 0.0f) {
         return identity();
      }
      final float s = (float) Math.sin(angle * 0.5) / length;
      return set(axis.x * s, axis.y * s, axis.z * s, (float) Math.cos(angle * 0.5));
   }

   /**
    * Sets the rotation from angles in radians about x (pitch), y (yaw) and z (roll). The result
    * turns by z first, then by x, then by y: the same as yaw.mult(pitch).mult(roll).
    */
   public Quaternion fromAngles(final float xAngle, final float yAngle, final float zAngle) {
      final float sx = (float) Math.sin(xAngle * 0.5);
      final float cx = (float) Math.cos(xAngle * 0.5);
      final float sy = (float) Math.sin(yAngle * 0.5);
      final float cy = (float) Math.cos(yAngle * 0.5);
      final float sz = (float) Math.sin(zAngle * 0.5);
      final float cz = (float) Math.cos(zAngle * 0.5);
      // (0, sy, 0, cy) * (sx, 0, 0, cx) = (cy*sx, sy*cx, -sy*sx, cy*cx), then times (0, 0, sz, cz).
      final float ax = cy * sx;
      final float ay = sy * cx;
      final float az = -sy * sx;
      final float aw = cy * cx;
      return set(ax * cz + ay * sz, ay * cz - ax * sz, aw * sz + az * cz, aw * cz - az * sz);
   }

   /**
    * Replaces this quaternion by this * other, the rotation that turns by other first and then by
    * this.
    */
   public Quaternion mult(final Quaternion other) {
      final float x1 = this.quat[0];
      final float y1 = this.quat[1];
      final float z1 = this.quat[2];
      final float w1 = this.quat[3];
      final float x2 = other.quat[0];
      final float y2 = other.quat[1];
      final float z2 = other.quat[2];
      final float w2 = other.quat[3];
      return set(w1 * x2 + x1 * w2 + y1 * z2 - z1 * y2,
            w1 * y2 - x1 * z2 + y1 * w2 + z1 * x2,
            w1 * z2 + x1 * y2 - y1 * x2 + z1 * w2,
            w1 * w2 - x1 * x2 - y1 * y2 - z1 * z2);
   }

   /**
    * Negates the vector part; for a unit quaternion this gives the opposite rotation.
    */
   public Quaternion conjugate() {
      return set(-this.quat[0], -this.quat[1], -this.quat[2], this.quat[3]);
   }

   /**
    * Rotates (vx, vy, vz) and returns the result in out[0..2].
    */
   private void rotate(final float vx, final float vy, final float vz, final float[] out) {
      final float qx = this.quat[0];
      final float qy = this.quat[1];
      final float qz = this.quat[2];
      final float qw = this.quat[3];
      // t = 2 (q x v); v' = v + w t + q x t
      final float tx = 2.0f * (qy * vz - qz * vy);
      final float ty = 2.0f * (qz * vx - qx * vz);
      final float tz = 2.0f * (qx * vy - qy * vx);
      out[0] = vx + qw * tx + (qy * tz - qz * ty);
      out[1] = vy + qw * ty + (qz * tx - qx * tz);
      out[2] = vz + qw * tz + (qx * ty - qy * tx);
   }

   /**
    * Rotates the vector in place.
    */
   public Vector rotate(final Vector vec) {
      final float[] out = new float[3];
      rotate(vec.x(), vec.y(), vec.z(), out);
      return vec.set(out[0], out[1], out[2]);
   }

   /**
    * Stores the rotated vec in result and returns result; result may be vec.
    */
   public Vector3f rotate(final Vector3f vec, final Vector3f result) {
      final float[] out = new float[3];
      rotate(vec.x, vec.y, vec.z, out);
      return result.set(out[0], out[1], out[2]);
   }
}
