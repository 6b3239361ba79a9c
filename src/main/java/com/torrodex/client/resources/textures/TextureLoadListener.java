package com.torrodex.client.resources.textures;

/**
 * Told when a computed texture is ready.
 */
public interface TextureLoadListener {
   void textureLoaded(Texture texture);
}
