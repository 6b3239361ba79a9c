package com.torrodex.client.collision.simple3d;

import javax.vecmath.Vector3f;

/**
 * An axis-aligned box from min to max.
 */
public class CollisionBox3d implements Collideable3d {
   private final long wurmId;
   private final Vector3f min;
   private final Vector3f max;

   public CollisionBox3d(long wurmId, Vector3f min, Vector3f max) {
      this.wurmId = wurmId;
      this.min = new Vector3f(min);
      this.max = new Vector3f(max);
   }

   @Override
   public long getWurmId() {
      return wurmId;
   }

   public Vector3f getMin() {
      return min;
   }

   public Vector3f getMax() {
      return max;
   }

   @Override
   public CollisionResult intersects(BoundingSphere3d sphere) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public Vector3f collide(BoundingSphere3d sphere, Vector3f oldPos, Vector3f requestedPos) {
      throw new UnsupportedOperationException("not written yet");
   }
}
