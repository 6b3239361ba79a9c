package com.torrodex.client.renderer.structures;

import com.torrodex.shared.constants.StructureConstants;

/**
 * A floor that belongs to a house.
 */
public final class HouseFloorData extends FloorData {
   private final HouseData house;

   public HouseFloorData(long id, HouseData house, int x, int y, short heightOffset, StructureConstants.FloorType type,
         StructureConstants.FloorMaterial material, StructureConstants.FloorState state, byte layer, byte dir) {
      super(id, x, y, heightOffset, layer, type, material, state, dir);
      this.house = house;
   }

   /**
    * The house takes the floor out of the renderer and collision; the model stops reporting to it.
    */
   @Override
   public void remove() {
      getModelWrapper().removeLoadListener(this);
   }
}
