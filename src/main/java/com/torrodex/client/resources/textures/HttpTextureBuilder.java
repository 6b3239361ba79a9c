package com.torrodex.client.resources.textures;

/**
 * Fetches an image from an http address as a texture.
 */
public final class HttpTextureBuilder implements ComputeTextureTask {
   private final String url;

   public HttpTextureBuilder(String url) {
      this.url = url;
   }

   @Override
   public String getKey() {
      return url;
   }

   @Override
   public PreProcessedTextureData call() {
      throw new UnsupportedOperationException("not written yet");
   }
}
