package com.torrodex.client.resources.textures;

/**
 * Work that computes the pixels of a texture off the GL thread.
 */
public interface ComputeTextureTask {
   /** Identifies the result; tasks with the same key give the same texture. */
   String getKey();

   PreProcessedTextureData call();
}
