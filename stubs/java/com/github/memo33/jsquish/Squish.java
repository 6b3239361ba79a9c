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
      float[][] block = new float[16][3];
      int out = 0;
      for (int by = 0; by < height; by += 4) {
         for (int bx = 0; bx < width; bx += 4) {
            // Pixels past the image edge repeat the last row/column, so they change no end point.
            for (int i = 0; i < 16; i++) {
               int p = (Math.min(by + i / 4, height - 1) * width + Math.min(bx + i % 4, width - 1)) * 4;
               for (int c = 0; c < 3; c++) {
                  block[i][c] = (rgba[p + c] & 0xFF) / 255.0f;
               }
            }
            compressBlock(block, blocks, out);
            out += 8;
         }
      }
   }

   /**
    * Range fit: the end points are the extremes of the block's colours along their principal axis;
    * each pixel takes the nearest of the four colours between them (opaque four-colour mode).
    */
   private static void compressBlock(float[][] block, byte[] blocks, int out) {
      float[] mean = new float[3];
      for (float[] p : block) {
         for (int c = 0; c < 3; c++) {
            mean[c] += p[c] / 16;
         }
      }
      float[][] cov = new float[3][3];
      for (float[] p : block) {
         for (int a = 0; a < 3; a++) {
            for (int b = 0; b < 3; b++) {
               cov[a][b] += (p[a] - mean[a]) * (p[b] - mean[b]);
            }
         }
      }
      float[] axis = {1, 1, 1};
      for (int iteration = 0; iteration < 8; iteration++) {
         float[] next = new float[3];
         float length = 0;
         for (int a = 0; a < 3; a++) {
            for (int b = 0; b < 3; b++) {
               next[a] += cov[a][b] * axis[b];
            }
            length = Math.max(length, Math.abs(next[a]));
         }
         if (length == 0) {
            break;
         }
         for (int a = 0; a < 3; a++) {
            axis[a] = next[a] / length;
         }
      }
      float min = Float.MAX_VALUE;
      float max = -Float.MAX_VALUE;
      float[] start = block[0];
      float[] end = block[0];
      for (float[] p : block) {
         float d = (p[0] - mean[0]) * axis[0] + (p[1] - mean[1]) * axis[1] + (p[2] - mean[2]) * axis[2];
         if (d < min) {
            min = d;
            start = p;
         }
         if (d > max) {
            max = d;
            end = p;
         }
      }
      int c0 = to565(end);
      int c1 = to565(start);
      if (c0 < c1) {
         int swap = c0;
         c0 = c1;
         c1 = swap;
      }
      float[][] palette = new float[4][];
      palette[0] = from565(c0);
      palette[1] = from565(c1);
      palette[2] = new float[3];
      palette[3] = new float[3];
      for (int c = 0; c < 3; c++) {
         palette[2][c] = (2 * palette[0][c] + palette[1][c]) / 3;
         palette[3][c] = (palette[0][c] + 2 * palette[1][c]) / 3;
      }
      int indices = 0;
      for (int i = 0; i < 16; i++) {
         int best = 0;
         float bestError = Float.MAX_VALUE;
         for (int k = 0; k < 4 && c0 != c1; k++) {
            float error = 0;
            for (int c = 0; c < 3; c++) {
               float d = block[i][c] - palette[k][c];
               error += d * d;
            }
            if (error < bestError) {
               bestError = error;
               best = k;
            }
         }
         indices |= best << (2 * i);
      }
      blocks[out] = (byte) c0;
      blocks[out + 1] = (byte) (c0 >> 8);
      blocks[out + 2] = (byte) c1;
      blocks[out + 3] = (byte) (c1 >> 8);
      for (int i = 0; i < 4; i++) {
         blocks[out + 4 + i] = (byte) (indices >> (8 * i));
      }
   }

   private static int to565(float[] color) {
      return Math.round(color[0] * 31) << 11 | Math.round(color[1] * 63) << 5 | Math.round(color[2] * 31);
   }

   private static float[] from565(int color) {
      return new float[] {(color >> 11 & 31) / 31.0f, (color >> 5 & 63) / 63.0f, (color & 31) / 31.0f};
   }
}
