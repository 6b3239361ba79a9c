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

   public void updateFrustum(Matrix projection, Matrix view) {
      throw new UnsupportedOperationException("not written yet");
   }

   public int sphereInFrustum(float x, float h, float y, float r) {
      throw new UnsupportedOperationException("not written yet");
   }

   public int boxInFrustum(float x0, float h0, float y0, float x1, float h1, float y1) {
      throw new UnsupportedOperationException("not written yet");
   }

   public boolean boxInFrustumQuick(float x0, float h0, float y0, float x1, float h1, float y1) {
      throw new UnsupportedOperationException("not written yet");
   }
}
