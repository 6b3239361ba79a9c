package com.torrodex.client.renderer.model.collada.math;

import com.torrodex.math.Vector3f;

/**
 * A 4x4 matrix; mRC is row R, column C, the translation is in column 3.
 */
public final class Matrix4f {
   public float m00, m01, m02, m03;
   public float m10, m11, m12, m13;
   public float m20, m21, m22, m23;
   public float m30, m31, m32, m33;

   /** The identity matrix. */
   public Matrix4f() {
      setIdentity();
   }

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
      return m00 == 1 && m01 == 0 && m02 == 0 && m03 == 0
            && m10 == 0 && m11 == 1 && m12 == 0 && m13 == 0
            && m20 == 0 && m21 == 0 && m22 == 1 && m23 == 0
            && m30 == 0 && m31 == 0 && m32 == 0 && m33 == 1;
   }

   /** The inverse as a new matrix; this one is left as it is. */
   public Matrix4f invert() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** this * other, written to {@code store} and returned. */
   public Matrix4f mult(Matrix4f other, Matrix4f store) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** The point transformed by this matrix, written to {@code store} and returned. */
   public Vector3f mult(Vector3f point, Vector3f store) {
      throw new UnsupportedOperationException("not written yet");
   }

   public Vector3f toTranslationVector() {
      return new Vector3f(m03, m13, m23);
   }

   public Vector3f toTranslationVector(Vector3f store) {
      store.x = m03;
      store.y = m13;
      store.z = m23;
      return store;
   }

   /** Writes the rotation part to {@code store}. */
   public Matrix3f toRotationMatrix(Matrix3f store) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Writes the rotation part to {@code store}. */
   public Quaternion toRotationQuat(Quaternion store) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Replaces the rotation part with the rotation of the quaternion. */
   public void setRotationQuaternion(Quaternion rotation) {
      throw new UnsupportedOperationException("not written yet");
   }
}
