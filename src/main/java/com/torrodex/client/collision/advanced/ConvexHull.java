package com.torrodex.client.collision.advanced;

import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;

/**
 * A convex point set. pointEdges holds its edges as consecutive endpoint pairs (for debug lines).
 */
public class ConvexHull extends Shape {
   public Point3f[] points;
   public Point3f[] pointEdges;

   public ConvexHull(Point3f[] points, Point3f[] pointEdges, int layer) {
      super(layer);
      this.points = points;
      this.pointEdges = pointEdges;
   }

   /** The box with corners min and max. */
   public static ConvexHull createBox(Point3f min, Point3f max, int layer) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Transforms the points and edges in place. */
   public void transform(Matrix4f matrix) {
      throw new UnsupportedOperationException("not written yet");
   }
}
