package com.torrodex.client.renderer.structures;

import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.model.ModelResourceLoader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A door in a mine entrance. Every door is also kept in a registry by tile, which the terrain and
 * cave renderers ask. The door (model.structure.minedoor.TYPE) stands in the opening on the side
 * the cave entrance faces and swings a quarter turn when open.
 */
public final class MineDoorData extends ModelStructureData {
   private static final Map<Long, MineDoorData> doors = new ConcurrentHashMap<>();

   private final byte doorType;
   private boolean open;

   public MineDoorData(long id, int x, int y, byte doorType) {
      super(id, x, y, 0, (byte) 0, ModelResourceLoader.getModel("model.structure.minedoor." + doorType), RenderState.RENDERSTATE_DEFAULT);
      this.doorType = doorType;
      doors.put(tileKey(x, y), this);
      touch();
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
      touch();
   }

   public boolean isOpen() {
      return this.open;
   }

   @Override
   public void touch() {
      float groundHeight = terrainBuffer.getInterpolatedHeight(xTile * 4 + 2, yTile * 4 + 2);
      setPos(xTile * 4, groundHeight, yTile * 4);
      getVolume().set(xTile * 4, groundHeight - 1.0f, yTile * 4, (xTile + 1) * 4, groundHeight + 4.0f, (yTile + 1) * 4);
      int entrance = world.getCaveBuffer().getCaveEntranceBorder(xTile, yTile);
      renderTransform.translation.set(getXPos() + 2.0f - world.getRenderOriginX(), groundHeight, getYPos() + 2.0f - world.getRenderOriginY());
      renderTransform.rotation.fromAngles(0.0f, (float) Math.toRadians(-90.0 * entrance - (open ? 90.0 : 0.0)), 0.0f);
      renderModelMatrix.fromTransform(renderTransform);
   }

   @Override
   public void remove() {
      doors.remove(tileKey(this.xTile, this.yTile), this);
   }

   @Override
   public String getHoverName() {
      return open ? "Mine door (open)" : "Mine door";
   }
}
