package com.torrodex.client.renderer;

import java.nio.IntBuffer;

/**
 * Reads the name stacks of a colour pick: one chunk per hit, read name by name. The first name
 * of a chunk is its kind (0 cell object, 1 tile, 2 cave wall, 3 sky, 4 ignored, 5 sub-part).
 */
public final class HitNamesData {
   private final IntBuffer selectBuffer;
   private final int hits;
   private int chunk;
   private int chunkStart;
   private int chunkEnd;
   private int position;

   public HitNamesData(IntBuffer selectBuffer, int hits) {
      this.selectBuffer = selectBuffer;
      this.hits = hits;
   }

   /**
    * The select buffer holds one chunk per hit: the number of names, then the names.
    */
   public boolean hasNextChunk() {
      return chunk < hits;
   }

   /** Moves to the start of the next chunk. */
   public void nextChunk() {
      position = chunkStart;
      int count = selectBuffer.get(position++);
      chunkStart = position + count;
      chunkEnd = chunkStart;
      chunk++;
   }

   /**
    * @return the next name of the chunk, or -1 past its end
    */
   public int next() {
      return position < chunkEnd ? selectBuffer.get(position++) : -1;
   }
}
