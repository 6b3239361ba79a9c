package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;

/**
 * Fungus trap growing on a tile, lifted by heightOffset, until remove is called.
 */
public class FungusTrap extends Effect {

   public FungusTrap(World world, int tileX, int tileY, int layer, int heightOffset) {
      super(world);
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Ends the trap; the effect then removes itself.
    */
   public void remove() {
      throw new UnsupportedOperationException("not written yet");
   }
}
