package com.torrodex.client.collision.advanced;

/**
 * A collision shape in Y-up collision space. The layer tells which world layer (0 surface, -1
 * cave) the shape collides on.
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

   /** Fills and returns out with this shape's local bounds. */
   public BoundingBox getBoundingBox(BoundingBox out) {
      throw new UnsupportedOperationException("not written yet");
   }
}
