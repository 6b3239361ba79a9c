/*
 * Checks how a single tile data byte packs several fields for trees, grass and crop fields.
 * FoliageAge, GrassData and FieldData each decode their own bits from the same byte.
 */
package com.torrodex.mesh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TileDataTest {

   @Test
   void treeDataHoldsAgeInTheHighBitsAndTheGrassStageInTheLowBits() {
      // age 14 (OVERAGED), harvestable bit, grass stage 2 (MEDIUM)
      final byte data = (byte) 0xEA;
      assertEquals(14, FoliageAge.getAgeAsByte(data));
      assertSame(FoliageAge.OVERAGED, FoliageAge.getFoliageAge(data));
      assertSame(GrassData.GrowthTreeStage.MEDIUM, GrassData.GrowthTreeStage.decodeTileData(data));
      // Age ids rise with age, so young stages compare below mature ones.
      assertTrue(FoliageAge.YOUNG_FOUR.getAgeId() < FoliageAge.MATURE_SPROUTING.getAgeId());
   }

   @Test
   void grassDataHoldsGrowthStageAndFlowers() {
      // flower type 5, stage 3 (WILD)
      final byte data = (byte) ((5 << 2) | 3);
      // The stage sits in the two low bits and the flower type above them: (5 << 2) | 3 is 23.
      assertSame(GrassData.GrowthStage.WILD, GrassData.GrowthStage.decodeTileData(data));
      assertEquals(5, GrassData.getFlowerType(data));
      assertEquals("", GrassData.getFlowerTypeName((byte) 3));
   }

   @Test
   void fieldDataHoldsCropAgeAndTending() {
      // tended, age 5, crop 3
      final byte data = (byte) (0x80 | (5 << 4) | 3);
      // The same low bits read as 3 on TILE_FIELD and as 19, which is 16 more, on TILE_FIELD2.
      assertEquals(3, FieldData.getType(Tiles.Tile.TILE_FIELD, data));
      assertEquals(19, FieldData.getType(Tiles.Tile.TILE_FIELD2, data));
      assertEquals(5, FieldData.getAge(data));
      assertTrue(FieldData.isTended(data));
      // 0x70 sets the age bits to 7 but leaves the top bit clear, so the field reads as untended.
      assertFalse(FieldData.isTended((byte) 0x70));
   }
}
