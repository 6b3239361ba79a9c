package com.torrodex.client.renderer.model.collada.math;

/**
 * A 3x3 rotation matrix; mRC is row R, column C.
 */
public final class Matrix3f {
   public float m00, m01, m02;
   public float m10, m11, m12;
   public float m20, m21, m22;

   /** The identity matrix. */
   public Matrix3f() {
      m00 = 1;
      m11 = 1;
      m22 = 1;
   }
}
