package com.torrodex.mesh;

/**
 * The tile data of grass-like tiles: growth stage in bits 0-1, flower type in bits 2-4. Under
 * trees and bushes bits 0-1 hold the stage of the grass there (GrowthTreeStage).
 */
public final class GrassData {
   /** Flower names by flower type; type 0 is no flowers. */
   private static final String[] FLOWER_NAMES = {
      "", "yellow flowers", "red flowers", "purple flowers", "white flowers", "blue flowers",
      "orange flowers", "pink flowers"
   };

   private GrassData() {
   }

   /**
    * The flower type 0-7 in bits 2-4; 0 means no flowers.
    */
   public static int getFlowerType(final byte data) {
      return (data >> 2) & 7;
   }

   /**
    * The name of the flowers, or "" when there are none.
    */
   public static String getFlowerTypeName(final byte data) {
      return FLOWER_NAMES[getFlowerType(data)];
   }

   /**
    * How tall grass, reed and kelp have grown.
    */
   public enum GrowthStage {
      SHORT,
      MEDIUM,
      TALL,
      WILD;

      /**
       * The stage in bits 0-1 of the tile data.
       */
      public static GrowthStage decodeTileData(final byte data) {
         return values()[data & 3];
      }
   }

   /**
    * How tall the grass under a tree or bush has grown; LAWN is kept trimmed.
    */
   public enum GrowthTreeStage {
      LAWN,
      SHORT,
      MEDIUM,
      TALL;

      /**
       * The stage in bits 0-1 of the tile data.
       */
      public static GrowthTreeStage decodeTileData(final byte data) {
         return values()[data & 3];
      }
   }
}
