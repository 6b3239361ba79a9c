package com.torrodex.shared.constants;

/**
 * Bridge parts: their type, material and building state.
 */
public final class BridgeConstants {
   /** Icon ids of bridge parts follow one another from here, by material. */
   private static final int FIRST_ICON_ID = 320;

   private BridgeConstants() {
   }

   /**
    * A bridge part is one kind (abutment at a bank, bracing, support standing on the ground, or
    * a plain span) at one position across the bridge: a narrow bridge's only part with a wall on
    * each side, the left or right part of a wider bridge, or a side part, walled on one side as
    * its direction says.
    */
   public enum BridgeType {
      ABUTMENT_NARROW(0, Kind.ABUTMENT, Position.NARROW),
      ABUTMENT_LEFT(1, Kind.ABUTMENT, Position.LEFT),
      ABUTMENT_RIGHT(2, Kind.ABUTMENT, Position.RIGHT),
      ABUTMENT_SIDE(3, Kind.ABUTMENT, Position.SIDE),
      DOUBLE_ABUTMENT_NARROW(4, Kind.DOUBLE_ABUTMENT, Position.NARROW),
      DOUBLE_ABUTMENT_LEFT(5, Kind.DOUBLE_ABUTMENT, Position.LEFT),
      DOUBLE_ABUTMENT_RIGHT(6, Kind.DOUBLE_ABUTMENT, Position.RIGHT),
      DOUBLE_ABUTMENT_SIDE(7, Kind.DOUBLE_ABUTMENT, Position.SIDE),
      BRACING_NARROW(8, Kind.BRACING, Position.NARROW),
      BRACING_LEFT(9, Kind.BRACING, Position.LEFT),
      BRACING_RIGHT(10, Kind.BRACING, Position.RIGHT),
      BRACING_SIDE(11, Kind.BRACING, Position.SIDE),
      DOUBLE_BRACING_NARROW(12, Kind.DOUBLE_BRACING, Position.NARROW),
      DOUBLE_BRACING_LEFT(13, Kind.DOUBLE_BRACING, Position.LEFT),
      DOUBLE_BRACING_RIGHT(14, Kind.DOUBLE_BRACING, Position.RIGHT),
      DOUBLE_BRACING_SIDE(15, Kind.DOUBLE_BRACING, Position.SIDE),
      SUPPORT_NARROW(16, Kind.SUPPORT, Position.NARROW),
      SUPPORT_LEFT(17, Kind.SUPPORT, Position.LEFT),
      SUPPORT_RIGHT(18, Kind.SUPPORT, Position.RIGHT),
      SUPPORT_SIDE(19, Kind.SUPPORT, Position.SIDE),
      SPAN_NARROW(20, Kind.SPAN, Position.NARROW),
      SPAN_LEFT(21, Kind.SPAN, Position.LEFT),
      SPAN_RIGHT(22, Kind.SPAN, Position.RIGHT),
      SPAN_SIDE(23, Kind.SPAN, Position.SIDE);

      private enum Kind {
         ABUTMENT("abutment"),
         DOUBLE_ABUTMENT("double abutment"),
         BRACING("bracing"),
         DOUBLE_BRACING("double bracing"),
         SUPPORT("support"),
         SPAN("span");

         private final String displayName;

         Kind(final String displayName) {
            this.displayName = displayName;
         }
      }

      private enum Position {
         NARROW,
         LEFT,
         RIGHT,
         SIDE;
      }

      private final byte code;
      private final Kind kind;
      private final Position position;

      BridgeType(final int code, final Kind kind, final Position position) {
         this.code = (byte) code;
         this.kind = kind;
         this.position = position;
      }

      public byte getCode() {
         return this.code;
      }

      /**
       * The kind's name, such as "double abutment".
       */
      public String getName() {
         return this.kind.displayName;
      }

      /**
       * Parts that stand on the ground and are extended down to it.
       */
      public boolean isSupportType() {
         return this.kind == Kind.SUPPORT;
      }

      public boolean isAbutment() {
         return this.kind == Kind.ABUTMENT;
      }

      public boolean isDoubleAbutment() {
         return this.kind == Kind.DOUBLE_ABUTMENT;
      }

      public boolean isBracing() {
         return this.kind == Kind.BRACING;
      }

      public boolean isDoubleBracing() {
         return this.kind == Kind.DOUBLE_BRACING;
      }

      public boolean isNarrow() {
         return this.position == Position.NARROW;
      }

      public boolean isLeft() {
         return this.position == Position.LEFT;
      }

      public boolean isRight() {
         return this.position == Position.RIGHT;
      }

      public boolean isSide() {
         return this.position == Position.SIDE;
      }

      /**
       * The part's model, such as "model.structure.bridge.wood.abutment.narrow.plan".
       */
      public static String getModelName(final BridgeType type, final BridgeMaterial material, final BridgeState state) {
         return "model.structure.bridge." + material.name().toLowerCase() + "." + type.kind.name().toLowerCase() + "."
               + type.position.name().toLowerCase() + state.getModelSuffix();
      }

      /**
       * The model stacked under a support down to the ground, such as
       * "model.structure.bridge.slate.extension".
       */
      public static String getExtensionModelName(final BridgeType type, final BridgeMaterial material, final BridgeState state) {
         return "model.structure.bridge." + material.name().toLowerCase() + ".extension" + state.getModelSuffix();
      }

      /**
       * The icon of a part, which depends on its material only.
       */
      public static int getIconId(final BridgeType type, final BridgeMaterial material, final BridgeState state) {
         return FIRST_ICON_ID + material.ordinal();
      }
   }

   public enum BridgeMaterial {
      WOOD(1.0f),
      ROPE(0.5f),
      BRICK(2.0f),
      MARBLE(2.0f),
      POTTERY(2.0f),
      RENDERED(2.0f),
      ROUNDED_STONE(2.0f),
      SANDSTONE(2.0f),
      SLATE(2.0f);

      private final float extensionOffset;

      BridgeMaterial(final float extensionOffset) {
         this.extensionOffset = extensionOffset;
      }

      /**
       * How far below the deck the support extensions start, in world units.
       */
      public float getExtensionOffset() {
         return this.extensionOffset;
      }
   }

   public enum BridgeState {
      PLANNED(".plan"),
      BUILDING(".build"),
      COMPLETED("");

      private final String modelSuffix;

      BridgeState(final String modelSuffix) {
         this.modelSuffix = modelSuffix;
      }

      public boolean isBeingBuilt() {
         return this == BUILDING;
      }

      private String getModelSuffix() {
         return this.modelSuffix;
      }
   }
}
