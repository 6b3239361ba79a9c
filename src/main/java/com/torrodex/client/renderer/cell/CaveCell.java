package com.torrodex.client.renderer.cell;

import com.torrodex.client.game.World;

/**
 * Cell of the cave grid (layer -1). Caves have no trees, and Cell leaves cave cells out of
 * occlusion culling.
 */
public final class CaveCell extends Cell {

   public CaveCell(World world) {
      super(world, -1);
   }

   @Override
   boolean updateTrees() {
      return false;
   }
}
