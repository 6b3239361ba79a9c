package com.torrodex.shared.util;

/**
 * The type bits the server sends with each item.
 */
public final class ItemTypeUtilites {
   private static final int CONTAINER = 0x1;
   private static final int NODROP = 0x2;
   private static final int BODYPART = 0x4;
   private static final int WOUND = 0x8;
   private static final int INVENTORY_GROUP = 0x10;
   private static final int TWO_HANDED = 0x20;
   private static final int TOOLBELT_IGNORE_CONTENTS = 0x40;
   private static final int SHOWS_SLOPES = 0x80;

   private ItemTypeUtilites() {
   }

   public static boolean isContainer(final short typeBits) {
      return (typeBits & CONTAINER) != 0;
   }

   public static boolean isNodrop(final short typeBits) {
      return (typeBits & NODROP) != 0;
   }

   public static boolean isBodypart(final short typeBits) {
      return (typeBits & BODYPART) != 0;
   }

   public static boolean isWound(final short typeBits) {
      return (typeBits & WOUND) != 0;
   }

   public static boolean isInventoryGroup(final short typeBits) {
      return (typeBits & INVENTORY_GROUP) != 0;
   }

   public static boolean isTwoHanded(final short typeBits) {
      return (typeBits & TWO_HANDED) != 0;
   }

   /**
    * Whether a toolbelt slot holding this item leaves its contents out.
    */
   public static boolean toolbeltIgnoreContents(final short typeBits) {
      return (typeBits & TOOLBELT_IGNORE_CONTENTS) != 0;
   }

   /**
    * Whether holding this item shows the slope of the tile under the mouse.
    */
   public static boolean doesShowSlopes(final short typeBits) {
      return (typeBits & SHOWS_SLOPES) != 0;
   }
}
