package com.torrodex.client.collision.simple3d;

import javax.vecmath.Vector3f;

/**
 * Something the player's bounding sphere collides with in 3D.
 */
public interface Collideable3d {

   /** How a sphere lies against a collideable. */
   enum CollisionResult {
      OUTSIDE,
      INTERSECTS,
      INSIDE
   }

   long getWurmId();

   CollisionResult intersects(BoundingSphere3d sphere);

   /** The push-back for the sphere moving from oldPos to requestedPos. */
   Vector3f collide(BoundingSphere3d sphere, Vector3f oldPos, Vector3f requestedPos);
}
