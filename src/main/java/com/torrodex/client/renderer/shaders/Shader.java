package com.torrodex.client.renderer.shaders;

/**
 * Shader source handling shared by all programs.
 */
public final class Shader {
   private Shader() {
   }

   /**
    * Sets the defines put in front of every shader source.
    *
    * @param maxLights number of secondary lights the shaders handle
    */
   public static void initializeDefines(int maxLights) {
      throw new UnsupportedOperationException("not written yet");
   }
}
