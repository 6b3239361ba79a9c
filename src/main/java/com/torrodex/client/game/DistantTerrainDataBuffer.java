package com.torrodex.client.game;

/**
 * Coarse surface terrain far around the player: every step-size'th tile, for the distant LOD rings.
 */
public final class DistantTerrainDataBuffer extends TerrainDataBuffer {

   @Override
   public int getStepSize() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public int getStepBits() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Stores a strip of w by h samples at xStart, yStart and tells the listeners. */
   public void tileStrip(short xStart, short yStart, short w, short h, short[][] heights, byte[][] types) {
      throw new UnsupportedOperationException("not written yet");
   }
}
