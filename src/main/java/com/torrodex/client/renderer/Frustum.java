package com.torrodex.client.renderer;

import com.torrodex.client.util.BufferUtil;

import java.nio.FloatBuffer;

/**
 * View frustum for culling. Tests take the position as (x, height, y). sphereInFrustum and
 * boxInFrustum return 0 when outside and 2 when fully inside.
 */
public class Frustum {
   public static final Frustum mainFrustum = new Frustum(false, true, true);
   public static final Frustum reflectionFrustum = new Frustum(false, true, false);
   public static final Frustum pickFrustum = new Frustum(false, true, false);

   /** Scratch buffers shared with GLHelper, 16 floats each. */
   public static final FloatBuffer modelviewBuffer = BufferUtil.newFloatBuffer(16);
   public static final FloatBuffer projectionBuffer = BufferUtil.newFloatBuffer(16);

   public final float[] modelviewMatrix = new float[16];
   public final float[] projectionMatrix = new float[16];
   private final float[][] planes = new float[6][4];
   private final Matrix clip = new Matrix();
   private final float[] m = new float[16];

   /** Whether cave geometry is seen through this frustum; set every frame by WorldRender. */
   public boolean cavesVisible;
   /** Whether the surface is seen through this frustum; set every frame by WorldRender. */
   public boolean surfaceVisible;
   /** Whether visibility tests through this frustum record the renderables' was-visible state. */
   public final boolean controlVisible;

   public Frustum(boolean cavesVisible, boolean surfaceVisible, boolean controlVisible) {
      this.cavesVisible = cavesVisible;
      this.surfaceVisible = surfaceVisible;
      this.controlVisible = controlVisible;
   }

   /**
    * Takes the planes of projection * view; each plane is (a, b, c, d) with a unit normal pointing
    * inwards, in the order left, right, bottom, top, near, far.
    */
   public void updateFrustum(Matrix projection, Matrix view) {
      projection.get(projectionMatrix);
      view.get(modelviewMatrix);
      Matrix.mult(projection, view, clip);
      clip.get(m);
      for (int plane = 0; plane < 6; plane++) {
         int row = plane / 2;
         float sign = plane % 2 == 0 ? 1.0f : -1.0f;
         float a = m[3] + sign * m[row];
         float b = m[7] + sign * m[4 + row];
         float c = m[11] + sign * m[8 + row];
         float d = m[15] + sign * m[12 + row];
         float length = (float) Math.sqrt(a * a + b * b + c * c);
         planes[plane][0] = a / length;
         planes[plane][1] = b / length;
         planes[plane][2] = c / length;
         planes[plane][3] = d / length;
      }
   }

   /**
    * @return 0 outside, 1 crossing a plane, 2 fully inside
    */
   public int sphereInFrustum(float x, float h, float y, float r) {
      int result = 2;
      for (float[] plane : planes) {
         float distance = plane[0] * x + plane[1] * h + plane[2] * y + plane[3];
         if (distance < -r) {
            return 0;
         }
         if (distance < r) {
            result = 1;
         }
      }
      return result;
   }

   /**
    * @return 0 when all corners are outside one plane, 2 when all are inside every plane, else 1
    */
   public int boxInFrustum(float x0, float h0, float y0, float x1, float h1, float y1) {
      int result = 2;
      for (float[] plane : planes) {
         int inside = 0;
         for (int corner = 0; corner < 8; corner++) {
            float x = (corner & 1) == 0 ? x0 : x1;
            float h = (corner & 2) == 0 ? h0 : h1;
            float y = (corner & 4) == 0 ? y0 : y1;
            if (plane[0] * x + plane[1] * h + plane[2] * y + plane[3] >= 0.0f) {
               inside++;
            }
         }
         if (inside == 0) {
            return 0;
         }
         if (inside < 8) {
            result = 1;
         }
      }
      return result;
   }

   /**
    * @return false only when all corners are outside one plane
    */
   public boolean boxInFrustumQuick(float x0, float h0, float y0, float x1, float h1, float y1) {
      for (float[] plane : planes) {
         float x = plane[0] >= 0.0f ? x1 : x0;
         float h = plane[1] >= 0.0f ? h1 : h0;
         float y = plane[2] >= 0.0f ? y1 : y0;
         if (plane[0] * x + plane[1] * h + plane[2] * y + plane[3] < 0.0f) {
            return false;
         }
      }
      return true;
   }
}
