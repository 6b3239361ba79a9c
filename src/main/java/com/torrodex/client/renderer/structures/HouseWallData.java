package com.torrodex.client.renderer.structures;

import com.torrodex.shared.constants.StructureConstantsEnum;

/**
 * A wall of a house, real or a placeholder on an outline edge (type NO_WALL).
 */
public final class HouseWallData extends WallData {
   private final HouseData house;
   /** Name shown for doors, or null. */
   private final String doorName;

   public HouseWallData(long id, HouseData house, int x, int y, int heightOffset, byte dir, StructureConstantsEnum type, boolean reversed,
         byte layer, String doorName, boolean overrideReverse) {
      super(id, x, y, heightOffset, dir, type, reversed, layer, overrideReverse);
      this.house = house;
      this.doorName = doorName;
   }
}
