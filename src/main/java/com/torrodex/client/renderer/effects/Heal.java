package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.cell.CellRenderable;

/**
 * Healing spell visual on the target renderable.
 */
public class Heal extends Effect {

   public Heal(World world, CellRenderable target) {
      super(world);
      throw new UnsupportedOperationException("not written yet");
   }
}
