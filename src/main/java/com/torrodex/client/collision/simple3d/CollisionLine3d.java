package com.torrodex.client.collision.simple3d;

import javax.vecmath.Vector3f;

/**
 * A wall segment from v0 to v1 in the x/y plane, with a sphere at each end.
 */
public class CollisionLine3d implements Collideable3d {
   private final long wurmId;
   private final Vector3f v0;
   private final Vector3f v1;
   private final BoundingSphere3d sphere0;
   private final BoundingSphere3d sphere1;

   public CollisionLine3d(long wurmId, float x0, float y0, float x1, float y1) {
      this.wurmId = wurmId;
      this.v0 = new Vector3f(x0, y0, 0.0f);
      this.v1 = new Vector3f(x1, y1, 0.0f);
      this.sphere0 = new BoundingSphere3d(wurmId, 0.0f);
      this.sphere0.setPos(v0);
      this.sphere1 = new BoundingSphere3d(wurmId, 0.0f);
      this.sphere1.setPos(v1);
   }

   @Override
   public long getWurmId() {
      return wurmId;
   }

   public Vector3f getV0() {
      return v0;
   }

   public Vector3f getV1() {
      return v1;
   }

   public BoundingSphere3d getSphere0() {
      return sphere0;
   }

   public BoundingSphere3d getSphere1() {
      return sphere1;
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
