package com.torrodex.client.renderer.structures;

import com.torrodex.shared.constants.StructureConstants;

/**
 * A roof piece of a house. HouseData picks its model and rotation from the neighbouring roof
 * pieces and lifts inner rings with the internal height offset.
 */
public final class HouseRoofData extends RoofData {
   private final HouseData house;
   private float rotation;
   private final byte specialRoofId;
   /** Extra height of inner roof rings, in world units. */
   private float internalHOffset;

   public HouseRoofData(long id, HouseData house, int x, int y, short heightOffset, byte layer, StructureConstants.FloorType roofType,
         StructureConstants.FloorMaterial roofMaterial, StructureConstants.FloorState roofState, float rotation, byte specialRoofId) {
      super(id, x, y, heightOffset, layer, roofType, roofMaterial, roofState);
      this.house = house;
      this.rotation = rotation;
      this.specialRoofId = specialRoofId;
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
    * Switches to the named model.
    */
   public void changeModel(String modelName) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Starts listening for the model; kept out of the constructor like WallData.initialize().
    */
   public void initialize() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void remove() {
      throw new UnsupportedOperationException("not written yet");
   }
}
