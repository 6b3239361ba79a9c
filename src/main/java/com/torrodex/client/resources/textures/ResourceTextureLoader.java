package com.torrodex.client.resources.textures;

import com.torrodex.client.resources.ResourceUrl;

/**
 * Textures of resource-pack images by name, loaded in the background and cached.
 */
public final class ResourceTextureLoader {
   private ResourceTextureLoader() {
   }

   /** The texture of a resource name ("img.sprite.smoke"), mipmapped and wrapping. */
   public static ResourceTexture getTexture(String name) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Nearest-neighbour filtering. */
   public static ResourceTexture getNearestTexture(String name) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Nearest-neighbour filtering, not scaled down to the texture size option. */
   public static ResourceTexture getNearestTextureNonScaling(String name) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Linear filtering, clamped at the edges. */
   public static ResourceTexture getNowrapLinearTexture(String name) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** A texture that is never unloaded. */
   public static ResourceTexture getResidentTexture(String name, boolean useWrap) {
      throw new UnsupportedOperationException("not written yet");
   }

   public static ResourceTexture getResidentTexture(String name, TextureLoader.Filter filter, boolean doCompress, boolean useWrap) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Starts loading the texture at {@code url}; {@code key} identifies the request for
    * {@link #getPreparedTexture}.
    */
   public static void prepareTexture(ResourceUrl url, Object key, boolean useScaling) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** The texture that {@link #prepareTexture} started for the same url and key. */
   public static ResourceTexture getPreparedTexture(ResourceUrl url, Object key) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** A pack now serves {@code newUrl} where it served {@code oldUrl}: textures of it are read again. */
   public static void reload(ResourceUrl oldUrl, ResourceUrl newUrl) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Unloads every texture that is not resident. */
   public static void unload() {
      throw new UnsupportedOperationException("not written yet");
   }
}
