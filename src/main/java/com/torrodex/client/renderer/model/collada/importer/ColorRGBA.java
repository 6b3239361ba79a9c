package com.torrodex.client.renderer.model.collada.importer;

/**
 * A colour with alpha, as the importer writes it into colour buffers.
 */
public final class ColorRGBA {
   public float r;
   public float g;
   public float b;
   public float a;

   public void set(float r, float g, float b, float a) {
      this.r = r;
      this.g = g;
      this.b = b;
      this.a = a;
   }
}
