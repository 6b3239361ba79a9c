package com.torrodex.client.collision.advanced;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.vecmath.Vector3f;

/**
 * What a sweep hit: the objects at the impact and the contact normal.
 */
public final class CollisionResult {
   public final Vector3f normal = new Vector3f();
   private final Set<CollisionObject> collisionSet = new LinkedHashSet<>();

   public Set<CollisionObject> getCollisionSet() {
      return collisionSet;
   }
}
