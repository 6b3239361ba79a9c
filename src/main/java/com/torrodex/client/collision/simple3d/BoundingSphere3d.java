/*
 * A sphere with a fixed radius and a mutable centre, answering the Collideable3d overlap test and
 * move correction against another sphere. getPos hands out the live vector, so the centre moves
 * whenever the caller writes to it.
 */
package com.torrodex.client.collision.simple3d;

import javax.vecmath.Vector3f;

/**
 * A sphere: the player, or a tree trunk. Dev-passable spheres can be walked through by
 * developers.
 */
public class BoundingSphere3d implements Collideable3d {
   private final long wurmId;
   private final float radius;
   private final boolean devPassable;
   private final Vector3f pos = new Vector3f();

   public BoundingSphere3d(long wurmId, float radius) {
      this(wurmId, radius, false);
   }

   public BoundingSphere3d(long wurmId, float radius, boolean devPassable) {
      this.wurmId = wurmId;
      this.radius = radius;
      this.devPassable = devPassable;
   }

   @Override
   public long getWurmId() {
      return wurmId;
   }

   /** The live position; callers may write it. */
   public Vector3f getPos() {
      return pos;
   }

   public void setPos(Vector3f pos) {
      this.pos.set(pos);
   }

   public float getRadius() {
      return radius;
   }

   public boolean canDevPass() {
      return devPassable;
   }

   @Override
   public CollisionResult intersects(BoundingSphere3d sphere) {
      Vector3f d = new Vector3f();
      d.sub(sphere.getPos(), pos);
      float dist = d.length();
      // Only this sphere's radius decides INSIDE, meaning the other centre lies within it;
      // otherwise the two radii are summed.
      if (dist < radius) {
         return CollisionResult.INSIDE;
      }
      return dist < radius + sphere.getRadius() ? CollisionResult.INTERSECTS : CollisionResult.OUTSIDE;
   }

   @Override
   public Vector3f collide(BoundingSphere3d sphere, Vector3f oldPos, Vector3f requestedPos) {
      Vector3f move = new Vector3f();
      move.sub(requestedPos, oldPos);
      Vector3f n = new Vector3f();
      n.sub(requestedPos, pos);
      float dist = n.length();
      float reach = radius + sphere.getRadius();
      if (dist > 0.0f && dist < reach) {
         // Pushes the requested point out along the centre line to exactly reach. Example: radii 1
         // and 0.5, request 1.0 away on x: n scales by 0.5, so the move gains 0.5 and ends 1.5
         // away. A request at the exact centre has no direction and stays unchanged.
         n.scale((reach - dist) / dist);
         move.add(n);
      }
      return move;
   }
}
