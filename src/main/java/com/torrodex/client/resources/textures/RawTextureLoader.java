package com.torrodex.client.resources.textures;

import org.lwjgl.opengl.GL11;

/**
 * Makes and deletes empty GL textures.
 */
public final class RawTextureLoader {
   private RawTextureLoader() {
   }

   /**
    * An empty (black) texture of the given size whose mipmaps follow its level 0.
    */
   public static RawTexture newMipmapTexture(int width, int height, boolean hasAlpha, boolean useWrap, boolean anisotropicFiltering) {
      PreProcessedTextureData data = new PreProcessedTextureData(new byte[width * height * (hasAlpha ? 4 : 3)], width, height, hasAlpha);
      RawTexture texture = new RawTexture(GL11.glGenTextures(), data);
      TextureLoader.initTexture(texture, data, TextureLoader.Filter.MIPMAP, false, useWrap, anisotropicFiltering);
      return texture;
   }

   public static void deleteTexture(RawTexture texture) {
      GL11.glDeleteTextures(texture.getId());
      texture.id = 0;
   }
}
