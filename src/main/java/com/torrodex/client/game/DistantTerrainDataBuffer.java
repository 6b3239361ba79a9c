package com.torrodex.client.game;

/**
 * Coarse surface terrain far around the player: every step-size'th tile, for the distant LOD rings.
 */
public final class DistantTerrainDataBuffer extends TerrainDataBuffer {
   /** One sample every 16 tiles. */
   private static final int STEP_BITS = 4;

   @Override
   public int getStepSize() {
      return 1 << STEP_BITS;
   }

   @Override
   public int getStepBits() {
      return STEP_BITS;
   }

   /**
    * Stores a strip of w by h samples at sample xStart, yStart (heights[x][y] in tenths, types[x][y]
    * tile type ids) and tells the listeners about the tiles it covers.
    */
   public void tileStrip(short xStart, short yStart, short w, short h, short[][] heights, byte[][] types) {
      for (int x = 0; x < w; x++) {
         for (int y = 0; y < h; y++) {
            store(xStart + x, yStart + y, heights[x][y], types[x][y]);
         }
      }
      fireTerrainUpdated(xStart << STEP_BITS, yStart << STEP_BITS, ((xStart + w) << STEP_BITS) - 1,
            ((yStart + h) << STEP_BITS) - 1, true, true);
   }
}
