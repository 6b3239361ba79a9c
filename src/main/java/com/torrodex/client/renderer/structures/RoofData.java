package com.torrodex.client.renderer.structures;

import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.model.ModelResourceLoader;
import com.torrodex.shared.constants.StructureConstants;

/**
 * A roof piece over one tile. Roofs share the floor types, materials and states. The piece sits
 * internalHOffset above its height offset and is turned about the tile centre by rotation degrees.
 */
public abstract class RoofData extends ModelStructureData {
   public final StructureConstants.FloorType roofType;
   public final StructureConstants.FloorMaterial roofMaterial;
   public final StructureConstants.FloorState roofState;
   protected float rotation;
   /** Extra height of inner roof rings, in world units. */
   protected float internalHOffset;

   protected RoofData(long id, int x, int y, int heightOffset, byte layer, StructureConstants.FloorType roofType,
         StructureConstants.FloorMaterial roofMaterial, StructureConstants.FloorState roofState) {
      super(id, x, y, heightOffset, layer, ModelResourceLoader.getModel(StructureConstants.FloorType.getModelName(roofType, roofMaterial, roofState)),
            cutOutState());
      this.roofType = roofType;
      this.roofMaterial = roofMaterial;
      this.roofState = roofState;
      touch();
   }

   /**
    * Places the piece at its height above the tile corner's ground.
    */
   @Override
   public void touch() {
      float groundHeight = terrainBuffer.getInterpolatedHeight(xTile * 4, yTile * 4);
      setPos(xTile * 4, groundHeight + heightOffset / 10.0f + internalHOffset, yTile * 4);
      getVolume().set(xTile * 4, getHPos(), yTile * 4, (xTile + 1) * 4, getHPos() + 4.0f, (yTile + 1) * 4);
      renderTransform.translation.set(getXPos() + 2.0f - world.getRenderOriginX(), getHPos(), getYPos() + 2.0f - world.getRenderOriginY());
      renderTransform.rotation.fromAngles(0.0f, (float) Math.toRadians(-rotation), 0.0f);
      renderModelMatrix.fromTransform(renderTransform);
   }

   @Override
   public boolean isStatic() {
      return true;
   }

   /**
    * "Wood roof", "Planned stone roof", "Wood roof being built".
    */
   @Override
   public String getHoverName() {
      return FloorData.hoverName(roofMaterial.name().toLowerCase() + " roof", roofState);
   }

   @Override
   public void getHoverDescription(PickData pd) {
      pd.addDevText("x,y = [" + xTile + ", " + yTile + "] hOffs=" + heightOffset + " rot=" + rotation);
      pd.addDevText("id: " + getId() + "  layer: " + getLayer());
   }
}
