package com.torrodex.client.renderer.cell;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.effects.FireEffect;

/**
 * Campfire flames and light on an item, spread over the given radius; it follows the item.
 */
public class CampFireEffect extends FireEffect {

   public CampFireEffect(World world, CellRenderable item, float radius) {
      super(world, item, item.getXPos(), item.getYPos(), item.getHPos());
      setRadius(radius);
   }
}
