package com.torrodex.client.renderer;

/**
 * Which pass a model is drawn for.
 */
public enum ModelRenderMode {
   RENDER_NORMAL,
   RENDER_SOLID,
   RENDER_SHADOW,
   RENDER_SHADOW_ALPHATEST,
   RENDER_WORLD_NORMALS
}
