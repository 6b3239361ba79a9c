package com.torrodex.client.renderer.model.dotxsi;

import com.mojang.joxsi.TriangleList;
import com.torrodex.client.renderer.model.ModelDataBounds;

import java.util.Arrays;

/**
 * Gathers the vertices of triangle lists into one interleaved buffer: 8 floats per vertex
 * (position, normal, texture coordinates).
 */
public final class DotXSIEnvelopeBuilder {
   private float[] vertexBuffer = new float[8 * 64];
   private int numVertex;

   /** Empties the buffer for the next material. */
   public void reset() {
      numVertex = 0;
   }

   /** Appends the vertices of the triangle list. */
   public void buildBuffers(TriangleList triangleList) {
      int needed = (numVertex + triangleList.vertices) * 8;
      if (needed > vertexBuffer.length) {
         vertexBuffer = Arrays.copyOf(vertexBuffer, Math.max(needed, vertexBuffer.length * 2));
      }
      for (int i = 0; i < triangleList.vertices; i++) {
         int at = (numVertex + i) * 8;
         System.arraycopy(triangleList.positions, i * 3, vertexBuffer, at, 3);
         if (triangleList.normals.length > 0) {
            System.arraycopy(triangleList.normals, i * 3, vertexBuffer, at + 3, 3);
         } else {
            Arrays.fill(vertexBuffer, at + 3, at + 6, 0f);
         }
         if (triangleList.uvs.length > 0) {
            System.arraycopy(triangleList.uvs, i * 2, vertexBuffer, at + 6, 2);
         } else {
            Arrays.fill(vertexBuffer, at + 6, at + 8, 0f);
         }
      }
      numVertex += triangleList.vertices;
   }

   public int getNumVertex() {
      return numVertex;
   }

   public float[] getVertexBuffer() {
      return vertexBuffer;
   }

   /** The box around the vertices of the triangle list. */
   public ModelDataBounds calcBounds(TriangleList triangleList) {
      ModelDataBounds bounds = new ModelDataBounds();
      float[] p = triangleList.positions;
      for (int i = 0; i + 2 < p.length; i += 3) {
         bounds.growToFit(p[i], p[i + 1], p[i + 2], p[i], p[i + 1], p[i + 2]);
      }
      return bounds;
   }
}
