/*
 * An immutable axis-aligned box that tests and corrects a sphere through the box point nearest the
 * sphere's centre, found by clamping each axis between min and max.
 */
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
      // Copies, so later changes to the caller's vectors leave the box where it was built.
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
      Vector3f p = sphere.getPos();
      if (p.x > min.x && p.x < max.x && p.y > min.y && p.y < max.y && p.z > min.z && p.z < max.z) {
         return CollisionResult.INSIDE;
      }
      Vector3f d = new Vector3f();
      d.sub(p, closest(p));
      return d.length() < sphere.getRadius() ? CollisionResult.INTERSECTS : CollisionResult.OUTSIDE;
   }

   @Override
   public Vector3f collide(BoundingSphere3d sphere, Vector3f oldPos, Vector3f requestedPos) {
      Vector3f move = new Vector3f();
      move.sub(requestedPos, oldPos);
      Vector3f n = new Vector3f();
      n.sub(requestedPos, closest(requestedPos));
      float dist = n.length();
      // Example: max.x 2, request x 2.3 with y and z inside the box's range, radius 0.5. n is 0.3
      // on x and scales by 0.2/0.3, so the move gains 0.2 and ends at 2.5. A centre inside the box
      // clamps to itself, so dist is 0 and the move stays as requested.
      if (dist > 0.0f && dist < sphere.getRadius()) {
         n.scale((sphere.getRadius() - dist) / dist);
         move.add(n);
      }
      return move;
   }

   /** The point of the box nearest to p. */
   private Vector3f closest(Vector3f p) {
      return new Vector3f(Math.max(min.x, Math.min(max.x, p.x)), Math.max(min.y, Math.min(max.y, p.y)),
            Math.max(min.z, Math.min(max.z, p.z)));
   }
}
