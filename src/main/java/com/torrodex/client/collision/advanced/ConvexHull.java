package com.torrodex.client.collision.advanced;

import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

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
      Point3f[] points = new Point3f[8];
      for (int i = 0; i < 8; i++) {
         points[i] = new Point3f((i & 1) == 0 ? min.x : max.x, (i & 2) == 0 ? min.y : max.y, (i & 4) == 0 ? min.z : max.z);
      }
      // The 12 edges join corners that differ in one coordinate (one bit of the index).
      Point3f[] edges = new Point3f[24];
      int e = 0;
      for (int i = 0; i < 8; i++) {
         for (int bit = 1; bit < 8; bit <<= 1) {
            if ((i & bit) == 0) {
               edges[e++] = new Point3f(points[i]);
               edges[e++] = new Point3f(points[i | bit]);
            }
         }
      }
      return new ConvexHull(points, edges, layer);
   }

   /** Transforms the points and edges in place. */
   public void transform(Matrix4f matrix) {
      for (Point3f point : points) {
         matrix.transform(point);
      }
      for (Point3f point : pointEdges) {
         matrix.transform(point);
      }
   }

   @Override
   void support(Vector3f dir, Point3f out) {
      Point3f best = points[0];
      float bestDot = Float.NEGATIVE_INFINITY;
      for (Point3f point : points) {
         float dot = dir.x * point.x + dir.y * point.y + dir.z * point.z;
         if (dot > bestDot) {
            bestDot = dot;
            best = point;
         }
      }
      out.set(best);
   }

   @Override
   float getMargin() {
      return 0.0f;
   }
}
