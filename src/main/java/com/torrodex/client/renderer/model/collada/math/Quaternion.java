package com.torrodex.client.renderer.model.collada.math;

import com.torrodex.math.Vector3f;

/**
 * A rotation quaternion (x, y, z, w).
 */
public final class Quaternion {
   public float x;
   public float y;
   public float z;
   public float w;

   /** The identity rotation. */
   public Quaternion() {
      identity();
   }

   public Quaternion(float x, float y, float z, float w) {
      this.x = x;
      this.y = y;
      this.z = z;
      this.w = w;
   }

   public void identity() {
      x = 0;
      y = 0;
      z = 0;
      w = 1;
   }

   /** Sets the rotation from angles in radians about x, y and z. */
   public Quaternion fromAngles(float[] angles) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** The angles in radians about x, y and z, written to {@code store} and returned. */
   public float[] toAngles(float[] store) {
      throw new UnsupportedOperationException("not written yet");
   }

   public Quaternion fromRotationMatrix(Matrix3f matrix) {
      throw new UnsupportedOperationException("not written yet");
   }

   public Quaternion fromRotationMatrix(float m00, float m01, float m02, float m10, float m11, float m12, float m20, float m21, float m22) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Writes the axis to {@code axis} and returns the angle in radians. */
   public float toAngleAxis(Vector3f axis) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** The vector rotated by this quaternion, written to {@code store} and returned. */
   public Vector3f mult(Vector3f vector, Vector3f store) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** this * other, written to {@code store} and returned. */
   public Quaternion mult(Quaternion other, Quaternion store) {
      throw new UnsupportedOperationException("not written yet");
   }
}
