package com.torrodex.client.renderer.terrain;

import com.torrodex.client.resources.textures.Texture;

/**
 * Stands in for a terrain megatexture that is not rendered yet; patchTerrainPrimitiveTextures
 * replaces it before drawing.
 */
public final class TerrainPlaceholderTexture extends Texture {
   public TerrainPlaceholderTexture() {
   }
}
