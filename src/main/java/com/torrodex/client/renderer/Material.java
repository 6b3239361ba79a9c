package com.torrodex.client.renderer;

/**
 * A shader program loaded by resource name ("material.*") with its default uniform bindings.
 */
public final class Material {
   /**
    * Loads all materials ahead of use.
    */
   public static void preload() {
      throw new UnsupportedOperationException("not written yet");
   }

   public static Material load(String name) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * @param defines source lines put in front of the shader sources, e.g. "#define USE_RARITY"
    */
   public static Material load(String name, String defines) {
      throw new UnsupportedOperationException("not written yet");
   }

   public static boolean gpuSkinningSupported() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * @return a new instance with its own uniform values
    */
   public MaterialInstance instance() {
      throw new UnsupportedOperationException("not written yet");
   }
}
