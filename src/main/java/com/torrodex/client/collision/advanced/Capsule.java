package com.torrodex.client.collision.advanced;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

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

   /** An upright capsule whose segment is height long, centred on its origin. */
   public static Capsule createY(float height, float radius, int layer) {
      return new Capsule(new Point3f(0.0f, -height / 2.0f, 0.0f), new Point3f(0.0f, height / 2.0f, 0.0f), radius, layer);
   }

   /** An upright capsule whose segment is height long, rising from its origin. */
   public static Capsule createY2(float height, float radius, int layer) {
      return new Capsule(new Point3f(0.0f, 0.0f, 0.0f), new Point3f(0.0f, height, 0.0f), radius, layer);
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

   @Override
   void support(Vector3f dir, Point3f out) {
      float d1 = dir.x * point1.x + dir.y * point1.y + dir.z * point1.z;
      float d2 = dir.x * point2.x + dir.y * point2.y + dir.z * point2.z;
      out.set(d1 >= d2 ? point1 : point2);
   }

   @Override
   float getMargin() {
      return radius;
   }
}
