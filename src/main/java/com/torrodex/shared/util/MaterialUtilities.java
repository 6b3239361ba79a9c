package com.torrodex.shared.util;

/**
 * Names of materials by material id.
 */
public final class MaterialUtilities {
   /** Material names by id; id 0 is no known material. */
   private static final String[] MATERIALS = {
      "unknown", "wood", "stone", "iron", "steel", "copper", "bronze", "tin", "gold", "silver",
      "lead", "zinc", "brass", "leather", "cotton", "wool", "clay", "pottery", "glass", "marble",
      "slate", "sandstone", "bone", "flesh", "paper", "straw"
   };

   /** Dragon colours by name with their RGB (0-255). */
   private static final String[] DRAGON_COLOURS = {"red", "black", "green", "blue", "white"};
   private static final int[][] DRAGON_RGB = {
      {200, 30, 30}, {30, 30, 30}, {30, 150, 40}, {30, 60, 200}, {230, 230, 230}
   };

   private MaterialUtilities() {
   }

   /**
    * The material's name, "unknown" for an id with no material.
    */
   public static String getMaterialString(final byte material) {
      if (material > 0 && material < MATERIALS.length) {
         return MATERIALS[material];
      }
      return "unknown";
   }

   /**
    * The model name suffix for dragon leather of this colour (components 0-255): the nearest
    * dragon colour after a dot, such as ".red".
    */
   public static String getDragonLeatherMaterialNameFromColour(final float red, final float green, final float blue) {
      int best = 0;
      float bestDistance = Float.MAX_VALUE;
      for (int i = 0; i < DRAGON_RGB.length; i++) {
         final float dr = red - DRAGON_RGB[i][0];
         final float dg = green - DRAGON_RGB[i][1];
         final float db = blue - DRAGON_RGB[i][2];
         final float distance = dr * dr + dg * dg + db * db;
         if (distance < bestDistance) {
            bestDistance = distance;
            best = i;
         }
      }
      return "." + DRAGON_COLOURS[best];
   }
}
