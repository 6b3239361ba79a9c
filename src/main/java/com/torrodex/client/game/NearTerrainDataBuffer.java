package com.torrodex.client.game;

import java.util.Arrays;

/**
 * The surface tiles around the player at full resolution, filled by the server's terrain strips.
 * A tile arrives as one int: type id in bits 24-31, data byte in bits 16-23 and the corner height
 * in tenths (signed) in bits 0-15.
 */
public final class NearTerrainDataBuffer extends TerrainDataBuffer {
   /** Tiles on each side of the player that must be held before the player may move. */
   private static final int ROWS_NEEDED = 2;

   private final World world;
   private final byte[] data = new byte[SIZE * SIZE];
   private final short[] waterHeights = new short[SIZE * SIZE];
   private boolean rowsReceived;

   public NearTerrainDataBuffer(World world) {
      this.world = world;
   }

   @Override
   public int getStepSize() {
      return 1;
   }

   @Override
   public int getStepBits() {
      return 0;
   }

   /**
    * Stores a strip of w by h tiles at xStart, yStart (tiles[x][y], waterHeights[x][y] in tenths)
    * and tells the listeners. extra may be null; nothing reads it.
    */
   public void tileStrip(short xStart, short yStart, short w, short h, int[][] tiles, short[][] waterHeights,
         byte[][] extra) {
      for (int x = 0; x < w; x++) {
         for (int y = 0; y < h; y++) {
            int tile = tiles[x][y];
            store(xStart + x, yStart + y, (short) tile, (byte) (tile >>> 24));
            int idx = index(xStart + x, yStart + y);
            data[idx] = (byte) (tile >>> 16);
            this.waterHeights[idx] = waterHeights == null ? 0 : waterHeights[x][y];
         }
      }
      rowsReceived = holdsAroundPlayer();
      fireTerrainUpdated(xStart, yStart, xStart + w - 1, yStart + h - 1, true, rowsReceived);
   }

   /** True when every tile within ROWS_NEEDED of the player's tile is held. */
   private boolean holdsAroundPlayer() {
      int px = world.getPlayerCurrentTileX();
      int py = world.getPlayerCurrentTileY();
      for (int x = px - ROWS_NEEDED; x <= px + ROWS_NEEDED; x++) {
         for (int y = py - ROWS_NEEDED; y <= py + ROWS_NEEDED; y++) {
            if (!holds(x, y)) {
               return false;
            }
         }
      }
      return true;
   }

   /**
    * The player moved onto another tile: once the tiles around the new one are held (again), the
    * listeners are told, so the player waiting for them may move.
    */
   void playerTileChanged(int tileX, int tileY) {
      if (!rowsReceived && holdsAroundPlayer()) {
         rowsReceived = true;
         fireTerrainUpdated(tileX, tileY, tileX, tileY, false, true);
      }
   }

   /** Forgets every tile; the listeners are told that the tiles around the player are missing. */
   public void clear() {
      clearSamples();
      Arrays.fill(data, (byte) 0);
      Arrays.fill(waterHeights, (short) 0);
      rowsReceived = false;
      int px = world.getPlayerCurrentTileX();
      int py = world.getPlayerCurrentTileY();
      fireTerrainUpdated(px - SIZE / 2, py - SIZE / 2, px + SIZE / 2, py + SIZE / 2, true, false);
   }

   /** Forgets which rows were received, so the player waits for tiles again. */
   public void resetRowsReceived() {
      rowsReceived = false;
   }

   /** The tile's data byte (road direction, tree and growth bits). */
   public byte getData(int x, int y) {
      return data[index(x, y)];
   }

   /** A seed that is fixed for the tile, for its decorations. */
   public long getRandomSeed(int x, int y) {
      return x * 341873128712L + y * 132897987541L;
   }

   /** Fills normal with the unsmoothed normal at world position x, y: the slope of its tile there. */
   public void getRealNormal(float x, float y, float[] normal) {
      float tx = x / 4.0f;
      float ty = y / 4.0f;
      int x0 = (int) Math.floor(tx);
      int y0 = (int) Math.floor(ty);
      float fx = tx - x0;
      float fy = ty - y0;
      float h00 = getHeight(x0, y0);
      float h10 = getHeight(x0 + 1, y0);
      float h01 = getHeight(x0, y0 + 1);
      float h11 = getHeight(x0 + 1, y0 + 1);
      float dx = ((h10 - h00) * (1 - fy) + (h11 - h01) * fy) / 4.0f;
      float dy = ((h01 - h00) * (1 - fx) + (h11 - h10) * fx) / 4.0f;
      setNormal(-dx, -dy, normal);
   }

   /** True when the player stands below the water surface of their tile. */
   public boolean isInWater() {
      int idx = index(world.getPlayerCurrentTileX(), world.getPlayerCurrentTileY());
      return world.getPlayer().getPos().getH() < waterHeights[idx] / 10.0f;
   }

   /** True when the buffer holds the tile at world position x, y. */
   public boolean isValid(float x, float y) {
      return holds((int) Math.floor(x / 4.0f), (int) Math.floor(y / 4.0f));
   }

   /** Sets a temporary type over the tile; -1 removes it. */
   public void putTempType(int x, int y, byte type) {
      int idx = index(x, y);
      hasTempTypes[idx] = type != -1;
      tempTypes[idx] = type;
   }

   /** Tells the listeners that the tile changed. */
   public void tileChanged(int x, int y) {
      fireTerrainUpdated(x, y, x, y, false, rowsReceived);
   }

   public void putWaterHeight(int x, int y, short waterHeight) {
      waterHeights[index(x, y)] = waterHeight;
   }
}
