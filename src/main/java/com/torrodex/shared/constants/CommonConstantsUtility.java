package com.torrodex.shared.constants;

/**
 * Readable names of effect types, for log lines.
 */
public final class CommonConstantsUtility {
   /** Effects the server places in the world, by type. */
   private static final String[] EFFECTS = {
      "fire", "lightning bolt", "light beam", "light beam", "christmas lights",
      "fireworks", "fireworks", "fireworks", "fireworks", "fireworks"
   };

   /** Effects the server attaches to a creature or item, by type. */
   private static final String[] ATTACH_EFFECTS = {
      "light", "campfire", "transparency", "glow", "torch flames", "fire flame", "ice ring",
      "mushroom ring", "scorn of Libila", "heal", "smite", "heal"
   };

   private CommonConstantsUtility() {
   }

   public static String getEffectDescription(final short type) {
      switch (type) {
         case 16:
         case 17:
            return "global warning";
         case 19:
            return "item spawn";
         case 20:
         case 21:
         case 22:
         case 23:
            return "challenge destruction";
         case 24:
            return "capture tower";
         case 25:
            return "rift spawn";
         case 26:
            return "projectile landing";
         case 27:
            return "custom particle effect";
         default:
            return describe(EFFECTS, type, "effect");
      }
   }

   public static String getAttachEffectDescription(final short type) {
      return describe(ATTACH_EFFECTS, type, "attached effect");
   }

   private static String describe(final String[] names, final short type, final String what) {
      if (type >= 0 && type < names.length) {
         return names[type] + " (" + type + ")";
      }
      return "unknown " + what + " (" + type + ")";
   }
}
