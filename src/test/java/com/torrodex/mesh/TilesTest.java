/*
 * Checks the long ids that Tiles builds for tiles, corners, borders, border objects, fences,
 * walls, floors and bridge parts. Each id decodes back to the same x and y, and no two kinds
 * collide on one tile. It also checks the Tile lookup table by signed and unsigned id, and which
 * cave tiles count as solid.
 */
package com.torrodex.mesh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TilesTest {

   @Test
   void everyIdDecodesBackToItsTileAndNoTwoKindsClash() {
      // 65000 is above the largest signed short, so decoding it back shows that x keeps its top
      // bit.
      final int x = 65000;
      final int y = 1234;
      final byte cave = -1;
      final long[] ids = {
         Tiles.getTileId(x, y, 0),
         Tiles.getTileId(x, y, 0, false),
         Tiles.getTileCornerId(x, y, 30, cave),
         Tiles.getBorderId(x, y, 30, cave, Tiles.TileBorderDirection.DIR_DOWN.getCode()),
         Tiles.getBorderObjectId(x, y, 0, cave, 1, (byte) 17),
         Tiles.getFenceId(x, y, -30, (byte) 0, (byte) 2),
         Tiles.getHouseWallId(x, y, 60, (byte) 0, (byte) 1),
         Tiles.getFloorId(x, y, 60, (byte) 0),
         Tiles.getBridgePartId(x, y, 120, (byte) 0, Tiles.TileBorderDirection.CORNER.getCode())
      };
      // If any two kinds encoded to the same id, the set would end up with fewer than ids.length
      // entries.
      final Set<Long> distinct = new HashSet<>();
      for (long id : ids) {
         assertEquals(x, Tiles.decodeTileX(id));
         assertEquals(y, Tiles.decodeTileY(id));
         distinct.add(id);
      }
      assertEquals(ids.length, distinct.size());
      // Only the direction differs: a tile's north and west cave walls are kept apart.
      assertTrue(Tiles.getBorderObjectId(x, y, 0, cave, 0, (byte) 17) != Tiles.getBorderObjectId(x, y, 0, cave, 1, (byte) 17));
   }

   @Test
   void tilesAreFoundByTheirIdSignedOrNot() {
      final Tiles.Tile[] tiles = Tiles.Tile.getTiles();
      // The table has 256 entries, one per byte value, so an unsigned int id indexes it directly.
      assertEquals(256, tiles.length);
      for (Tiles.Tile tile : Tiles.Tile.values()) {
         assertSame(tile, tiles[tile.getIntId()]);
         // getTile accepts both the signed byte id and the int from getIntId and returns the same
         // tile for each.
         assertSame(tile, Tiles.getTile(tile.id));
         assertSame(tile, Tiles.getTile(tile.getIntId()));
      }
      // Byte -1, which is index 255 unsigned, has no tile, so the lookup gives null.
      assertNull(Tiles.getTile((byte) -1));
   }

   @Test
   void onlyOpenCaveTilesAreNotSolid() {
      assertTrue(!Tiles.isSolidCave(Tiles.Tile.TILE_CAVE) && !Tiles.isSolidCave(Tiles.Tile.TILE_CAVE_EXIT));
      assertTrue(Tiles.isSolidCave(Tiles.Tile.TILE_ROCK));
      assertTrue(Tiles.isVisibleMineDoor(Tiles.Tile.TILE_MINE_DOOR_STONE.getIntId()));
   }
}
