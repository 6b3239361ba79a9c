/*
 * Stores a 4x4 matrix in sixteen public row-major fields and applies it to column vectors, so
 * translation sits in m03, m13 and m23. invert and the matrix mult build new values and leave this
 * matrix unchanged unless it is passed as the store. invert divides the cofactor adjugate by the
 * determinant. The remaining methods copy parts out (translation, 3x3 rotation, quaternion) or
 * write a quaternion's rotation into the 3x3 part, leaving translation and the bottom row alone.
 */
package com.torrodex.client.renderer.model.collada.math;

import com.torrodex.math.Vector3f;

/**
 * A 4x4 matrix; mRC is row R, column C, the translation is in column 3.
 */
public final class Matrix4f {
   /**
    * Row 3 is m30 to m33. mult with a Vector3f ignores it, treating points as having w = 1 with no
    * divide.
    */
   public float m00, m01, m02, m03;
   public float m10, m11, m12, m13;
   public float m20, m21, m22, m23;
   public float m30, m31, m32, m33;

   /** The identity matrix. */
   public Matrix4f() {
      setIdentity();
   }

   /**
    * All sixteen values are copied, so later changes to either matrix do not reach the other.
    */
   public Matrix4f(Matrix4f other) {
      copy(other);
   }

   public void copy(Matrix4f other) {
      m00 = other.m00;
      m01 = other.m01;
      m02 = other.m02;
      m03 = other.m03;
      m10 = other.m10;
      m11 = other.m11;
      m12 = other.m12;
      m13 = other.m13;
      m20 = other.m20;
      m21 = other.m21;
      m22 = other.m22;
      m23 = other.m23;
      m30 = other.m30;
      m31 = other.m31;
      m32 = other.m32;
      m33 = other.m33;
   }

   /**
    * Returns this so calls can be chained.
    */
   public Matrix4f set(Matrix4f other) {
      copy(other);
      return this;
   }

   public void setIdentity() {
      m00 = 1;
      m01 = 0;
      m02 = 0;
      m03 = 0;
      m10 = 0;
      m11 = 1;
      m12 = 0;
      m13 = 0;
      m20 = 0;
      m21 = 0;
      m22 = 1;
      m23 = 0;
      m30 = 0;
      m31 = 0;
      m32 = 0;
      m33 = 1;
   }

   public boolean isIdentity() {
      // Compares exactly, so a matrix off by rounding, such as a rotation by 360 degrees built
      // from sin and cos, is not identity.
      return m00 == 1 && m01 == 0 && m02 == 0 && m03 == 0
            && m10 == 0 && m11 == 1 && m12 == 0 && m13 == 0
            && m20 == 0 && m21 == 0 && m22 == 1 && m23 == 0
            && m30 == 0 && m31 == 0 && m32 == 0 && m33 == 1;
   }

