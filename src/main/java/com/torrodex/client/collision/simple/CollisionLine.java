package com.torrodex.client.collision.simple;

/**
 * A wall segment from v0 to v1 in the x/y plane, with a sphere at each end so that corners
 * collide round.
 */
public class CollisionLine implements Collideable {
   /** Height offset units of one storey: a wall blocks from its own offset up to the next. */
   private static final int STOREY = 30;

   private final long wurmId;
   private final Vec v0;
   private final Vec v1;
   private final int heightOffset;
   private final BoundingSphere sphere0;
   private final BoundingSphere sphere1;

   public CollisionLine(long wurmId, float x0, float y0, float x1, float y1, int heightOffset) {
      this.wurmId = wurmId;
      this.v0 = new Vec(x0, y0);
      this.v1 = new Vec(x1, y1);
      this.heightOffset = heightOffset;
      this.sphere0 = new BoundingSphere(wurmId, 0.0f);
      this.sphere0.getPos().set(x0, y0);
      this.sphere1 = new BoundingSphere(wurmId, 0.0f);
      this.sphere1.getPos().set(x1, y1);
   }

   @Override
   public long getWurmId() {
      return wurmId;
   }

   public Vec getV0() {
      return v0;
   }

   public Vec getV1() {
      return v1;
   }

   public int getHeightOffset() {
      return heightOffset;
   }

   public BoundingSphere getSphere0() {
      return sphere0;
   }

   public BoundingSphere getSphere1() {
      return sphere1;
   }

   @Override
   public boolean isInside(BoundingSphere sphere) {
      float[] c = closest(sphere.getPos().x, sphere.getPos().y);
      float dx = sphere.getPos().x - c[0];
      float dy = sphere.getPos().y - c[1];
      return dx * dx + dy * dy < sphere.getRadius() * sphere.getRadius();
   }

   /** The point of the segment nearest to (x, y). */
   private float[] closest(float x, float y) {
      float ex = v1.x - v0.x;
      float ey = v1.y - v0.y;
      float len2 = ex * ex + ey * ey;
      float t = len2 == 0.0f ? 0.0f : ((x - v0.x) * ex + (y - v0.y) * ey) / len2;
      t = Math.max(0.0f, Math.min(1.0f, t));
      return new float[] { v0.x + ex * t, v0.y + ey * t };
   }

   /**
    * Point (x, y) of the sphere pushed out of this wall to the side (oldX, oldY) is on, so a step
    * through the wall is stopped too; past the ends the round end pushes it. A wall of another
    * storey than the sphere's height offset lets it pass.
    */
   float[] pushOut(BoundingSphere sphere, float oldX, float oldY, float x, float y) {
      float r = sphere.getRadius();
      if (sphere.getHeightOffset() < heightOffset || sphere.getHeightOffset() >= heightOffset + STOREY) {
         return new float[] { x, y };
      }
      float ex = v1.x - v0.x;
      float ey = v1.y - v0.y;
      float len = (float) Math.sqrt(ex * ex + ey * ey);
      float t = len == 0.0f ? -1.0f : ((x - v0.x) * ex + (y - v0.y) * ey) / (len * len);
      if (t < 0.0f || t > 1.0f) {
         return (t < 0.0f ? sphere0 : sphere1).pushOut(r, oldX, oldY, x, y);
      }
      // The normal, turned to the side the move started on.
      float nx = -ey / len;
      float ny = ex / len;
      if ((oldX - v0.x) * nx + (oldY - v0.y) * ny < 0.0f) {
         nx = -nx;
         ny = -ny;
      }
      float side = (x - v0.x) * nx + (y - v0.y) * ny;
      if (side >= r) {
         return new float[] { x, y };
      }
      return new float[] { x + nx * (r - side), y + ny * (r - side) };
   }
}
