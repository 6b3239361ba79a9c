package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.resources.textures.Texture;

/**
 * Static helpers that queue the 2D quads of the GUI.
 */
public final class Renderer {
   /** State of GUI primitives: alpha blended, drawn over everything, no depth writes. */
   static final RenderState stateAlphaBlend = new RenderState();

   static {
      stateAlphaBlend.blendmode = Primitive.BlendMode.ALPHABLEND;
      stateAlphaBlend.depthwrite = false;
      stateAlphaBlend.depthtest = Primitive.TestFunc.ALWAYS;
   }

   private Renderer() {
   }

   /**
    * Queues a screen quad at x, y of size w by h, tinted r, g, b, a, showing the texture region
    * u, v, u + du, v + dv (du or dv may be negative to flip). A null texture gives a plain
    * coloured quad.
    */
   static void texturedQuadAlphaBlend(Queue queue, Texture texture, float r, float g, float b, float a, float x, float y, float w, float h, float u, float v, float du, float dv) {
      throw new UnsupportedOperationException("not written yet");
   }
}
