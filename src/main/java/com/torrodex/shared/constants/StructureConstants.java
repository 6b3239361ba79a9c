package com.torrodex.shared.constants;

/**
 * Floors, roofs and staircases of houses.
 */
public final class StructureConstants {
   private StructureConstants() {
   }

   public enum FloorType {
      FLOOR,
      ROOF,
      STAIRCASE,
      WIDE_STAIRCASE,
      WIDE_STAIRCASE_LEFT,
      WIDE_STAIRCASE_RIGHT,
      WIDE_STAIRCASE_BOTH,
      LEFT_STAIRCASE,
      RIGHT_STAIRCASE,
      CLOCKWISE_STAIRCASE,
      ANTICLOCKWISE_STAIRCASE,
      CLOCKWISE_STAIRCASE_WITH,
      ANTICLOCKWISE_STAIRCASE_WITH;

      /**
       * Every type but FLOOR and ROOF.
       */
      public boolean isStair() {
         return this != FLOOR && this != ROOF;
      }

      /**
       * The model of a floor, roof or staircase: "model.structure.floor.wood",
       * "model.structure.roof.stone.plan", "model.structure.floor.staircase.wood.build".
       */
      public static String getModelName(final FloorType type, final FloorMaterial material, final FloorState state) {
         final String kind;
         if (type == ROOF) {
            kind = "roof";
         } else if (type == FLOOR) {
            kind = "floor";
         } else {
            kind = "floor." + type.name().toLowerCase();
         }
         return "model.structure." + kind + "." + material.name().toLowerCase() + state.getModelSuffix();
      }
   }

   public enum FloorMaterial {
      WOOD,
      STONE,
      /** A staircase standing on its own, not part of a floor. */
      STANDALONE;
   }

   public enum FloorState {
      PLANNING(".plan"),
      BUILDING(".build"),
      COMPLETED("");

      private final String modelSuffix;

      FloorState(final String modelSuffix) {
         this.modelSuffix = modelSuffix;
      }

      private String getModelSuffix() {
         return this.modelSuffix;
      }
   }
}
