package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;

/**
 * Tentacles rising from a tile until remove is called. Nothing in the client creates it yet.
 */
public class Tentacles extends Effect {

   public Tentacles(World world) {
      super(world);
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Ends the tentacles; the effect then removes itself.
    */
   public void remove() {
      throw new UnsupportedOperationException("not written yet");
   }
}
