package com.torrodex.client.renderer.structures;

import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.model.ModelResourceLoader;
import com.torrodex.shared.constants.StructureConstants;

import javax.vecmath.Matrix4f;

/**
 * A floor, stair or staircase on one tile, at a height offset above the ground (in tenths; a storey
 * is 30). It stands at the tile's north-west corner, turned by dir (0 north, 2 east, 4 south, 6
 * west, in eighth turns). The matrices are in tile-local space, 0 to 4 across and height second,
 * as the collision boxes use them: stairs climb one storey (3 units) across the tile towards dir.
 */
public abstract class FloorData extends ModelStructureData {
   private static final float STOREY = 3.0f;
   private static final float TILE = 4.0f;

   protected final StructureConstants.FloorType type;
   protected final StructureConstants.FloorMaterial material;
   protected final StructureConstants.FloorState state;
   protected final byte dir;

   protected FloorData(long id, int x, int y, int heightOffset, byte layer, StructureConstants.FloorType type,
         StructureConstants.FloorMaterial material, StructureConstants.FloorState state, byte dir) {
      super(id, x, y, heightOffset, layer, ModelResourceLoader.getModel(StructureConstants.FloorType.getModelName(type, material, state)),
            cutOutState());
      this.type = type;
      this.material = material;
      this.state = state;
      this.dir = dir;
      touch();
   }

   public StructureConstants.FloorType getType() {
      return this.type;
   }

   public StructureConstants.FloorMaterial getMaterial() {
      return this.material;
   }

   public byte getDir() {
      return this.dir;
   }

   public boolean isCompleted() {
      return this.state == StructureConstants.FloorState.COMPLETED;
   }

   /**
    * Whether the floor lies on the ground surface of tile (tx, ty).
    */
   public boolean isOnTileSurface(int tx, int ty) {
      return getLayer() == 0 && this.xTile == tx && this.yTile == ty;
   }

   /**
    * Tile-local transform of the stair strip: stairs rise along their direction.
    */
   public Matrix4f getStaircaseMatrix() {
      Matrix4f mat = new Matrix4f();
      mat.setIdentity();
      if (!type.isStair() || isSpiral()) {
         return mat;
      }
      float rise = STOREY / TILE;
      switch (dir) {
         case 0:
            mat.m12 = -rise;
            mat.m13 = STOREY;
            break;
         case 2:
            mat.m10 = rise;
            break;
         case 4:
            mat.m12 = rise;
            break;
         default:
            mat.m10 = -rise;
            mat.m13 = STOREY;
            break;
      }
      return mat;
   }

   /**
    * Tile-local transform of the floor's slope: floors, and the floor pieces around a staircase,
    * lie flat at their height.
    */
   public Matrix4f getSlopeMatrix() {
      Matrix4f mat = new Matrix4f();
      mat.setIdentity();
      return mat;
   }

   /**
    * The four ramps of a spiral staircase each lift a quarter storey above the one before.
    */
   public Matrix4f getSpiralRampMatrix(boolean anticlockwise, int ramp) {
      Matrix4f mat = new Matrix4f();
      mat.setIdentity();
      mat.m13 = ramp * STOREY / 4.0f;
      return mat;
   }

   /**
    * The corner platforms lie half way between the ramps around them.
    */
   public Matrix4f getSpiralPlatformMatrix(int platform) {
      Matrix4f mat = new Matrix4f();
      mat.setIdentity();
      mat.m13 = (platform + 0.5f) * STOREY / 4.0f;
      return mat;
   }

   private boolean isSpiral() {
      return type == StructureConstants.FloorType.CLOCKWISE_STAIRCASE || type == StructureConstants.FloorType.ANTICLOCKWISE_STAIRCASE
            || type == StructureConstants.FloorType.CLOCKWISE_STAIRCASE_WITH || type == StructureConstants.FloorType.ANTICLOCKWISE_STAIRCASE_WITH;
   }

   /**
    * Places the floor at its height above the tile corner's ground.
    */
   @Override
   public void touch() {
      float groundHeight = terrainBuffer.getInterpolatedHeight(xTile * 4, yTile * 4);
      setPos(xTile * 4, groundHeight + heightOffset / 10.0f, yTile * 4);
      getVolume().set(xTile * 4, getHPos() - 0.5f, yTile * 4, (xTile + 1) * 4, getHPos() + STOREY + 0.5f, (yTile + 1) * 4);
      // The model turns about the tile centre by dir eighth turns.
      renderTransform.translation.set(getXPos() + 2.0f - world.getRenderOriginX(), getHPos(), getYPos() + 2.0f - world.getRenderOriginY());
      renderTransform.rotation.fromAngles(0.0f, (float) Math.toRadians(-dir * 45.0), 0.0f);
      renderModelMatrix.fromTransform(renderTransform);
   }

   @Override
   public boolean isStatic() {
      return true;
   }

   /**
    * "Wood floor", "Planned stone staircase", "Wood roof being built".
    */
   @Override
   public String getHoverName() {
      String kind = type == StructureConstants.FloorType.FLOOR ? "floor" : type.name().toLowerCase().replace('_', ' ');
      return hoverName(material.name().toLowerCase() + " " + kind, state);
   }

   /** The name as shown in the state: "Planned stone floor", "Stone floor being built", "Stone floor". */
   static String hoverName(String name, StructureConstants.FloorState state) {
      if (state == StructureConstants.FloorState.PLANNING) {
         return "Planned " + name;
      }
      name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
      return state == StructureConstants.FloorState.BUILDING ? name + " being built" : name;
   }

   @Override
   public void getHoverDescription(PickData pd) {
      pd.addDevText("x,y = [" + xTile + ", " + yTile + "] hOffs=" + heightOffset + " dir=" + dir);
      pd.addDevText("id: " + getId() + "  layer: " + getLayer());
   }
}
