package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;

/**
 * Ice pillar standing on a tile until removeIcePillar is called.
 */
public class IcePillar extends Effect {

   public IcePillar(World world, int tileX, int tileY, int layer) {
      super(world);
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Ends the pillar; the effect then removes itself.
    */
   public void removeIcePillar() {
      throw new UnsupportedOperationException("not written yet");
   }
}
