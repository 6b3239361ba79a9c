package com.torrodex.client.renderer.model;

import com.torrodex.client.renderer.cell.Volume;

/**
 * The axis-aligned box of a model in model space (x, h = up, y).
 */
public class ModelDataBounds extends Volume {
   public ModelDataBounds() {
   }

   public ModelDataBounds(float x0, float h0, float y0, float x1, float h1, float y1) {
      set(x0, h0, y0, x1, h1, y1);
   }

   public ModelDataBounds(ModelDataBounds other) {
      set(other.getX0(), other.getH0(), other.getY0(), other.getX1(), other.getH1(), other.getY1());
   }

   /**
    * The box around this box transformed by a column-major 4x4 matrix, as a new object.
    */
   public ModelDataBounds rotate(float[] matrix) {
      ModelDataBounds result = new ModelDataBounds();
      for (int i = 0; i < 8; i++) {
         float x = (i & 1) == 0 ? x0 : x1;
         float h = (i & 2) == 0 ? h0 : h1;
         float y = (i & 4) == 0 ? y0 : y1;
         float tx = matrix[0] * x + matrix[4] * h + matrix[8] * y + matrix[12];
         float th = matrix[1] * x + matrix[5] * h + matrix[9] * y + matrix[13];
         float ty = matrix[2] * x + matrix[6] * h + matrix[10] * y + matrix[14];
         result.growToFit(tx, th, ty, tx, th, ty);
      }
      return result;
   }

   /** The height of the top of the box. */
   public float getBoxTop() {
      return getH1();
   }
}
