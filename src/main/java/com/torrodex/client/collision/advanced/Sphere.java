/*
 * Models a sphere as a single-point core at its origin, grown by its radius as the margin, so
 * sweeps subtract the radius from centre distances.
 */
package com.torrodex.client.collision.advanced;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * A sphere around its origin.
 */
public class Sphere extends Shape {
   private final float radius;

   public Sphere(float radius, int layer) {
      super(layer);
      this.radius = radius;
   }

   public float getRadius() {
      return radius;
   }

   @Override
   void support(Vector3f dir, Point3f out) {
      // The core is one point, so every direction yields the centre.
      out.set(0.0f, 0.0f, 0.0f);
   }

   @Override
   float getMargin() {
      return radius;
   }
}
