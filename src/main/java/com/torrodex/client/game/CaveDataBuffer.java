package com.torrodex.client.game;

import com.torrodex.client.renderer.cave.CaveBufferChangeListener;
import com.torrodex.mesh.Tiles;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.vecmath.Matrix4f;

/**
 * The cave layer (-1) around the player: per tile a floor and a ceiling height, a type and extra
 * data, filled by the server's cave strips.
 */
public final class CaveDataBuffer {
   private final List<CaveBufferChangeListener> listeners = new CopyOnWriteArrayList<>();

   public void addCaveBufferListener(CaveBufferChangeListener listener) {
      listeners.add(listener);
   }

   /** Stores a strip of w by h tiles at xStart, yStart and tells the listeners. extra may be null. */
   public void tileStrip(short xStart, short yStart, short w, short h, int[][] tiles, short[][] waterHeights,
         byte[][] extra) {
      throw new UnsupportedOperationException("not written yet");
   }

   public Tiles.Tile getTileType(int x, int y) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** True when a temporary type (e.g. lava of a fire pillar) overrides the tile. */
   public boolean hasTempType(int x, int y) {
      throw new UnsupportedOperationException("not written yet");
   }

   public Tiles.Tile getTileTempType(int x, int y) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Sets a temporary type over the tile; -1 removes it. */
   public void putTempType(int x, int y, byte type) {
      throw new UnsupportedOperationException("not written yet");
   }

   public boolean hasTempTypesChanged(int x, int y) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void setTempTypesChanged(int x, int y, boolean changed) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** The tile's extra byte: a tile type id drawn instead of the cave type, or 0. */
   public byte getExtra(int x, int y) {
      throw new UnsupportedOperationException("not written yet");
   }

   public short getRawFloor(int x, int y) {
      throw new UnsupportedOperationException("not written yet");
   }

   public short getRawCeiling(int x, int y) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Floor height of the tile corner x, y. */
   public float getAdjustedFloor(int x, int y) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Ceiling height of the tile corner x, y. */
   public float getAdjustedCeiling(int x, int y) {
      throw new UnsupportedOperationException("not written yet");
   }

   public float getHeight(int x, int y) {
      throw new UnsupportedOperationException("not written yet");
   }

   public float getInterpolatedFloor(float x, float y) {
      throw new UnsupportedOperationException("not written yet");
   }

   public float getInterpolatedCeiling(float x, float y) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Floor height at x, y continued beyond the tile on the given wall side. */
   public float getExtrapolatedFloor(float x, float y, int wallSide) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** How much the tile's corners are roughened. */
   public float getNoisyTile(int x, int y) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void getNormal(float x, float y, float[] normal) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** The side (0-3) of the tile that opens to the surface, or -1. */
   public int getCaveEntranceBorder(int x, int y) {
      throw new UnsupportedOperationException("not written yet");
   }

   public boolean isOnExitTile(int x, int y) {
      throw new UnsupportedOperationException("not written yet");
   }

   public boolean isOnExitBorder(int x, int y) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** True when the buffer holds the tile at world position x, y. */
   public boolean isValid(float x, float y) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** True when the player stands in water. */
   public boolean isInWater() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** The tile's index in the buffer; the same for the same tile. */
   public int getOffset(int x, int y) {
      throw new UnsupportedOperationException("not written yet");
   }

   public boolean shouldHaveNorthWall(int x, int y) {
      throw new UnsupportedOperationException("not written yet");
   }

   public boolean shouldHaveWestWall(int x, int y) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * The matrix that bends a tile-local box to a ceiling's slope; which tile it is for is not told
    * by the caller (it follows reads of the ceiling corners).
    */
   public Matrix4f getSlopeMatrix() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Bends a tile-local box to the slope of the tile's north or west wall. */
   public Matrix4f getSlopeMatrix(int x, int y, boolean north) {
      throw new UnsupportedOperationException("not written yet");
   }
}
