// Stands in for the joxsi dotXSI library (com.mojang.joxsi), which no registry serves.
package com.mojang.joxsi;

/**
 * Triangles of a mesh that share one material.
 */
public class TriangleList {
   /** Name of the material, looked up with {@link Scene#getMaterial(String)}. */
   public String material;
   /** Number of vertices (three per triangle). */
   public int vertices;
   public Scene scene;
}