   /** The inverse as a new matrix; this one is left as it is. */
   public Matrix4f invert() {
      // a is the matrix flattened by rows, a[4 * R + C] = mRC, and inv uses the same layout.
      float[] a = {m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23, m30, m31, m32, m33};
      float[] inv = new float[16];
      // Each inv entry is a 3x3 cofactor stored transposed, so inv is the adjugate; inv[0],
      // inv[4], inv[8] and inv[12] are the cofactors of the first row.
      inv[0] = a[5] * a[10] * a[15] - a[5] * a[11] * a[14] - a[9] * a[6] * a[15] + a[9] * a[7] * a[14] + a[13] * a[6] * a[11] - a[13] * a[7] * a[10];
      inv[4] = -a[4] * a[10] * a[15] + a[4] * a[11] * a[14] + a[8] * a[6] * a[15] - a[8] * a[7] * a[14] - a[12] * a[6] * a[11] + a[12] * a[7] * a[10];
      inv[8] = a[4] * a[9] * a[15] - a[4] * a[11] * a[13] - a[8] * a[5] * a[15] + a[8] * a[7] * a[13] + a[12] * a[5] * a[11] - a[12] * a[7] * a[9];
      inv[12] = -a[4] * a[9] * a[14] + a[4] * a[10] * a[13] + a[8] * a[5] * a[14] - a[8] * a[6] * a[13] - a[12] * a[5] * a[10] + a[12] * a[6] * a[9];
      inv[1] = -a[1] * a[10] * a[15] + a[1] * a[11] * a[14] + a[9] * a[2] * a[15] - a[9] * a[3] * a[14] - a[13] * a[2] * a[11] + a[13] * a[3] * a[10];
      inv[5] = a[0] * a[10] * a[15] - a[0] * a[11] * a[14] - a[8] * a[2] * a[15] + a[8] * a[3] * a[14] + a[12] * a[2] * a[11] - a[12] * a[3] * a[10];
      inv[9] = -a[0] * a[9] * a[15] + a[0] * a[11] * a[13] + a[8] * a[1] * a[15] - a[8] * a[3] * a[13] - a[12] * a[1] * a[11] + a[12] * a[3] * a[9];
      inv[13] = a[0] * a[9] * a[14] - a[0] * a[10] * a[13] - a[8] * a[1] * a[14] + a[8] * a[2] * a[13] + a[12] * a[1] * a[10] - a[12] * a[2] * a[9];
      inv[2] = a[1] * a[6] * a[15] - a[1] * a[7] * a[14] - a[5] * a[2] * a[15] + a[5] * a[3] * a[14] + a[13] * a[2] * a[7] - a[13] * a[3] * a[6];
      inv[6] = -a[0] * a[6] * a[15] + a[0] * a[7] * a[14] + a[4] * a[2] * a[15] - a[4] * a[3] * a[14] - a[12] * a[2] * a[7] + a[12] * a[3] * a[6];
      inv[10] = a[0] * a[5] * a[15] - a[0] * a[7] * a[13] - a[4] * a[1] * a[15] + a[4] * a[3] * a[13] + a[12] * a[1] * a[7] - a[12] * a[3] * a[5];
      inv[14] = -a[0] * a[5] * a[14] + a[0] * a[6] * a[13] + a[4] * a[1] * a[14] - a[4] * a[2] * a[13] - a[12] * a[1] * a[6] + a[12] * a[2] * a[5];
      inv[3] = -a[1] * a[6] * a[11] + a[1] * a[7] * a[10] + a[5] * a[2] * a[11] - a[5] * a[3] * a[10] - a[9] * a[2] * a[7] + a[9] * a[3] * a[6];
      inv[7] = a[0] * a[6] * a[11] - a[0] * a[7] * a[10] - a[4] * a[2] * a[11] + a[4] * a[3] * a[10] + a[8] * a[2] * a[7] - a[8] * a[3] * a[6];
      inv[11] = -a[0] * a[5] * a[11] + a[0] * a[7] * a[9] + a[4] * a[1] * a[11] - a[4] * a[3] * a[9] - a[8] * a[1] * a[7] + a[8] * a[3] * a[5];
      inv[15] = a[0] * a[5] * a[10] - a[0] * a[6] * a[9] - a[4] * a[1] * a[10] + a[4] * a[2] * a[9] + a[8] * a[1] * a[6] - a[8] * a[2] * a[5];
      // The determinant expands along the first row with those four cofactors.
      float det = a[0] * inv[0] + a[1] * inv[4] + a[2] * inv[8] + a[3] * inv[12];
      Matrix4f result = new Matrix4f();
      // Only an exactly zero determinant takes this path; a nearly singular matrix still divides
      // and gives very large entries.
      if (det == 0) {
         // A singular matrix has no inverse; the zero matrix stands for it.
         result.m00 = result.m11 = result.m22 = result.m33 = 0;
         return result;
      }
      // For a uniform scale of 2 the determinant is 8, each of the first three diagonal entries
      // becomes 4 / 8 = 0.5, and m33 stays 1.
      float d = 1.0f / det;
      result.m00 = inv[0] * d;
      result.m01 = inv[1] * d;
      result.m02 = inv[2] * d;
      result.m03 = inv[3] * d;
      result.m10 = inv[4] * d;
      result.m11 = inv[5] * d;
      result.m12 = inv[6] * d;
      result.m13 = inv[7] * d;
      result.m20 = inv[8] * d;
      result.m21 = inv[9] * d;
      result.m22 = inv[10] * d;
      result.m23 = inv[11] * d;
      result.m30 = inv[12] * d;
      result.m31 = inv[13] * d;
      result.m32 = inv[14] * d;
      result.m33 = inv[15] * d;
      return result;
   }

