package com.torrodex.client.renderer.model.collada.math;

/**
 * A 3x3 rotation matrix.
 */
public final class Matrix3f {
   public Matrix3f() {
   }
}
