package com.torrodex.client.renderer.light;

import com.torrodex.client.game.World;

import java.nio.FloatBuffer;

/**
 * Light manager of the surface layer, with the sun.
 */
public final class SurfaceLightManager extends MasterLightManager {
   public SurfaceLightManager(World world) {
      super(world);
   }

   /**
    * Puts the sun light (16 floats) for the deferred directional light pass.
    */
   public void addSunLight(FloatBuffer buffer) {
      throw new UnsupportedOperationException("not written yet");
   }
}
