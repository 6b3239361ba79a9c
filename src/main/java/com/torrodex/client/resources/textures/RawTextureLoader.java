package com.torrodex.client.resources.textures;

/**
 * Makes and deletes empty GL textures.
 */
public final class RawTextureLoader {
   private RawTextureLoader() {
   }

   /**
    * An empty texture of the given size with room for mipmaps.
    */
   public static RawTexture newMipmapTexture(int width, int height, boolean hasAlpha, boolean useWrap, boolean anisotropicFiltering) {
      throw new UnsupportedOperationException("not written yet");
   }

   public static void deleteTexture(RawTexture texture) {
      throw new UnsupportedOperationException("not written yet");
   }
}