   /** this * other, written to {@code store} and returned. */
   public Matrix4f mult(Matrix4f other, Matrix4f store) {
      Matrix4f o = other;
      // All sixteen products are computed into locals before store is written, so store may be
      // this or other itself.
      float r00 = m00 * o.m00 + m01 * o.m10 + m02 * o.m20 + m03 * o.m30;
      float r01 = m00 * o.m01 + m01 * o.m11 + m02 * o.m21 + m03 * o.m31;
      float r02 = m00 * o.m02 + m01 * o.m12 + m02 * o.m22 + m03 * o.m32;
      float r03 = m00 * o.m03 + m01 * o.m13 + m02 * o.m23 + m03 * o.m33;
      float r10 = m10 * o.m00 + m11 * o.m10 + m12 * o.m20 + m13 * o.m30;
      float r11 = m10 * o.m01 + m11 * o.m11 + m12 * o.m21 + m13 * o.m31;
      float r12 = m10 * o.m02 + m11 * o.m12 + m12 * o.m22 + m13 * o.m32;
      float r13 = m10 * o.m03 + m11 * o.m13 + m12 * o.m23 + m13 * o.m33;
      float r20 = m20 * o.m00 + m21 * o.m10 + m22 * o.m20 + m23 * o.m30;
      float r21 = m20 * o.m01 + m21 * o.m11 + m22 * o.m21 + m23 * o.m31;
      float r22 = m20 * o.m02 + m21 * o.m12 + m22 * o.m22 + m23 * o.m32;
      float r23 = m20 * o.m03 + m21 * o.m13 + m22 * o.m23 + m23 * o.m33;
      float r30 = m30 * o.m00 + m31 * o.m10 + m32 * o.m20 + m33 * o.m30;
      float r31 = m30 * o.m01 + m31 * o.m11 + m32 * o.m21 + m33 * o.m31;
      float r32 = m30 * o.m02 + m31 * o.m12 + m32 * o.m22 + m33 * o.m32;
      float r33 = m30 * o.m03 + m31 * o.m13 + m32 * o.m23 + m33 * o.m33;
      // A null store makes a new matrix.
      Matrix4f s = store != null ? store : new Matrix4f();
      s.m00 = r00;
      s.m01 = r01;
      s.m02 = r02;
      s.m03 = r03;
      s.m10 = r10;
      s.m11 = r11;
      s.m12 = r12;
      s.m13 = r13;
      s.m20 = r20;
      s.m21 = r21;
      s.m22 = r22;
      s.m23 = r23;
      s.m30 = r30;
      s.m31 = r31;
      s.m32 = r32;
      s.m33 = r33;
      return s;
   }

   /** The point transformed by this matrix, written to {@code store} and returned. */
   public Vector3f mult(Vector3f point, Vector3f store) {
      // Example: with an identity 3x3 and translation (1,2,3), the origin maps to (1,2,3).
      float x = m00 * point.x + m01 * point.y + m02 * point.z + m03;
      float y = m10 * point.x + m11 * point.y + m12 * point.z + m13;
      float z = m20 * point.x + m21 * point.y + m22 * point.z + m23;
      Vector3f s = store != null ? store : new Vector3f();
      return s.set(x, y, z);
   }

   public Vector3f toTranslationVector() {
      return new Vector3f(m03, m13, m23);
   }

   /**
    * store must not be null; it is filled and returned.
    */
   public Vector3f toTranslationVector(Vector3f store) {
      store.x = m03;
      store.y = m13;
      store.z = m23;
      return store;
   }

   /** Writes the rotation part to {@code store}. */
   public Matrix3f toRotationMatrix(Matrix3f store) {
      // The upper-left 3x3 is copied as is, so any scale stays in it.
      store.m00 = m00;
      store.m01 = m01;
      store.m02 = m02;
      store.m10 = m10;
      store.m11 = m11;
      store.m12 = m12;
      store.m20 = m20;
      store.m21 = m21;
      store.m22 = m22;
      return store;
   }

   /** Writes the rotation part to {@code store}. */
   public Quaternion toRotationQuat(Quaternion store) {
      // The 3x3 part is handed to the quaternion's fromRotationMatrix in row order.
      return store.fromRotationMatrix(m00, m01, m02, m10, m11, m12, m20, m21, m22);
   }

   /** Replaces the rotation part with the rotation of the quaternion. */
   public void setRotationQuaternion(Quaternion rotation) {
      float x = rotation.x, y = rotation.y, z = rotation.z, w = rotation.w;
      // n is the squared length. Scaling by 2/n makes a non-unit quaternion give the same
      // rotation, and a zero quaternion gives s = 0 and an identity 3x3.
      float n = x * x + y * y + z * z + w * w;
      float s = n > 0 ? 2.0f / n : 0;
      // Example: (0, 0, 0.7071, 0.7071) has n = 1, giving m00 = 0, m01 = -1, m10 = 1 and m11 = 0,
      // a quarter turn about z; translation and row 3 are untouched.
      m00 = 1 - s * (y * y + z * z);
      m01 = s * (x * y - w * z);
      m02 = s * (x * z + w * y);
      m10 = s * (x * y + w * z);
      m11 = 1 - s * (x * x + z * z);
      m12 = s * (y * z - w * x);
      m20 = s * (x * z - w * y);
      m21 = s * (y * z + w * x);
      m22 = 1 - s * (x * x + y * y);
   }
}
