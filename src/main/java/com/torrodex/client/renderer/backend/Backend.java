package com.torrodex.client.renderer.backend;

import com.torrodex.client.resources.textures.BuiltinTexture;

import java.util.Arrays;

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
      glThread = Thread.currentThread();
      defaultTextureId = BuiltinTexture.getWhite().getId();
      Pipeline.initializeState();
      Primitive.initializeResources();
   }

   public static void shutdown() {
      Primitive.finalizeResources();
   }

   /**
    * Resets the per-frame statistics.
    */
   public static void beginFrame() {
      primitiveCount = 0;
      triangleCount = 0;
      lineCount = 0;
      pointCount = 0;
      Arrays.fill(primitiveCountQueue, 0);
      Arrays.fill(triangleCountQueue, 0);
   }

   /**
    * The statistics stay readable until the next beginFrame.
    */
   public static void endFrame() {
   }

   /**
    * @return true on the thread that owns the GL context
    */
   public static boolean isGLThread() {
      return Thread.currentThread() == glThread;
   }
}
