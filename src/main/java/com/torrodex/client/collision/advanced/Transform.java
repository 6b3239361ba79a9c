package com.torrodex.client.collision.advanced;

import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Vector3f;

/**
 * A rigid transform in collision space: a rotation basis and an origin.
 */
public final class Transform {
   public final Matrix3f basis = new Matrix3f();
   public final Vector3f origin = new Vector3f();

   public Transform() {
      setIdentity();
   }

   public void set(Transform other) {
      basis.set(other.basis);
      origin.set(other.origin);
   }

   public void setIdentity() {
      basis.setIdentity();
      origin.set(0.0f, 0.0f, 0.0f);
   }

   /** Fills and returns out with this transform as a matrix. */
   public Matrix4f getMatrix(Matrix4f out) {
      out.set(basis, origin, 1.0f);
      return out;
   }
}
