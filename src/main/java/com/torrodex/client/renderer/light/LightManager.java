package com.torrodex.client.renderer.light;

import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.shaders.Program;

/**
 * Drives the GL secondary lights (GL_LIGHT1 and up) from the light sources near what is drawn.
 */
public class LightManager {
   public static void disableAllLights() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Switches off every light except the dominant GL_LIGHT0. Queue passes true after setting up
    * the dominant light and at the end of a queue, false when a queue has no light manager.
    */
   public static void disableAllSecondaryLights(boolean force) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * @param program the program the lights are for, or null for fixed function
    * @return how many secondary lights to set up, starting at firstLight
    */
   public static int getMaxSecondaryLights(LightManager lightManager, int firstLight, Program program) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * @return radius of the deferred light sphere of a light with this modifier
    */
   public static float getDeferredSphereRadius(int modifier) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void setupSecondaryLights(int firstLight, int count) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void renderDebug(Queue queue) {
      throw new UnsupportedOperationException("not written yet");
   }
}
