package com.torrodex.client.renderer.gui;

/**
 * Gauge (bar) helpers for texture atlases.
 */
public final class GaugeComponent {
   /**
    * Texture coordinates of the atlas region x, y, w, h of a texWidth by texHeight atlas, as four
    * u, v pairs for the corners (0,0), (0,h), (w,h) and (w,0) of the region.
    */
   static float[] TranslateLocationtoUV(int x, int y, int w, int h, int texWidth, int texHeight) {
      final float u0 = (float) x / texWidth;
      final float v0 = (float) y / texHeight;
      final float u1 = (float) (x + w) / texWidth;
      final float v1 = (float) (y + h) / texHeight;
      return new float[] {u0, v0, u0, v1, u1, v1, u1, v0};
   }
}
