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
    * Moves from (oldX, oldY) toward (newX, newY), sliding along the collideables: the end point is
    * pushed out of each one it overlaps. Returns the position reached; getPos and getMotion are
    * updated.
    */
   public Vec move(float oldX, float oldY, float newX, float newY, List<Collideable> collideables) {
      float x = newX;
      float y = newY;
      // A few passes, so that a push out of one collideable that ends in another is resolved too.
      for (int pass = 0; pass < 3; pass++) {
         for (Collideable collideable : collideables) {
            float[] p;
            if (collideable instanceof CollisionLine) {
               p = ((CollisionLine) collideable).pushOut(this, oldX, oldY, x, y);
            } else {
               p = ((BoundingSphere) collideable).pushOut(radius, oldX, oldY, x, y);
            }
            x = p[0];
            y = p[1];
         }
      }
      motion.set(x - oldX, y - oldY);
      pos.set(x, y);
      return new Vec(x, y);
   }

   @Override
   public boolean isInside(BoundingSphere sphere) {
      float dx = sphere.pos.x - pos.x;
      float dy = sphere.pos.y - pos.y;
      float reach = radius + sphere.radius;
      return dx * dx + dy * dy < reach * reach;
   }

   /**
    * Point (x, y) of a circle of radius r pushed out of this sphere, away from the centre (or back
    * toward (oldX, oldY) when it is on the centre).
    */
   float[] pushOut(float r, float oldX, float oldY, float x, float y) {
      float dx = x - pos.x;
      float dy = y - pos.y;
      float reach = radius + r;
      float dist = (float) Math.sqrt(dx * dx + dy * dy);
      if (dist >= reach) {
         return new float[] { x, y };
      }
      if (dist == 0.0f) {
         dx = oldX - pos.x;
         dy = oldY - pos.y;
         dist = (float) Math.sqrt(dx * dx + dy * dy);
         if (dist == 0.0f) {
            return new float[] { x, y };
         }
      }
      return new float[] { pos.x + dx / dist * reach, pos.y + dy / dist * reach };
   }
}
