package com.torrodex.client.renderer.cave;

import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Point4f;
import javax.vecmath.Vector3f;

/**
 * A vertex of the cave mesh, shared by the triangles meeting there. Each triangle adds its face
 * normal to the normal of its corners.
 */
final class CaveCorner {
   /** World position (x, y horizontal, z height). */
   Point3f point;
   /** Position as fractions within the tile (x, y, z, w) it was made from. */
   Point4f rawPoint;
   final Vector3f normal = new Vector3f();
   final Color3f color = new Color3f();

   /**
    * Turns the sum of the face normals of the triangles meeting here (plus the corner's jitter)
    * into a unit normal; a corner no triangle touched keeps its zero normal.
    */
   void normalize() {
      if (normal.lengthSquared() > 0.0f) {
         normal.normalize();
      }
   }
}
