package com.torrodex.client.collision.simple;

/**
 * Something the player's bounding circle collides with in the x/y plane.
 */
public interface Collideable {

   long getWurmId();

   /** True when the sphere overlaps this collideable. */
   boolean isInside(BoundingSphere sphere);
}
