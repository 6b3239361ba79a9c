// Stands in for the jsquish library (com.github.memo33.jsquish), which no registry serves.
package com.github.memo33.jsquish;

/**
 * DXT block compression of RGBA images.
 */
public final class Squish {
   /** Block formats. */
   public enum CompressionType {
      DXT1
   }

   /** How the colour end points of a block are chosen. */
   public enum CompressionMethod {
      RANGE_FIT
   }

   private Squish() {
   }

   /**
    * Bytes needed for an image of the given size: one block per 4x4 pixels (partial blocks
    * count whole), 8 bytes per DXT1 block.
    */
   public static int getStorageRequirements(int width, int height, CompressionType type) {
      int blocks = ((width + 3) / 4) * ((height + 3) / 4);
      return blocks * 8;
   }

   /**
    * Compresses {@code rgba} (4 bytes per pixel, R G B A) into {@code blocks}, which must hold
    * {@link #getStorageRequirements} bytes.
    */
   public static void compressImage(byte[] rgba, int width, int height, byte[] blocks, CompressionType type, CompressionMethod method) {
      throw new UnsupportedOperationException("not written yet");
   }
}
