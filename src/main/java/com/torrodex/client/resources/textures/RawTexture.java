package com.torrodex.client.resources.textures;

/**
 * A texture made directly from a GL texture name and pixel data.
 */
public class RawTexture extends Texture {
   public RawTexture(int id, PreProcessedTextureData data) {
      this.id = id;
      this.width = data.getWidth();
      this.height = data.getHeight();
      this.alpha = data.hasAlpha();
   }
}
