package com.torrodex.client.game;

/**
 * The surface tiles around the player at full resolution, filled by the server's terrain strips.
 */
public final class NearTerrainDataBuffer extends TerrainDataBuffer {

   @Override
   public int getStepSize() {
      return 1;
   }

   @Override
   public int getStepBits() {
      return 0;
   }

   /**
    * Stores a strip of w by h tiles at xStart, yStart and tells the listeners. extra may be null.
    */
   public void tileStrip(short xStart, short yStart, short w, short h, int[][] tiles, short[][] waterHeights,
         byte[][] extra) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void clear() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Forgets which rows were received, so the player waits for tiles again. */
   public void resetRowsReceived() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** The tile's data byte (road direction, tree and growth bits). */
   public byte getData(int x, int y) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** A seed that is fixed for the tile, for its decorations. */
   public long getRandomSeed(int x, int y) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Fills normal with the unsmoothed normal at world position x, y. */
   public void getRealNormal(float x, float y, float[] normal) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** True when the player stands in water. */
   public boolean isInWater() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** True when the buffer holds the tile at world position x, y. */
   public boolean isValid(float x, float y) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Sets a temporary type over the tile; -1 removes it. */
   public void putTempType(int x, int y, byte type) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Tells the listeners that the tile changed. */
   public void tileChanged(int x, int y) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void putWaterHeight(int x, int y, short waterHeight) {
      throw new UnsupportedOperationException("not written yet");
   }
}
