package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;

/**
 * Volcano eruption at (x, y) over the given radius in metres.
 */
public class VolcanoEruptEffect extends Effect {

   public VolcanoEruptEffect(World world, float x, float y, int radiusMeters) {
      super(world);
      throw new UnsupportedOperationException("not written yet");
   }
}
