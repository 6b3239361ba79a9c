// Stands in for the joxsi dotXSI library (com.mojang.joxsi), which no registry serves.
package com.mojang.joxsi;

/**
 * Triangles of a mesh that share one material, with their vertices spelled out (three per
 * triangle).
 */
public class TriangleList {
   /** Name of the material, looked up with {@link Scene#getMaterial(String)}. */
   public String material;
   /** Number of vertices (three per triangle). */
   public int vertices;
   public Scene scene;
   /** x, y, z of each vertex. */
   public float[] positions = new float[0];
   /** x, y, z of each vertex normal. */
   public float[] normals = new float[0];
   /** u, v of each vertex. */
   public float[] uvs = new float[0];
}
