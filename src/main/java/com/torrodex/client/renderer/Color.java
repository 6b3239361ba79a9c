package com.torrodex.client.renderer;

import com.torrodex.client.util.BufferUtil;

import java.nio.FloatBuffer;

/**
 * RGBA colour value, components normally 0..1. The shared constants are plain instances, so they
 * must not be modified.
 */
public final class Color {
   public static final Color BLACK = new Color(0.0f, 0.0f, 0.0f, 1.0f);
   public static final Color WHITE = new Color(1.0f, 1.0f, 1.0f, 1.0f);
   public static final Color BLUE = new Color(0.0f, 0.0f, 1.0f, 1.0f);
   /** All components 1: multiplying by it changes nothing. */
   public static final Color ONE = new Color(1.0f, 1.0f, 1.0f, 1.0f);
   /** All components 0, including alpha. */
   public static final Color ZERO = new Color(0.0f, 0.0f, 0.0f, 0.0f);
   /** Opaque black as a ready-to-read buffer for GL calls. */
   public static final FloatBuffer BLACK_BUFFER = BufferUtil.wrap(0.0f, 0.0f, 0.0f, 1.0f);

   public float r;
   public float g;
   public float b;
   public float a;

   /**
    * Opaque white.
    */
   public Color() {
      this(1.0f, 1.0f, 1.0f, 1.0f);
   }

   /**
    * Opaque colour.
    */
   public Color(float r, float g, float b) {
      this(r, g, b, 1.0f);
   }

   public Color(float r, float g, float b, float a) {
      this.r = r;
      this.g = g;
      this.b = b;
      this.a = a;
   }

   public Color(Color color) {
      this(color.r, color.g, color.b, color.a);
   }

   public void set(Color color) {
      set(color.r, color.g, color.b, color.a);
   }

   public void set(float r, float g, float b, float a) {
      this.r = r;
      this.g = g;
      this.b = b;
      this.a = a;
   }

   /**
    * @return a new array {r, g, b, a}
    */
   public float[] array() {
      return new float[] { r, g, b, a };
   }
}
