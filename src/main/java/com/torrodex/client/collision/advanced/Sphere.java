package com.torrodex.client.collision.advanced;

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
}
