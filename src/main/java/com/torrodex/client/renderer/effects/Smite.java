package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.cell.CellRenderable;

/**
 * Smite spell visual on the target renderable.
 */
public class Smite extends Effect {

   public Smite(World world, CellRenderable target) {
      super(world);
      throw new UnsupportedOperationException("not written yet");
   }
}
