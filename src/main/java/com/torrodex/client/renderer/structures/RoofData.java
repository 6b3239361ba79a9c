package com.torrodex.client.renderer.structures;

import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.SubPickableUnit;
import com.torrodex.client.renderer.model.AnimationData;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.shared.constants.StructureConstants;

import java.util.List;

/**
 * A roof piece over one tile. Roofs share the floor types, materials and states.
 */
public abstract class RoofData extends StructureData {
   public final StructureConstants.FloorType roofType;
   public final StructureConstants.FloorMaterial roofMaterial;
   public final StructureConstants.FloorState roofState;

   protected RoofData(long id, int x, int y, int heightOffset, byte layer, StructureConstants.FloorType roofType,
         StructureConstants.FloorMaterial roofMaterial, StructureConstants.FloorState roofState) {
      super(id, x, y, heightOffset, layer);
      this.roofType = roofType;
      this.roofMaterial = roofMaterial;
      this.roofState = roofState;
   }

   @Override
   public String getHoverName() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public AnimationData getAnimation(String animationName) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public ModelResourceWrapper getModelWrapper() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public ModelResourceWrapper getModel() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public int getModels(List<ModelResourceWrapper> models, List<Matrix> matrix) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public boolean targetMatches(int targetMask) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public List<SubPickableUnit> getSubPickableUnitList() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public Texture getIconTexture() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public short getIconId() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void preparePick() {
      throw new UnsupportedOperationException("not written yet");
   }
}
