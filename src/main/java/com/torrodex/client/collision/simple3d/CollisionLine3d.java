package com.torrodex.client.collision.simple3d;

import javax.vecmath.Vector3f;

/**
 * A wall segment from v0 to v1 in the x/y plane (of any height), with a sphere at each end.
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
      float[] c = closest(sphere.getPos());
      float dx = sphere.getPos().x - c[0];
      float dy = sphere.getPos().y - c[1];
      return dx * dx + dy * dy < sphere.getRadius() * sphere.getRadius() ? CollisionResult.INTERSECTS
            : CollisionResult.OUTSIDE;
   }

   @Override
   public Vector3f collide(BoundingSphere3d sphere, Vector3f oldPos, Vector3f requestedPos) {
      Vector3f move = new Vector3f();
      move.sub(requestedPos, oldPos);
      float r = sphere.getRadius();
      float ex = v1.x - v0.x;
      float ey = v1.y - v0.y;
      float len = (float) Math.sqrt(ex * ex + ey * ey);
      if (len == 0.0f) {
         return move;
      }
      // Beyond either end point the wall is round, so push away from that end.
      float t = ((requestedPos.x - v0.x) * ex + (requestedPos.y - v0.y) * ey) / (len * len);
      if (t < 0.0f || t > 1.0f) {
         float[] c = closest(requestedPos);
         float dx = requestedPos.x - c[0];
         float dy = requestedPos.y - c[1];
         float d = (float) Math.sqrt(dx * dx + dy * dy);
         if (d > 0.0f && d < r) {
            move.x += dx / d * (r - d);
            move.y += dy / d * (r - d);
         }
         return move;
      }
      // The normal in the x/y plane, turned to the side the move started on.
      float nx = -ey / len;
      float ny = ex / len;
      if ((oldPos.x - v0.x) * nx + (oldPos.y - v0.y) * ny < 0.0f) {
         nx = -nx;
         ny = -ny;
      }
      float side = (requestedPos.x - v0.x) * nx + (requestedPos.y - v0.y) * ny;
      if (side < r) {
         move.x += nx * (r - side);
         move.y += ny * (r - side);
      }
      return move;
   }

   /** The point of the segment nearest to p, in x and y. */
   private float[] closest(Vector3f p) {
      float ex = v1.x - v0.x;
      float ey = v1.y - v0.y;
      float len2 = ex * ex + ey * ey;
      float t = len2 == 0.0f ? 0.0f : ((p.x - v0.x) * ex + (p.y - v0.y) * ey) / len2;
      t = Math.max(0.0f, Math.min(1.0f, t));
      return new float[] { v0.x + ex * t, v0.y + ey * t };
   }
}
