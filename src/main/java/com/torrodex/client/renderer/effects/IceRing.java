package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.cell.CellRenderable;

/**
 * Ring of ice rising around the target renderable: MushroomRing with the ice ring model.
 */
public class IceRing extends MushroomRing {
   public IceRing(World world, CellRenderable target, float duration) {
      super(world, target, duration, "model.spell.icering");
   }
}
