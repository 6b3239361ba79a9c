package com.torrodex.client.renderer.model.dotxsi;

import com.mojang.joxsi.TriangleList;
import com.torrodex.client.renderer.model.ModelDataBounds;

/**
 * Gathers the vertices of triangle lists into one interleaved buffer: 8 floats per vertex
 * (position, normal, texture coordinates).
 */
public final class DotXSIEnvelopeBuilder {
   /** Empties the buffer for the next material. */
   public void reset() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Appends the vertices of the triangle list. */
   public void buildBuffers(TriangleList triangleList) {
      throw new UnsupportedOperationException("not written yet");
   }

   public int getNumVertex() {
      throw new UnsupportedOperationException("not written yet");
   }

   public float[] getVertexBuffer() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** The box around the vertices of the triangle list. */
   public ModelDataBounds calcBounds(TriangleList triangleList) {
      throw new UnsupportedOperationException("not written yet");
   }
}
