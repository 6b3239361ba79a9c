package com.torrodex.client.collision.simple3d;

import javax.vecmath.Vector3f;

/**
 * Something the player's bounding sphere collides with in 3D.
 */
public interface Collideable3d {

   /** How a sphere lies against a collideable: apart, overlapping, or with its centre inside. */
   enum CollisionResult {
      OUTSIDE,
      INTERSECTS,
      INSIDE
   }

   long getWurmId();

   CollisionResult intersects(BoundingSphere3d sphere);

   /**
    * The move the sphere may make from oldPos toward requestedPos: requestedPos - oldPos with the
    * part that would end inside this collideable pushed back out.
    */
   Vector3f collide(BoundingSphere3d sphere, Vector3f oldPos, Vector3f requestedPos);
}
