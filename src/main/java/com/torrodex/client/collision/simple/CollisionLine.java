package com.torrodex.client.collision.simple;

/**
 * A wall segment from v0 to v1 in the x/y plane, with a sphere at each end so that corners
 * collide round.
 */
public class CollisionLine implements Collideable {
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
      throw new UnsupportedOperationException("not written yet");
   }
}
