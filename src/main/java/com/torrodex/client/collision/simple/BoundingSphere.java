package com.torrodex.client.collision.simple;

import java.util.List;

/**
 * A circle in the x/y plane: the player, or a tree trunk. Dev-passable spheres can be walked
 * through by developers.
 */
public class BoundingSphere implements Collideable {
   private final long wurmId;
   private float radius;
   private final boolean devPassable;
   private int heightOffset;
   private final Vec pos = new Vec();
   private final Vec motion = new Vec();

   public BoundingSphere(long wurmId, float radius) {
      this(wurmId, radius, false);
   }

   public BoundingSphere(long wurmId, float radius, boolean devPassable) {
      this.wurmId = wurmId;
      this.radius = radius;
      this.devPassable = devPassable;
   }

   @Override
   public long getWurmId() {
      return wurmId;
   }

   /** The live position; callers may write it. */
   public Vec getPos() {
      return pos;
   }

   /** The motion of the last move. */
   public Vec getMotion() {
      return motion;
   }

   public float getRadius() {
      return radius;
   }

   public void setRadius(float radius) {
      this.radius = radius;
   }

   public int getHeightOffset() {
      return heightOffset;
   }

   public void setHeightOffset(int heightOffset) {
      this.heightOffset = heightOffset;
   }

   public boolean canDevPass() {
      return devPassable;
   }

   /**
    * Moves from (oldX, oldY) toward (newX, newY), sliding along the collideables. Returns the
    * position reached; getPos and getMotion are updated.
    */
   public Vec move(float oldX, float oldY, float newX, float newY, List<Collideable> collideables) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public boolean isInside(BoundingSphere sphere) {
      throw new UnsupportedOperationException("not written yet");
   }
}
