package com.torrodex.client.renderer.structures;

import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.SubPickableUnit;
import com.torrodex.client.renderer.model.AnimationData;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.shared.constants.StructureConstants;

import java.util.List;

import javax.vecmath.Matrix4f;

/**
 * A floor, stair or staircase on one tile, at a height offset above the ground.
 */
public abstract class FloorData extends StructureData {
   protected final StructureConstants.FloorType type;
   protected final StructureConstants.FloorMaterial material;
   protected final StructureConstants.FloorState state;
   protected final byte dir;

   protected FloorData(long id, int x, int y, int heightOffset, byte layer, StructureConstants.FloorType type,
         StructureConstants.FloorMaterial material, StructureConstants.FloorState state, byte dir) {
      super(id, x, y, heightOffset, layer);
      this.type = type;
      this.material = material;
      this.state = state;
      this.dir = dir;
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
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Tile-local transform of the floor's slope (stairs rise along their direction).
    */
   public Matrix4f getSlopeMatrix() {
      throw new UnsupportedOperationException("not written yet");
   }

   public Matrix4f getStaircaseMatrix() {
      throw new UnsupportedOperationException("not written yet");
   }

   public Matrix4f getSpiralRampMatrix(boolean anticlockwise, int ramp) {
      throw new UnsupportedOperationException("not written yet");
   }

   public Matrix4f getSpiralPlatformMatrix(int platform) {
      throw new UnsupportedOperationException("not written yet");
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
