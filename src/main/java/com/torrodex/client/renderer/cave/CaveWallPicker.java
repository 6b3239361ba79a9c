package com.torrodex.client.renderer.cave;

import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.PickableUnit;
import com.torrodex.client.renderer.SubPickableUnit;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.resources.textures.Texture;

import java.util.List;

/**
 * A picked cave wall, floor or ceiling of one tile.
 */
public final class CaveWallPicker implements PickableUnit {
   /**
    * @return true when other is the same wall of the same tile
    */
   public boolean isSame(CaveWallPicker other) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void getHoverDescription(PickData pickData) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public String getHoverName() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void renderPicked(Queue queue, RenderState renderState, Color color) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public long getId() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public Color getOutlineColor() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void pick(Queue queue, boolean subPick) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public boolean targetMatches(int target) {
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
