package com.torrodex.client.renderer.light;

import com.torrodex.client.game.World;

/**
 * Lighting of the Valrei fight scene.
 */
public final class ValreiFightLightManager extends MasterLightManager {
   public ValreiFightLightManager(World world) {
      super(world);
   }
}
