package com.torrodex.mesh;

/**
 * The age of a tree or bush, kept in bits 4-7 of its tile data, in age order.
 */
public enum FoliageAge {
   YOUNG_ONE("young"),
   YOUNG_TWO("young"),
   YOUNG_THREE("young"),
   YOUNG_FOUR("young"),
   MATURE_ONE("mature"),
   MATURE_TWO("mature"),
   MATURE_THREE("mature"),
   MATURE_SPROUTING("mature, sprouting"),
   OLD_ONE("old"),
   OLD_ONE_SPROUTING("old, sprouting"),
   OLD_TWO("old"),
   OLD_TWO_SPROUTING("old, sprouting"),
   VERY_OLD("very old"),
   VERY_OLD_SPROUTING("very old, sprouting"),
   OVERAGED("overaged"),
   SHRIVELLED("shrivelled");

   private final String ageName;

   FoliageAge(final String ageName) {
      this.ageName = ageName;
   }

   /**
    * The age as 0-15, the value in the tile data.
    */
   public byte getAgeId() {
      return (byte) ordinal();
   }

   public String getAgeName() {
      return this.ageName;
   }

   public static FoliageAge getFoliageAge(final byte data) {
      return values()[getAgeAsByte(data)];
   }

   /**
    * The age 0-15 in bits 4-7 of the tile data.
    */
   public static byte getAgeAsByte(final byte data) {
      return (byte) ((data >> 4) & 0xF);
   }
}
