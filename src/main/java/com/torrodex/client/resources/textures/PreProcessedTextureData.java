package com.torrodex.client.resources.textures;

/**
 * Pixels ready for upload: raw bytes, or compressed blocks (DDS or a FourCC format) with their
 * mipmap levels back to back.
 */
public final class PreProcessedTextureData {
   private final byte[] raster;
   private final int width;
   private final int height;
   private final boolean hasAlpha;
   private final boolean isDDS;
   private final int fourCC;
   private final int mipMapCount;

   /** Uncompressed pixels, one level. */
   public PreProcessedTextureData(byte[] raster, int width, int height, boolean hasAlpha) {
      this(raster, width, height, hasAlpha, false, 0, 1);
   }

   public PreProcessedTextureData(byte[] raster, int width, int height, boolean hasAlpha, boolean isDDS, int fourCC, int mipMapCount) {
      this.raster = raster;
      this.width = width;
      this.height = height;
      this.hasAlpha = hasAlpha;
      this.isDDS = isDDS;
      this.fourCC = fourCC;
      this.mipMapCount = mipMapCount;
   }

   public byte[] getRaster() {
      return raster;
   }

   public int getWidth() {
      return width;
   }

   public int getHeight() {
      return height;
   }

   public boolean hasAlpha() {
      return hasAlpha;
   }

   public boolean isDDS() {
      return isDDS;
   }

   /** True when the raster holds compressed blocks of the FourCC format. */
   public boolean isCompressed() {
      return fourCC != 0;
   }

   /** The FourCC of the compressed format ("DXT1" is 827611204); 0 when uncompressed. */
   public int getFOURCC() {
      return fourCC;
   }

   public int getMipMapCount() {
      return mipMapCount;
   }
}
