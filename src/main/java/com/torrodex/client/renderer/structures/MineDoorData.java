package com.torrodex.client.renderer.structures;

import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.SubPickableUnit;
import com.torrodex.client.renderer.model.AnimationData;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.resources.textures.Texture;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A door in a mine entrance. Every door is also kept in a registry by tile, which the terrain and
 * cave renderers ask.
 */
public final class MineDoorData extends StructureData {
   private static final Map<Long, MineDoorData> doors = new ConcurrentHashMap<>();

   private final byte doorType;
   private boolean open;

   public MineDoorData(long id, int x, int y, byte doorType) {
      super(id, x, y, 0, (byte) 0);
      this.doorType = doorType;
      doors.put(tileKey(x, y), this);
   }

   private static long tileKey(int x, int y) {
      return ((long) x << 32) | (y & 0xFFFFFFFFL);
   }

   public static MineDoorData getDoor(int x, int y) {
      return doors.get(tileKey(x, y));
   }

   public static boolean doorExists(int x, int y) {
      return doors.containsKey(tileKey(x, y));
   }

   public void setOpen(boolean open) {
      this.open = open;
   }

   @Override
   public void remove() {
      doors.remove(tileKey(this.xTile, this.yTile), this);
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
