package com.torrodex.client.renderer;

import java.nio.IntBuffer;

/**
 * Reads the name stacks of a colour pick: one chunk per hit, read name by name. The first name
 * of a chunk is its kind (0 cell object, 1 tile, 2 cave wall, 3 sky, 4 ignored, 5 sub-part).
 */
public final class HitNamesData {
   private final IntBuffer selectBuffer;
   private final int hits;

   public HitNamesData(IntBuffer selectBuffer, int hits) {
      this.selectBuffer = selectBuffer;
      this.hits = hits;
   }

   public boolean hasNextChunk() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void nextChunk() {
      throw new UnsupportedOperationException("not written yet");
   }

   public int next() {
      throw new UnsupportedOperationException("not written yet");
   }
}
