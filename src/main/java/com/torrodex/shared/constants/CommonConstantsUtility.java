package com.torrodex.shared.constants;

/**
 * Readable names of attached effect types, for log lines.
 */
public final class CommonConstantsUtility {
   /** Effects the server attaches to a creature or item, by type. */
   private static final String[] ATTACH_EFFECTS = {
      "light", "campfire", "transparency", "glow", "torch flames", "fire flame", "ice ring",
      "mushroom ring", "scorn of Libila", "heal", "smite", "heal"
   };

   private CommonConstantsUtility() {
   }

   public static String getAttachEffectDescription(final short type) {
      if (type >= 0 && type < ATTACH_EFFECTS.length) {
         return ATTACH_EFFECTS[type] + " (" + type + ")";
      }
      return "unknown attached effect (" + type + ")";
   }
}
