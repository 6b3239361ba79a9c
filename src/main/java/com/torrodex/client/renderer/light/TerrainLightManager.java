package com.torrodex.client.renderer.light;

import com.torrodex.client.game.World;

/**
 * Secondary lights of one terrain quadrant, taken from the layer's master light manager.
 */
public final class TerrainLightManager extends LightManager {
   private final MasterLightManager master;
   private final World world;

   public TerrainLightManager(MasterLightManager master, World world) {
      this.master = master;
      this.world = world;
   }

   @Override
   protected LightReference[] getSecondaryLights() {
      return master.getLightSources();
   }

   @Override
   protected World getWorld() {
      return world;
   }
}
