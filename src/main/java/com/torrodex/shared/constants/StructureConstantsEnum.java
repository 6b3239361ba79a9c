package com.torrodex.shared.constants;

/**
 * Kinds of walls and fences, each with the short value the server sends.
 */
public enum StructureConstantsEnum {
   NO_WALL(0),
   WALL_PLAN(1),
   WALL_SOLID_WOODEN(2),
   WALL_SOLID_STONE(3),
   WALL_DOOR_WOODEN(4),
   WALL_DOOR_ARCHED_PLAN(5),
   WALL_DOOR_ARCHED_WOODEN_PLAN(6),
   WALL_DOOR_ARCHED_WOODEN(7),
   WALL_DOOR_ARCHED_STONE_DECORATED(8),
   WALL_RUBBLE(9),
   FENCE_PALISADE(20),
   FENCE_PALISADE_GATE(21),
   FENCE_STONEWALL_HIGH(22),
   FENCE_RUBBLE(23),
   FENCE_MAGIC_FIRE(24);

   private final short value;

   StructureConstantsEnum(final int value) {
      this.value = (short) value;
   }

   /**
    * The kind with this value, or NO_WALL for a value no kind has.
    */
   public static StructureConstantsEnum getEnumByValue(final short value) {
      for (StructureConstantsEnum type : values()) {
         if (type.value == value) {
            return type;
         }
      }
      return NO_WALL;
   }

   short getValue() {
      return this.value;
   }
}
