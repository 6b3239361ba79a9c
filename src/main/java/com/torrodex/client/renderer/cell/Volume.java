package com.torrodex.client.renderer.cell;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.backend.Query;
import com.torrodex.client.renderer.backend.Queue;

/**
 * Axis-aligned box in world units: x and y span the ground plane and h is up. A new volume is
 * empty (inverted bounds), so the first growToFit sets it.
 */
public class Volume {
   public float x0;
   public float h0;
   public float y0;
   public float x1;
   public float h1;
   public float y1;

   public Volume() {
      setEmpty();
   }

   public void set(float x0, float h0, float y0, float x1, float h1, float y1) {
      this.x0 = x0;
      this.h0 = h0;
      this.y0 = y0;
      this.x1 = x1;
      this.h1 = h1;
      this.y1 = y1;
   }

   public void setEmpty() {
      x0 = Float.MAX_VALUE;
      h0 = Float.MAX_VALUE;
      y0 = Float.MAX_VALUE;
      x1 = -Float.MAX_VALUE;
      h1 = -Float.MAX_VALUE;
      y1 = -Float.MAX_VALUE;
   }

   public void growToFit(float x0, float h0, float y0, float x1, float h1, float y1) {
      this.x0 = Math.min(this.x0, x0);
      this.h0 = Math.min(this.h0, h0);
      this.y0 = Math.min(this.y0, y0);
      this.x1 = Math.max(this.x1, x1);
      this.h1 = Math.max(this.h1, h1);
      this.y1 = Math.max(this.y1, y1);
   }

   public void growToFit(Volume other) {
      growToFit(other.x0, other.h0, other.y0, other.x1, other.h1, other.y1);
   }

   public boolean containsPoint(float x, float h, float y) {
      return x >= x0 && x <= x1 && h >= h0 && h <= h1 && y >= y0 && y <= y1;
   }

   /**
    * Distance from the point to the nearest point of the box; 0 inside.
    */
   public float getDistance(float x, float h, float y) {
      float dx = Math.max(Math.max(x0 - x, 0.0f), x - x1);
      float dh = Math.max(Math.max(h0 - h, 0.0f), h - h1);
      float dy = Math.max(Math.max(y0 - y, 0.0f), y - y1);
      return (float) Math.sqrt(dx * dx + dh * dh + dy * dy);
   }

   public boolean isVisible(Frustum frustum) {
      return frustum.boxInFrustum(x0, h0, y0, x1, h1, y1) != 0;
   }

   public float getX0() {
      return x0;
   }

   public float getH0() {
      return h0;
   }

   public float getY0() {
      return y0;
   }

   public float getX1() {
      return x1;
   }

   public float getH1() {
      return h1;
   }

   public float getY1() {
      return y1;
   }

   public float getSizeX() {
      return x1 - x0;
   }

   public float getSizeH() {
      return h1 - h0;
   }

   public float getSizeY() {
      return y1 - y0;
   }

   /**
    * Builds the matrix that maps the unit box onto this volume, relative to the world's render
    * origin, for renderAABB and renderForOcclusion.
    */
   public void prepareMatrix(World world) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Draws the box outline (debug bounding boxes); bright selects the colour.
    */
   public void renderAABB(Queue queue, boolean bright, World world) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Draws the box into an occlusion query.
    */
   public void renderForOcclusion(Queue queue, Query query, World world) {
      throw new UnsupportedOperationException("not written yet");
   }
}
