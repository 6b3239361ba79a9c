package com.torrodex.client.collision.advanced;

import javax.vecmath.Point3f;

/**
 * An axis-aligned box given by its min and max corners.
 */
public final class BoundingBox {
   private final Point3f min = new Point3f();
   private final Point3f max = new Point3f();

   public Point3f getMin(Point3f out) {
      out.set(min);
      return out;
   }

   public Point3f getMax(Point3f out) {
      out.set(max);
      return out;
   }

   public void set(Point3f min, Point3f max) {
      this.min.set(min);
      this.max.set(max);
   }
}
