package com.torrodex.math;

/**
 * A 4x4 float matrix in column-major order, as OpenGL takes it: element (row, column) is at
 * index column * 4 + row. Changing methods work in place and return this matrix.
 */
public final class Matrix {
   private final float[] matrix = new float[16];

   public Matrix() {
      loadIdentity();
   }

   /**
    * The backing array; changes to it change this matrix.
    */
   public float[] getMatrix() {
      return this.matrix;
   }

   public Matrix loadIdentity() {
      for (int i = 0; i < 16; i++) {
         this.matrix[i] = (i % 5 == 0) ? 1.0f : 0.0f;
      }
      return this;
   }

   /** Sets column 0, the image of the x axis. */
   public Matrix setAxisX(final float x, final float y, final float z) {
      return setColumn(0, x, y, z);
   }

   /** Sets column 1, the image of the y axis. */
   public Matrix setAxisY(final float x, final float y, final float z) {
      return setColumn(1, x, y, z);
   }

   /** Sets column 2, the image of the z axis. */
   public Matrix setAxisZ(final float x, final float y, final float z) {
      return setColumn(2, x, y, z);
   }

   /** Sets column 3, the translation. */
   public Matrix setTranslation(final float x, final float y, final float z) {
      return setColumn(3, x, y, z);
   }

   private Matrix setColumn(final int column, final float x, final float y, final float z) {
      this.matrix[column * 4] = x;
      this.matrix[column * 4 + 1] = y;
      this.matrix[column * 4 + 2] = z;
      return this;
   }

   /**
    * Replaces this matrix by this * other, so a point is transformed by other first.
    */
   public Matrix postMultiply(final Matrix other) {
      final float[] result = new float[16];
      for (int column = 0; column < 4; column++) {
         for (int row = 0; row < 4; row++) {
            float sum = 0.0f;
            for (int k = 0; k < 4; k++) {
               sum += this.matrix[k * 4 + row] * other.matrix[column * 4 + k];
            }
            result[column * 4 + row] = sum;
         }
      }
      System.arraycopy(result, 0, this.matrix, 0, 16);
      return this;
   }
}
