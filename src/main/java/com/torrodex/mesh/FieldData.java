package com.torrodex.mesh;

/**
 * The tile data of fields: crop in bits 0-3, age 0-7 in bits 4-6, tended flag in bit 7. A
 * TILE_FIELD holds crops 0-15 and a TILE_FIELD2 crops 16-31.
 */
public final class FieldData {
   /** Crop names by crop type. */
   private static final String[] CROP_NAMES = {
      "Barley", "Wheat", "Rye", "Oat", "Corn", "Pumpkin", "Potato", "Cotton", "Hemp", "Garlic",
      "Onion", "Rice", "Strawberries", "Carrot", "Cabbage", "Tomato", "Sugar beet", "Lettuce",
      "Peas", "Cucumber"
   };

   /** Age names by age. */
   private static final String[] AGE_NAMES = {
      "freshly sown", "sprouting", "growing", "halfway", "almost ripe", "ripe", "overripe",
      "withered"
   };

   private FieldData() {
   }

   /**
    * The crop type 0-31: bits 0-3, plus 16 on a TILE_FIELD2.
    */
   public static int getType(final Tiles.Tile tile, final byte data) {
      return (data & 0xF) + (tile == Tiles.Tile.TILE_FIELD2 ? 16 : 0);
   }

   /**
    * The crop's name, or "Unknown" for a crop type with no name.
    */
   public static String getTypeName(final Tiles.Tile tile, final byte data) {
      return getCropName(getType(tile, data));
   }

   private static String getCropName(final int type) {
      return type < CROP_NAMES.length ? CROP_NAMES[type] : "Unknown";
   }

   /**
    * The age 0-7 in bits 4-6.
    */
   public static int getAge(final byte data) {
      return (data >> 4) & 7;
   }

   public static String getAgeName(final byte data) {
      return AGE_NAMES[getAge(data)];
   }

   /**
    * Bit 7.
    */
   public static boolean isTended(final byte data) {
      return (data & 0x80) != 0;
   }

   /**
    * The sprite texture of a crop type, such as "img.texture.crop.sugarbeet".
    */
   public static String getModelResourceName(final int type) {
      return "img.texture.crop." + getCropName(type).toLowerCase().replace(" ", "");
   }
}
