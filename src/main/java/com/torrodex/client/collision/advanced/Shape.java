package com.torrodex.client.collision.advanced;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * A collision shape in Y-up collision space. The layer tells which world layer (0 surface, -1
 * cave) the shape collides on. Every shape is a convex core (a point, a segment or a point set)
 * grown by a margin (its radius), which is what the sweeps of CollisionView work with.
 */
public abstract class Shape {
   private int layer;

   protected Shape(int layer) {
      this.layer = layer;
   }

   public int getLayer() {
      return layer;
   }

   public void setLayer(int layer) {
      this.layer = layer;
   }

   /** Fills out with the point of the core farthest in direction dir (shape-local). */
   abstract void support(Vector3f dir, Point3f out);

   /** How far the shape reaches beyond its core. */
   abstract float getMargin();

   /** Fills and returns out with this shape's local bounds. */
   public BoundingBox getBoundingBox(BoundingBox out) {
      Point3f min = new Point3f();
      Point3f max = new Point3f();
      Point3f p = new Point3f();
      float m = getMargin();
      support(new Vector3f(-1, 0, 0), p);
      min.x = p.x - m;
      support(new Vector3f(1, 0, 0), p);
      max.x = p.x + m;
      support(new Vector3f(0, -1, 0), p);
      min.y = p.y - m;
      support(new Vector3f(0, 1, 0), p);
      max.y = p.y + m;
      support(new Vector3f(0, 0, -1), p);
      min.z = p.z - m;
      support(new Vector3f(0, 0, 1), p);
      max.z = p.z + m;
      out.set(min, max);
      return out;
   }
}
