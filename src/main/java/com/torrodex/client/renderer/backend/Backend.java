package com.torrodex.client.renderer.backend;

/**
 * Global state of the render backend: GL thread, default texture and per-frame statistics.
 * Statistic arrays are indexed by queue order (0..99).
 */
public final class Backend {
   /** GL id of the texture bound when a primitive has none. */
   public static int defaultTextureId;

   public static int primitiveAllocs;
   public static int primitiveCount;
   public static final int[] primitiveCountQueue = new int[100];
   public static int triangleCount;
   public static final int[] triangleCountQueue = new int[100];
   public static int lineCount;
   public static int pointCount;

   private static Thread glThread;

   private Backend() {
   }

   /**
    * Called once on the GL thread after the context exists.
    */
   public static void initialize() {
      throw new UnsupportedOperationException("not written yet");
   }

   public static void shutdown() {
      throw new UnsupportedOperationException("not written yet");
   }

   public static void beginFrame() {
      throw new UnsupportedOperationException("not written yet");
   }

   public static void endFrame() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * @return true on the thread that owns the GL context
    */
   public static boolean isGLThread() {
      return Thread.currentThread() == glThread;
   }
}
