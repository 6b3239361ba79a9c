package com.torrodex.client.renderer.structures;

import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.SubPickableUnit;
import com.torrodex.client.renderer.model.AnimationData;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.shared.constants.BridgeConstants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A named bridge. It holds its parts, one per tile, keyed by part id; the parts carry the models.
 */
public final class BridgeData extends StructureData {
   private String name;
   private final Map<Long, BridgePartData> bridgeParts = new HashMap<>();

   public BridgeData(long id, String name, int x, int y, byte layer) {
      super(id, x, y, 0, layer);
      this.name = name;
   }

   public String getName() {
      return this.name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public Map<Long, BridgePartData> getBridgeParts() {
      return this.bridgeParts;
   }

   /**
    * Adds or replaces the part on a tile and hands it to the renderer and collision.
    */
   public void addBridgePart(int x, int y, short heightOffset, BridgeConstants.BridgeType type, BridgeConstants.BridgeMaterial material,
         BridgeConstants.BridgeState state, byte dir, byte slope, byte roadType, byte layer) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void removeBridgePart(int x, int y, short heightOffset, byte layer) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Sets the damage state of one part.
    */
   public void setDamageState(long partId, byte newState) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public String getHoverName() {
      return this.name;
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
   public void remove() {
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
