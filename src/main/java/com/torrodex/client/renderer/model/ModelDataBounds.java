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
      throw new UnsupportedOperationException("not written yet");
   }

   /** The height of the top of the box. */
   public float getBoxTop() {
      return getH1();
   }
}
