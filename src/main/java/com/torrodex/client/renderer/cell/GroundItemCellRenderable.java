package com.torrodex.client.renderer.cell;

import com.torrodex.client.renderer.GroundItemData;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.SubPickableUnit;
import com.torrodex.client.renderer.model.AnimationData;
import com.torrodex.client.resources.textures.Texture;

import java.util.List;

/**
 * An item or corpse lying in the world, described by its GroundItemData. An item placed on
 * another item has that item as parent and is positioned in the parent's model space. Waystones
 * carry WaystoneData, whose pointers become sub-pickable units.
 */
public class GroundItemCellRenderable extends StaticModelRenderable {
   private final GroundItemData data;
   private GroundItemCellRenderable parent;
   private WaystoneData waystoneData;
   private boolean wantsGameTicks;
   List<SubPickableUnit> subPickableUnitList;

   public GroundItemCellRenderable(GroundItemData data) {
      super(data.getModelName(), data.getX(), data.getH(), data.getY(), data.getRot(), data.getLayer(), data.getScale());
      this.data = data;
   }

   @Override
   public long getId() {
      return data.getId();
   }

   @Override
   public String getHoverName() {
      return data.getName();
   }

   @Override
   public AnimationData getAnimation(String name) {
      if (getModelWrapper() != null) {
         return getModelWrapper().getAnimation(name);
      }
      return null;
   }

   @Override
   public GroundItemCellRenderable getParent() {
      return parent;
   }

   /**
    * Looks up the parent item named by the data among the known ground items and re-places this
    * item relative to it.
    */
   public void updateParent() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Model-to-world matrix of this item (position, yaw, pitch, roll and scale).
    */
   public Matrix getWorldModelMatrix() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Called when a non-looping, non-freezing animation of this item has ended.
    */
   void animationFinished() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void changeModelName(String modelName) {
      data.setModelName(modelName);
      changeModel(data.getModelName());
   }

   public void rename(String name, String modelName, byte materialId, String description, short iconId, byte rarity) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void setPaint(float r, float g, float b, float a, int paintType) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void setRotation(float rotation) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void setWantsGameTicks(boolean wantsGameTicks) {
      this.wantsGameTicks = wantsGameTicks;
   }

   @Override
   protected boolean wantsGameTicks() {
      return wantsGameTicks;
   }

   public WaystoneData getWaystoneData() {
      return waystoneData;
   }

   public void setWaystoneData(WaystoneData waystoneData) {
      this.waystoneData = waystoneData;
   }

   @Override
   public List<SubPickableUnit> getSubPickableUnitList() {
      return subPickableUnitList;
   }

   @Override
   public boolean targetMatches(int targetMask) {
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
