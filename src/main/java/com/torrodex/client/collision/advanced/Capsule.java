package com.torrodex.client.collision.advanced;

import javax.vecmath.Point3f;

/**
 * A capsule: the segment point1-point2 swept by a sphere of the radius.
 */
public class Capsule extends Shape {
   private final Point3f point1 = new Point3f();
   private final Point3f point2 = new Point3f();
   private final float radius;

   public Capsule(Point3f point1, Point3f point2, float radius, int layer) {
      super(layer);
      this.point1.set(point1);
      this.point2.set(point2);
      this.radius = radius;
   }

   /** An upright capsule of the given height, centred on its origin. */
   public static Capsule createY(float height, float radius, int layer) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** An upright capsule of the given height, standing on its origin. */
   public static Capsule createY2(float height, float radius, int layer) {
      throw new UnsupportedOperationException("not written yet");
   }

   public Point3f getPoint1(Point3f out) {
      out.set(point1);
      return out;
   }

   public Point3f getPoint2(Point3f out) {
      out.set(point2);
      return out;
   }

   public float getRadius() {
      return radius;
   }
}
