package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.Matrix;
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

   /** Shared by all quads; the queue copies it when a quad is queued. */
   private static final Matrix modelMatrix = new Matrix();

   private Renderer() {
   }

   /**
    * Queues a screen quad at x, y of size w by h, tinted r, g, b, a, showing the texture region
    * u, v, u + du, v + dv (du or dv may be negative to flip). A null texture gives a plain
    * coloured quad.
    */
   public static void texturedQuadAlphaBlend(Queue queue, Texture texture, float r, float g, float b, float a, float x, float y, float w, float h, float u, float v, float du, float dv) {
      final Primitive p = queue.reservePrimitive();
      p.copyStateFrom(stateAlphaBlend);
      p.setColor(r, g, b, a);
      p.program = null;
      p.vertex = Primitive.staticVertexSquare2D;
      p.index = null;
      p.type = Primitive.Type.TRIANGLESTRIP;
      p.num = 2;
      p.offset = 0;
      p.lightManager = null;
      p.texture[0] = texture;
      p.texture[1] = null;
      p.texenv[0] = Primitive.TexEnv.MODULATE;
      // The unit square's texture coordinates are mapped onto the region; the queue compares
      // texture matrices by reference, so each primitive keeps its own.
      if (p.texturematrix == null) {
         p.texturematrix = new Matrix();
      }
      p.texturematrix.fromTranslationAndNonUniformScale(u, v, 0, du, dv, 1);
      p.clipRect = HeadsUpDisplay.scissor.getCurrent();
      modelMatrix.fromTranslationAndNonUniformScale(x, y, 0, w, h, 0);
      queue.queue(p, modelMatrix);
   }
}
