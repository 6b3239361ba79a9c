package com.torrodex.client.renderer.cell;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.IndexBuffer;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Query;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;

import java.nio.FloatBuffer;

import org.lwjgl.opengl.GL11;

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
   private Matrix matrix;
   private static VertexBuffer solidBoxVertex;
   private static IndexBuffer solidBoxIndex;
   /** The occlusion box is only counted, never seen: no colour is written while it draws. */
   private static final Primitive.CustomPrimitive NO_COLOR = new Primitive.CustomPrimitive() {
      @Override
      public void preRender(Primitive p) {
         GL11.glColorMask(false, false, false, false);
      }

      @Override
      public void postRender(Primitive p) {
         GL11.glColorMask(true, true, true, true);
      }
   };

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
    * Builds the matrix that maps the box (-1..1 on each axis) onto this volume, relative to the
    * world's render origin, for renderAABB and renderForOcclusion.
    */
   public void prepareMatrix(World world) {
      if (matrix == null) {
         matrix = new Matrix();
      }
      matrix.fromTranslationAndNonUniformScale((x0 + x1) * 0.5f - world.getRenderOriginX(), (h0 + h1) * 0.5f,
            (y0 + y1) * 0.5f - world.getRenderOriginY(), getSizeX() * 0.5f, getSizeH() * 0.5f, getSizeY() * 0.5f);
   }

   /**
    * Draws the box outline (debug bounding boxes); bright selects the colour.
    */
   public void renderAABB(Queue queue, boolean bright, World world) {
      prepareMatrix(world);
      Primitive p = queue.reservePrimitive();
      Primitive.setupLineBox(p);
      float c = bright ? 1.0f : 0.5f;
      p.setColor(c, c, c, 1.0f);
      queue.queue(p, matrix);
   }

   /**
    * Draws the box into an occlusion query.
    */
   public void renderForOcclusion(Queue queue, Query query, World world) {
      // The box follows the volume as it grows and the render origin as it moves.
      prepareMatrix(world);
      if (solidBoxVertex == null) {
         createSolidBox();
      }
      Primitive p = queue.reservePrimitive();
      p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
      p.vertex = solidBoxVertex;
      p.index = solidBoxIndex;
      p.num = 12;
      p.type = Primitive.Type.TRIANGLES;
      p.depthwrite = false;
      p.twosided = true;
      p.nolight = true;
      p.nofog = true;
      p.texture[0] = null;
      p.query = query;
      p.custom = NO_COLOR;
      queue.queue(p, matrix);
   }

   private static synchronized void createSolidBox() {
      if (solidBoxVertex != null) {
         return;
      }
      VertexBuffer vertex = VertexBuffer.create(VertexBuffer.Usage.CORE, 8, true, false, false, false, false, 0, 0, false, true);
      FloatBuffer v = vertex.lock();
      for (int i = 0; i < 8; i++) {
         v.put((i & 1) == 0 ? -1.0f : 1.0f);
         v.put((i & 2) == 0 ? -1.0f : 1.0f);
         v.put((i & 4) == 0 ? -1.0f : 1.0f);
      }
      vertex.unlock();
      IndexBuffer index = IndexBuffer.create(36, false, true);
      index.lock().put(new int[] {
            0, 1, 3, 0, 3, 2, 4, 6, 7, 4, 7, 5,
            0, 4, 5, 0, 5, 1, 2, 3, 7, 2, 7, 6,
            0, 2, 6, 0, 6, 4, 1, 5, 7, 1, 7, 3});
      index.unlock();
      solidBoxIndex = index;
      solidBoxVertex = vertex;
   }
}
