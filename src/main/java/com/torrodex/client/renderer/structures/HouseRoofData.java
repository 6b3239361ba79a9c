package com.torrodex.client.renderer.structures;

import com.torrodex.client.renderer.model.ModelResourceLoader;
import com.torrodex.shared.constants.StructureConstants;

/**
 * A roof piece of a house. HouseData picks its model and rotation from the neighbouring roof
 * pieces and lifts inner rings with the internal height offset.
 */
public final class HouseRoofData extends RoofData {
   private final HouseData house;
   private final byte specialRoofId;

   public HouseRoofData(long id, HouseData house, int x, int y, short heightOffset, byte layer, StructureConstants.FloorType roofType,
         StructureConstants.FloorMaterial roofMaterial, StructureConstants.FloorState roofState, float rotation, byte specialRoofId) {
      super(id, x, y, heightOffset, layer, roofType, roofMaterial, roofState);
      this.house = house;
      this.rotation = rotation;
      this.specialRoofId = specialRoofId;
      touch();
   }

   public float getRotation() {
      return this.rotation;
   }

   public void setRotation(float rotation) {
      this.rotation = rotation;
   }

   /** -1 when the roof is not a special piece. */
   public byte getSpecialRoofId() {
      return this.specialRoofId;
   }

   public void setInternalHOffset(float internalHOffset) {
      this.internalHOffset = internalHOffset;
   }

   /**
    * Switches to the named model; the listener moves with it, so the old model can no longer
    * report to this piece.
    */
   public void changeModel(String modelName) {
      model.removeLoadListener(this);
      model = ModelResourceLoader.getModel(modelName);
      model.addLoadListener(this);
      if (cell != null) {
         cell.structureUpdated(this);
      }
   }

   @Override
   public void remove() {
      model.removeLoadListener(this);
   }
}
