package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.cell.CellRenderable;

/**
 * Ring of ice rising around the target renderable; it lasts duration ticks.
 */
public class IceRing extends Effect {

   public IceRing(World world, CellRenderable target, float duration) {
      super(world);
      throw new UnsupportedOperationException("not written yet");
   }
}
