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
      // Turns about z first, then x, then y.
      float sx = (float) Math.sin(angles[0] * 0.5), cx = (float) Math.cos(angles[0] * 0.5);
      float sy = (float) Math.sin(angles[1] * 0.5), cy = (float) Math.cos(angles[1] * 0.5);
      float sz = (float) Math.sin(angles[2] * 0.5), cz = (float) Math.cos(angles[2] * 0.5);
      float ax = cy * sx;
      float ay = sy * cx;
      float az = -sy * sx;
      float aw = cy * cx;
      x = ax * cz + ay * sz;
      y = ay * cz - ax * sz;
      z = aw * sz + az * cz;
      w = aw * cz - az * sz;
      return this;
   }

   /** The angles in radians about x, y and z, written to {@code store} and returned. */
   public float[] toAngles(float[] store) {
      float[] angles = store != null ? store : new float[3];
      // The inverse of fromAngles: the matrix R = Ry * Rx * Rz.
      float s = 2.0f / (x * x + y * y + z * z + w * w);
      float r12 = s * (y * z - w * x);
      float r02 = s * (x * z + w * y);
      float r22 = 1 - s * (x * x + y * y);
      float r10 = s * (x * y + w * z);
      float r11 = 1 - s * (x * x + z * z);
      angles[0] = (float) Math.asin(Math.max(-1.0f, Math.min(1.0f, -r12)));
      angles[1] = (float) Math.atan2(r02, r22);
      angles[2] = (float) Math.atan2(r10, r11);
      return angles;
   }

   public Quaternion fromRotationMatrix(Matrix3f matrix) {
      return fromRotationMatrix(matrix.m00, matrix.m01, matrix.m02, matrix.m10, matrix.m11, matrix.m12, matrix.m20, matrix.m21, matrix.m22);
   }

   public Quaternion fromRotationMatrix(float m00, float m01, float m02, float m10, float m11, float m12, float m20, float m21, float m22) {
      float t = m00 + m11 + m22;
      if (t >= 0) {
         float s = (float) Math.sqrt(t + 1);
         w = 0.5f * s;
         s = 0.5f / s;
         x = (m21 - m12) * s;
         y = (m02 - m20) * s;
         z = (m10 - m01) * s;
      } else if (m00 > m11 && m00 > m22) {
         float s = (float) Math.sqrt(1 + m00 - m11 - m22);
         x = 0.5f * s;
         s = 0.5f / s;
         y = (m10 + m01) * s;
         z = (m02 + m20) * s;
         w = (m21 - m12) * s;
      } else if (m11 > m22) {
         float s = (float) Math.sqrt(1 + m11 - m00 - m22);
         y = 0.5f * s;
         s = 0.5f / s;
         x = (m10 + m01) * s;
         z = (m21 + m12) * s;
         w = (m02 - m20) * s;
      } else {
         float s = (float) Math.sqrt(1 + m22 - m00 - m11);
         z = 0.5f * s;
         s = 0.5f / s;
         x = (m02 + m20) * s;
         y = (m21 + m12) * s;
         w = (m10 - m01) * s;
      }
      return this;
   }

   /** Writes the axis to {@code axis} and returns the angle in radians. */
   public float toAngleAxis(Vector3f axis) {
      float sqrLength = x * x + y * y + z * z;
      if (sqrLength == 0) {
         if (axis != null) {
            axis.set(1, 0, 0);
         }
         return 0;
      }
      float angle = (float) (2.0 * Math.acos(Math.max(-1.0f, Math.min(1.0f, w))));
      if (axis != null) {
         float inv = (float) (1.0 / Math.sqrt(sqrLength));
         axis.set(x * inv, y * inv, z * inv);
      }
      return angle;
   }

   /** The vector rotated by this quaternion, written to {@code store} and returned. */
   public Vector3f mult(Vector3f vector, Vector3f store) {
      // v' = v + 2w (q x v) + 2 q x (q x v)
      float tx = 2 * (y * vector.z - z * vector.y);
      float ty = 2 * (z * vector.x - x * vector.z);
      float tz = 2 * (x * vector.y - y * vector.x);
      float rx = vector.x + w * tx + (y * tz - z * ty);
      float ry = vector.y + w * ty + (z * tx - x * tz);
      float rz = vector.z + w * tz + (x * ty - y * tx);
      Vector3f s = store != null ? store : new Vector3f();
      return s.set(rx, ry, rz);
   }

   /** this * other, written to {@code store} and returned. */
   public Quaternion mult(Quaternion other, Quaternion store) {
      float rx = w * other.x + x * other.w + y * other.z - z * other.y;
      float ry = w * other.y - x * other.z + y * other.w + z * other.x;
      float rz = w * other.z + x * other.y - y * other.x + z * other.w;
      float rw = w * other.w - x * other.x - y * other.y - z * other.z;
      Quaternion s = store != null ? store : new Quaternion();
      s.x = rx;
      s.y = ry;
      s.z = rz;
      s.w = rw;
      return s;
   }
}
