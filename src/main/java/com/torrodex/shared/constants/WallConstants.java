package com.torrodex.shared.constants;

/**
 * Properties of each kind of wall and fence.
 */
public final class WallConstants {
   /** Icon ids of walls and fences follow one another from here, by kind. */
   private static final int FIRST_ICON_ID = 256;

   private WallConstants() {
   }

   /**
    * Whether the wall stops movement when closed; plans, rubble, magic fire and NO_WALL do not.
    */
   public static boolean isBlocking(final StructureConstantsEnum type) {
      switch (type) {
         case WALL_SOLID_WOODEN:
         case WALL_SOLID_STONE:
         case WALL_DOOR_WOODEN:
         case WALL_DOOR_ARCHED_WOODEN:
         case WALL_DOOR_ARCHED_STONE_DECORATED:
         case FENCE_PALISADE:
         case FENCE_PALISADE_GATE:
         case FENCE_STONEWALL_HIGH:
            return true;
         default:
            return false;
      }
   }

   /**
    * Whether the wall has a door that opens and closes.
    */
   public static boolean isGate(final StructureConstantsEnum type) {
      return type == StructureConstantsEnum.WALL_DOOR_WOODEN || type == StructureConstantsEnum.FENCE_PALISADE_GATE;
   }

   /**
    * The part of the 4-unit tile side left open in the middle: 0 for a closed wall, 0.5 for a
    * door or arch (a 2-unit gap), 1 for something that blocks nothing.
    */
   public static float getOpening(final StructureConstantsEnum type) {
      if (!isBlocking(type)) {
         return 1.0f;
      }
      switch (type) {
         case WALL_DOOR_WOODEN:
         case WALL_DOOR_ARCHED_WOODEN:
         case WALL_DOOR_ARCHED_STONE_DECORATED:
         case FENCE_PALISADE_GATE:
            return 0.5f;
         default:
            return 0.0f;
      }
   }

   /**
    * The collision height in world units.
    */
   public static float getCollisionHeight(final StructureConstantsEnum type) {
      switch (type) {
         case FENCE_PALISADE:
         case FENCE_STONEWALL_HIGH:
            return 5.0f;
         case FENCE_PALISADE_GATE:
            return 6.0f;
         case NO_WALL:
         case WALL_RUBBLE:
         case FENCE_RUBBLE:
            return 0.5f;
         default:
            return 3.0f;
      }
   }

   /**
    * The collision thickness in world units.
    */
   public static float getCollisionThickness(final StructureConstantsEnum type) {
      switch (type) {
         case WALL_SOLID_STONE:
         case WALL_DOOR_ARCHED_STONE_DECORATED:
         case FENCE_PALISADE:
         case FENCE_PALISADE_GATE:
            return 0.25f;
         case FENCE_STONEWALL_HIGH:
            return 0.4f;
         default:
            return 0.2f;
      }
   }

   /**
    * Half the collision thickness as a part of the 4-unit tile side.
    */
   public static float getCollisionWidth(final StructureConstantsEnum type) {
      return getCollisionThickness(type) / 8.0f;
   }

   public static String getName(final StructureConstantsEnum type) {
      switch (type) {
         case NO_WALL:
            return "No wall";
         case WALL_PLAN:
            return "Wall plan";
         case WALL_SOLID_WOODEN:
            return "Wooden wall";
         case WALL_SOLID_STONE:
            return "Stone wall";
         case WALL_DOOR_WOODEN:
            return "Wooden door";
         case WALL_DOOR_ARCHED_PLAN:
            return "Stone arch plan";
         case WALL_DOOR_ARCHED_WOODEN_PLAN:
            return "Wooden arch plan";
         case WALL_DOOR_ARCHED_WOODEN:
            return "Wooden arch";
         case WALL_DOOR_ARCHED_STONE_DECORATED:
            return "Decorated stone arch";
         case WALL_RUBBLE:
         case FENCE_RUBBLE:
            return "Rubble";
         case FENCE_PALISADE:
            return "Palisade";
         case FENCE_PALISADE_GATE:
            return "Palisade gate";
         case FENCE_STONEWALL_HIGH:
            return "High stone wall";
         case FENCE_MAGIC_FIRE:
            return "Magic fire";
         default:
            throw new IllegalArgumentException("No name for " + type);
      }
   }

   /**
    * The texture of the distant billboard, such as "img.texture.structure.fence.palisade".
    */
   public static String getTextureName(final StructureConstantsEnum type) {
      return "img.texture.structure." + getResourcePart(type);
   }

   /**
    * The model, such as "model.structure.wall.solid.wooden", with ".decayed" from damage 60 on.
    * The height does not change the model.
    */
   public static String getModelName(final StructureConstantsEnum type, final float damage, final int height) {
      return "model.structure." + getResourcePart(type) + (damage >= 60.0f ? ".decayed" : "");
   }

   private static String getResourcePart(final StructureConstantsEnum type) {
      return type.name().toLowerCase().replace('_', '.');
   }

   public static int getIconId(final StructureConstantsEnum type) {
      return FIRST_ICON_ID + type.ordinal();
   }

   /**
    * The value of the wall kind for a house wall of this type and material: "wood" gives the
    * wooden kinds, any other material the stone ones.
    */
   public static short translateWallType(final StructureTypeEnum type, final String material) {
      final boolean wooden = "wood".equals(material);
      final StructureConstantsEnum result;
      switch (type) {
         case PLAN:
            result = StructureConstantsEnum.WALL_PLAN;
            break;
         case SOLID:
            result = wooden ? StructureConstantsEnum.WALL_SOLID_WOODEN : StructureConstantsEnum.WALL_SOLID_STONE;
            break;
         case DOOR:
            result = StructureConstantsEnum.WALL_DOOR_WOODEN;
            break;
         case ARCHED_PLAN:
            result = wooden ? StructureConstantsEnum.WALL_DOOR_ARCHED_WOODEN_PLAN : StructureConstantsEnum.WALL_DOOR_ARCHED_PLAN;
            break;
         case ARCHED:
            result = wooden ? StructureConstantsEnum.WALL_DOOR_ARCHED_WOODEN : StructureConstantsEnum.WALL_DOOR_ARCHED_STONE_DECORATED;
            break;
         case RUBBLE:
            result = StructureConstantsEnum.WALL_RUBBLE;
            break;
         default:
            result = StructureConstantsEnum.NO_WALL;
            break;
      }
      return result.getValue();
   }
}
