/*
 * Queues water-surface primitives for a patch of world that follows the camera. The surface is
 * either a shader-driven reflective grid or, when reflections are off, occluded or the material is
 * missing, a sky-colored fan and strip; a textured, radially faded overlay is drawn on top in both
 * cases. render and its helpers reserve primitives from the Queue passed to execute and position
 * all of them with modelOverlay. An occlusion query attached to the water primitive is read back
 * in preRender to set wasReflectionVisible, which picks the next frame's path and the overlay
 * alpha. tick advances the wind and drift values that render samples at the tick fraction.
 */
package com.torrodex.client.renderer.terrain;

import com.torrodex.client.debug.Debugs;
import com.torrodex.client.job.Job;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.Material;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Query;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.terrain.weather.Weather;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.timing.IFloat;
import com.torrodex.client.timing.IRotFloat;
import com.torrodex.client.util.BufferUtil;
import com.torrodex.client.util.GLHelper;
import com.torrodex.math.Vector3f;

import java.nio.FloatBuffer;
import java.util.Random;

public final class WaterRenderer implements Job {
   private static final int WORLD_SIZE = 16384;
   private final WorldRender worldRenderer;
   private final Random random = new Random();
   /**
    * Texture-drift offsets, moved each tick against the weather wind and read in
    * renderWaterOverlay at one tenth of their value.
    */
   private final IFloat xWaterOffs = new IFloat(0.0F);
   private final IFloat yWaterOffs = new IFloat(0.0F);
   private final IFloat windForce = new IFloat(0.0F);
   /**
    * End of a three-stage wind chain driven in tick; with windForce these are copied into the
    * shader's windDirAndForce uniform.
    */
   private final IRotFloat xWindTertiary = new IRotFloat(0.0F);
   private final IRotFloat yWindTertiary = new IRotFloat(0.0F);
   /**
    * First wind stage: accumulates weather wind plus random gusts and loses 5% each tick.
    */
   private float xWindPrimary;
   private float yWindPrimary;
   /**
    * Second wind stage: pushed opposite to the first stage, loses 5% each tick, and feeds the
    * tertiary values.
    */
   private float xWindSecondary;
   private float yWindSecondary;
   private final VertexBuffer vbo;
   private final VertexBuffer vboNear;
   private final VertexBuffer vboOverlay;
   private final VertexBuffer vboPlainFan;
   private final VertexBuffer vboPlainStrip;
   /**
    * The constructor's loops run numSubDivs + 1 times per axis, so 16 gives a 17 by 17 grid of
    * cells.
    */
   private int numSubDivs = 16;
   /**
    * Six vertices per cell for two triangles: 17 * 17 * 6 = 1734.
    */
   private int numVerts;
   private final WaterTexture texture;
   private final Texture bumpTexture;
   private final Texture overlayTexture;
   private final Matrix textureMatrixOverlay;
   private final Matrix modelOverlay;
   private final Color colorOverlay;
   private final RenderState stateOverlay;
   private final RenderState stateWater;
   private final MaterialInstance material;
   private final FloatBuffer eyeCoordBuf;
   private final FloatBuffer windDirAndForceBuf;
   private final Vector3f viewPos;
   private final Color skyColor;
   private final Query query;
   /**
    * Set from the occlusion query in preRender and cleared when reflections are off; it selects
    * the shader path and the overlay alpha.
    */
   private boolean wasReflectionVisible;
   /**
    * Starts true so vboOverlay is filled on first use, and is raised again when the overlay color
    * drifts.
    */
   private boolean rebuildOverlay;
   /**
    * Color baked into vboOverlay at its last rebuild, compared against colorOverlay each frame.
    */
   private final Color lastColorOverlay;

   public WaterRenderer(WorldRender wr) {
      this.viewPos = new Vector3f();
      this.numVerts = (this.numSubDivs + 1) * (this.numSubDivs + 1) * 6;
      this.worldRenderer = wr;
      this.texture = new WaterTexture(wr);
      this.query = new Query();
      this.skyColor = new Color();
      this.vbo = VertexBuffer.create(VertexBuffer.Usage.WATER, this.numVerts, true, false, false, false, false, 2, 0, false, true);
      FloatBuffer coords = this.vbo.lock();
      float start = -4096.0F;
      // 8192 / 16 = 512 units per cell; with 17 cells the grid runs from -4096 to 4608.
      float step = 8192.0F / (float)this.numSubDivs;
      // Coordinates alternate between 0 and 12 at successive grid lines, so each cell spans 12
      // texture repeats, its direction flips from cell to cell, and shared edges get equal values.
      float[] uv = new float[]{0.0F, 12.0F};

      for(int y = 0; y < this.numSubDivs + 1; ++y) {
         float y0 = -4096.0F + (float)y * step;
         float y1 = y0 + step;

         for(int x = 0; x < this.numSubDivs + 1; ++x) {
            float x0 = -4096.0F + (float)x * step;
            float x1 = x0 + step;
            // Five floats per vertex (x, height 0, z, u, v); the cell's triangles are
            // (x0,y0),(x0,y1),(x1,y0) and (x1,y0),(x0,y1),(x1,y1).
            float[] v = new float[]{x0, 0.0F, y0, uv[x % 2], uv[y % 2], x0, 0.0F, y1, uv[x % 2], uv[(y + 1) % 2], x1, 0.0F, y0, uv[(x + 1) % 2], uv[y % 2], x1, 0.0F, y0, uv[(x + 1) % 2], uv[y % 2], x0, 0.0F, y1, uv[x % 2], uv[(y + 1) % 2], x1, 0.0F, y1, uv[(x + 1) % 2], uv[(y + 1) % 2]};
            coords.put(v);
         }
      }

      this.vbo.unlock();
      this.vboNear = VertexBuffer.create(VertexBuffer.Usage.WATER, 4, true, false, false, false, false, 0, 0, false, true);
      FloatBuffer coordsNear = this.vboNear.lock();
      float d = 512.0F;
      // Four bare positions forming a flat 1024-unit square at height 0.
      float[] v = new float[]{-512.0F, 0.0F, -512.0F, -512.0F, 0.0F, 512.0F, 512.0F, 0.0F, -512.0F, 512.0F, 0.0F, 512.0F};
      coordsNear.put(v);
      this.vboNear.unlock();
      // 1918 matches the strip written in renderWaterOverlay: 30 rows of 62 vertices plus 29
      // leading and 29 trailing repeats.
      this.vboOverlay = VertexBuffer.create(VertexBuffer.Usage.WATER, 1918, true, false, true, true, false, 2, 0, true, false);
      // The fan holds a center plus nine rim points; the strip holds nine inner/outer pairs.
      this.vboPlainFan = VertexBuffer.create(VertexBuffer.Usage.WATER, 10, true, false, true, true, false, 0, 0, true, false);
      this.vboPlainStrip = VertexBuffer.create(VertexBuffer.Usage.WATER, 18, true, false, true, true, false, 0, 0, true, false);
      Material mat = Material.load("material.water");
      // Without the material the shader fields stay null and render takes the renderWater path
      // every frame.
      if (mat != null) {
         this.eyeCoordBuf = BufferUtil.newFloatBuffer(4);
         this.windDirAndForceBuf = BufferUtil.newFloatBuffer(4);
         this.material = mat.instance();
         // Sampler units 0 and 1 match the texture slots filled in renderGlslWater; the bound
         // uniform buffers are refilled by render each frame.
         this.material.bindUniformSampler("reflectionTex", 0);
         this.material.bindUniformSampler("normalTex", 1);
         this.material.bindUniformFloat("eyeCoord", this.eyeCoordBuf);
         this.material.bindUniformFloat("windDirAndForce", this.windDirAndForceBuf);
         this.bumpTexture = ResourceTextureLoader.getTexture("img.bumpmap.wave");
      } else {
         this.material = null;
         this.eyeCoordBuf = null;
         this.windDirAndForceBuf = null;
         this.bumpTexture = null;
      }

      this.overlayTexture = ResourceTextureLoader.getTexture("img.texture.terrain.water");
      this.colorOverlay = new Color(1.0F, 1.0F, 1.0F, 1.0F);
      this.modelOverlay = Matrix.createIdentity();
      this.textureMatrixOverlay = Matrix.createIdentity();
      this.stateOverlay = new RenderState();
      // Both states blend alpha and depth-test without writing depth, so the translucent water
      // leaves the depth buffer unchanged.
      this.stateOverlay.blendmode = Primitive.BlendMode.ALPHABLEND;
      this.stateOverlay.depthwrite = false;
      this.stateOverlay.depthtest = Primitive.TestFunc.LESSEQUAL;
      this.stateWater = new RenderState();
      this.stateWater.blendmode = Primitive.BlendMode.ALPHABLEND;
      this.stateWater.depthwrite = false;
      this.stateWater.depthtest = Primitive.TestFunc.LESSEQUAL;
      this.wasReflectionVisible = false;
      this.rebuildOverlay = true;
      this.lastColorOverlay = new Color(1.0F, 1.0F, 1.0F, 1.0F);
   }

   public final void renderReflectionTexture(int size, Frustum frustum, Frustum reflFrustum, Matrix projection_matrix, Matrix view_matrix) {
      this.texture.render(size, frustum, reflFrustum, projection_matrix, view_matrix);
   }

   public final void finalizeReflectionTexture(boolean force) {
      this.texture.finalize(force);
   }

   /**
    * Reads back the query attached during the previous render; while the result is still pending,
    * the earlier visibility stays in force.
    */
   public final void preRender() {
      if (!GLHelper.isOcclusionQueryAvailable()) {
         // Without occlusion queries the reflection is always treated as visible.
         this.wasReflectionVisible = true;
      } else {
         if (this.query.isPending()) {
            int samples = this.query.getResult();
            if (this.query.isPending()) {
               return;
            }

            // A result of -1, or above 50 samples, counts as visible; for example, 30 samples
            // marks the reflection occluded and the next frame draws the plain path.
            if (samples != -1 && samples <= 50) {
               this.wasReflectionVisible = false;
            } else {
               this.wasReflectionVisible = true;
            }
         }

      }
   }

   /**
    * The argument must be a Queue; clearing it first means each run fills the queue from empty.
    */
   public void execute(Object arg) {
      Queue queue = (Queue)arg;
      Debugs.beginDebugTimer(queue.timeDebug);
      queue.clear();
      this.render(queue, this.worldRenderer.getWorld().getTickFraction(), this.worldRenderer.isWaterVisible());
      Debugs.endDebugTimer(queue.timeDebug);
   }

   public boolean isReflectionOccluded() {
      return !this.wasReflectionVisible;
   }

   public void render(Queue queue, float fraction, boolean isWaterVisible) {
      if (isWaterVisible) {
         // X and Z are taken relative to the render origin while Y stays the absolute camera
         // height.
         this.viewPos.x = this.worldRenderer.getCameraX() - this.worldRenderer.getRenderOriginX();
         this.viewPos.y = this.worldRenderer.getCameraY();
         this.viewPos.z = this.worldRenderer.getCameraZ() - this.worldRenderer.getRenderOriginY();
         // Every water primitive uses this matrix, so the geometry follows the camera horizontally
         // and sits 0.075 below height 0.
         this.modelOverlay.setTranslation(this.viewPos.x, -0.075F, this.viewPos.z);
         if (this.worldRenderer.useReflections() && this.material != null && this.wasReflectionVisible) {
            this.eyeCoordBuf.put(this.viewPos.x);
            this.eyeCoordBuf.put(this.viewPos.y);
            this.eyeCoordBuf.put(this.viewPos.z);
            this.eyeCoordBuf.put(1.0F);
            // Rewinding leaves the bound uniform buffer readable from index 0 and lets the next
            // frame's four puts start at the front instead of overflowing.
            this.eyeCoordBuf.rewind();
            this.windDirAndForceBuf.put(this.xWindTertiary.getValue(fraction));
            this.windDirAndForceBuf.put(this.yWindTertiary.getValue(fraction));
            this.windDirAndForceBuf.put(this.windForce.getValue(fraction));
            this.windDirAndForceBuf.put(1.0F);
            this.windDirAndForceBuf.rewind();
            this.renderGlslWater(queue);
         } else {
            this.renderWater(queue, fraction);
         }

         this.colorOverlay.set(this.worldRenderer.getWorld().getLightManager(0).getDiffuseColor());
         // Alpha is 0.3 over reflections and 0.4 over the plain surface.
         this.colorOverlay.a = this.wasReflectionVisible ? 0.3F : 0.4F;
         // The sum of channel differences must exceed 0.01; switching alpha from 0.3 to 0.4 alone
         // gives 0.1 and forces a rebuild.
         if (Math.abs(this.lastColorOverlay.r - this.colorOverlay.r) + Math.abs(this.lastColorOverlay.g - this.colorOverlay.g) + Math.abs(this.lastColorOverlay.b - this.colorOverlay.b) + Math.abs(this.lastColorOverlay.a - this.colorOverlay.a) > 0.01F) {
            this.rebuildOverlay = true;
         }

         this.renderWaterOverlay(queue, fraction);
      }
   }

   /**
    * Draws the 1734-vertex grid as 1734 / 3 = 578 triangles with the reflection image and bump
    * map.
    */
   private void renderGlslWater(Queue queue) {
      Primitive prim = queue.reservePrimitive();
      prim.type = Primitive.Type.TRIANGLES;
      prim.index = null;
      prim.vertex = this.vbo;
      prim.num = this.vbo.getNumVertex() / 3;
      prim.offset = 0;
      prim.texture[0] = this.texture.getTexture();
      prim.texture[1] = this.bumpTexture;
      prim.texturematrix = null;
      prim.setColor((Color)null);
      prim.copyStateFrom(this.stateWater);
      prim.statesort = 1;
      prim.program = this.material.getProgram();
      prim.bindings = this.material.getProgramBindings(prim.program);
      prim.lightManager = null;
      if (this.worldRenderer.useReflections() && this.material != null) {
         // The query is attached only when none is in flight, so preRender always reads the result
         // of one outstanding query.
         if (!this.query.isPending()) {
            prim.query = this.query;
         }
      } else {
         this.wasReflectionVisible = false;
      }

      queue.queue(prim, this.modelOverlay);
   }

   /**
    * Builds an opaque-to-horizon disc: a fan out to radius 32 and a ring strip from 32 to 8192,
    * colored from the sky per direction.
    */
   private void renderWater(Queue queue, float fraction) {
      float radius = 32.0F;
      FloatBuffer vfan = this.vboPlainFan.lock();
      // Center vertex in the ten-float layout: position, up normal, then white with alpha 0.
      vfan.put(0.0F);
      vfan.put(0.0F);
      vfan.put(0.0F);
      vfan.put(0.0F);
      vfan.put(1.0F);
      vfan.put(0.0F);
      vfan.put(1.0F);
      vfan.put(1.0F);
      vfan.put(1.0F);
      vfan.put(0.0F);

      // i runs 0 to 8, giving nine rim points; the last lands at 2π and closes the ring onto the
      // first.
      for(int i = 0; i <= 8; ++i) {
         double dir = (double)i / 8.0D * 3.141592653589793D * 2.0D;
         // A negative player layer skips the sky lookup and uses white.
         if (this.worldRenderer.getWorld().getPlayerLayer() >= 0) {
            this.worldRenderer.getWorld().getSky().getSkyColor(this.skyColor, (float)dir, 1.3962634F, false);
         } else {
            this.skyColor.set(1.0F, 1.0F, 1.0F, 1.0F);
         }

         vfan.put((float)Math.sin(dir) * radius);
         vfan.put(0.0F);
         vfan.put((float)Math.cos(dir) * radius);
         vfan.put(0.0F);
         vfan.put(1.0F);
         vfan.put(0.0F);
         vfan.put(this.skyColor.r);
         vfan.put(this.skyColor.g);
         vfan.put(this.skyColor.b);
         vfan.put(0.25F);
      }

      this.vboPlainFan.unlock();
      Primitive pfan = queue.reservePrimitive();
      pfan.copyStateFrom(RenderState.RENDERSTATE_ALPHABLEND);
      pfan.type = Primitive.Type.TRIANGLEFAN;
      pfan.vertex = this.vboPlainFan;
      pfan.index = null;
      // Ten fan vertices give 8 triangles.
      pfan.num = 8;
      pfan.texture[0] = null;
      queue.queue(pfan, this.modelOverlay);
      FloatBuffer vstrip = this.vboPlainStrip.lock();

      for(int i = 0; i <= 8; ++i) {
         double dir = (double)i / 8.0D * 3.141592653589793D * 2.0D;
         if (this.worldRenderer.getWorld().getPlayerLayer() >= 0) {
            this.worldRenderer.getWorld().getSky().getSkyColor(this.skyColor, (float)dir, 1.3962634F, false);
         } else {
            this.skyColor.set(1.0F, 1.0F, 1.0F, 1.0F);
         }

         vstrip.put((float)Math.sin(dir) * radius);
         vstrip.put(0.0F);
         vstrip.put((float)Math.cos(dir) * radius);
         vstrip.put(0.0F);
         vstrip.put(1.0F);
         vstrip.put(0.0F);
         vstrip.put(this.skyColor.r);
         vstrip.put(this.skyColor.g);
         vstrip.put(this.skyColor.b);
         vstrip.put(0.25F);
         // Outer ring vertex at 512 * 16 = 8192 units with alpha 1, so the strip fades from 0.25
         // at the inner edge to opaque.
         vstrip.put((float)Math.sin(dir) * 512.0F * 16.0F);
         vstrip.put(0.0F);
         vstrip.put((float)Math.cos(dir) * 512.0F * 16.0F);
         vstrip.put(0.0F);
         vstrip.put(1.0F);
         vstrip.put(0.0F);
         vstrip.put(this.skyColor.r);
         vstrip.put(this.skyColor.g);
         vstrip.put(this.skyColor.b);
         vstrip.put(1.0F);
      }

      this.vboPlainStrip.unlock();
      Primitive pstrip = queue.reservePrimitive();
      pstrip.copyStateFrom(RenderState.RENDERSTATE_ALPHABLEND);
      pstrip.type = Primitive.Type.TRIANGLESTRIP;
      pstrip.twosided = true;
      pstrip.vertex = this.vboPlainStrip;
      pstrip.index = null;
      // Eighteen strip vertices give 16 triangles.
      pstrip.num = 16;
      pstrip.texture[0] = null;
      // The query rides on this path too, so preRender can switch back to the shader path once the
      // water shows enough samples again.
      if (this.worldRenderer.useReflections() && this.material != null) {
         if (!this.query.isPending()) {
            pstrip.query = this.query;
         }
      } else {
         // Clearing the flag here makes isReflectionOccluded report true whenever reflections are
         // off or the material is missing.
         this.wasReflectionVisible = false;
      }

      queue.queue(pstrip, this.modelOverlay);
   }

   public void renderWaterOverlay(Queue queue, float fraction) {
      Primitive prim = queue.reservePrimitive();
      float s = 0.25F;
      // Texture scroll follows the player position at a quarter scale plus the wind drift, with
      // the overlay texture scaled by 0.25 in both axes.
      this.textureMatrixOverlay.fromTranslationAndNonUniformScale(this.worldRenderer.getPlayerX() / 4.0F + this.xWaterOffs.getValue(fraction) / 10.0F, this.worldRenderer.getPlayerY() / 4.0F + this.yWaterOffs.getValue(fraction) / 10.0F, 0.0F, 0.25F, 0.25F, 1.0F);
      if (this.rebuildOverlay) {
         FloatBuffer coordsOverlay = this.vboOverlay.lock();

         // Thirty rows from -15 to 14, each strip row joining grid line y to y + 1.
         for(int y = -15; y < 15; ++y) {
            float x1 = 0.0F;
            float x2 = 0.0F;
            float y1 = 0.0F;
            float y2 = 0.0F;
            float h1 = 0.0F;
            float h2 = 0.0F;
            float a1 = 0.0F;
            float a2 = 0.0F;
            int yy = y;
            if (y < 0) {
               yy = -y;
            }

            int yy2 = y + 1;
            if (yy2 < 0) {
               yy2 = -yy2;
            }

            yy *= yy;
            yy2 *= yy2;

            for(int x = -15; x <= 15; ++x) {
               int xx = x;
               if (x < 0) {
                  xx = -x;
               }

               xx *= xx;
               // Cubic spacing packs vertices near the center: x = 1 gives 0.1 and x = 15 gives 15
               // * 225 / 10 = 337.5.
               x1 = x * xx / 10.0F;
               y1 = y * yy / 10.0F;
               h1 = 0.0F;
               x2 = x * xx / 10.0F;
               y2 = (y + 1) * yy2 / 10.0F;
               h2 = 0.0F;
               // Alpha falls off as 1 - (r²/225)², clamped at 0: (0,0) gives 1, (15,0) gives 0 and
               // (15,15) gives 1 - 4, clamped to 0.
               a1 = (float)(x * x + y * y) / 225.0F;
               a1 *= a1;
               a1 = 1.0F - a1;
               if (a1 < 0.0F) {
                  a1 = 0.0F;
               }

               a2 = (float)(x * x + (y + 1) * (y + 1)) / 225.0F;
               a2 *= a2;
               a2 = 1.0F - a2;
               if (a2 < 0.0F) {
                  a2 = 0.0F;
               }

               // Repeated vertices form degenerate triangles joining the strip rows
               if (x == -15 && y > -15) {
                  coordsOverlay.put(new float[]{x1, h1, y1, 0.0F, 1.0F, 0.0F, this.colorOverlay.r, this.colorOverlay.g, this.colorOverlay.b, this.colorOverlay.a * a1, x1, y1});
               }

               // Twelve floats per vertex: position, up normal, RGBA with the faded alpha, then
               // texture coordinates equal to the position's x and z.
               coordsOverlay.put(new float[]{x1, h1, y1, 0.0F, 1.0F, 0.0F, this.colorOverlay.r, this.colorOverlay.g, this.colorOverlay.b, this.colorOverlay.a * a1, x1, y1});
               coordsOverlay.put(new float[]{x2, h2, y2, 0.0F, 1.0F, 0.0F, this.colorOverlay.r, this.colorOverlay.g, this.colorOverlay.b, this.colorOverlay.a * a2, x2, y2});
            }

            // The row's last vertex is repeated, except on the final row, to pair with the next
            // row's leading repeat.
            if (y < 14) {
               coordsOverlay.put(new float[]{x2, h2, y2, 0.0F, 1.0F, 0.0F, this.colorOverlay.r, this.colorOverlay.g, this.colorOverlay.b, this.colorOverlay.a * a2, x2, y2});
            }
         }

         this.vboOverlay.unlock();
         // Recording the baked color resets the drift check in render.
         this.lastColorOverlay.set(this.colorOverlay);
         this.rebuildOverlay = false;
      }

      prim.type = Primitive.Type.TRIANGLESTRIP;
      prim.vertex = this.vboOverlay;
      prim.index = null;
      // A strip of 1918 vertices yields 1916 triangles.
      prim.num = this.vboOverlay.getNumVertex() - 2;
      prim.offset = 0;
      prim.texenv[0] = Primitive.TexEnv.MODULATE;
      prim.texture[0] = this.overlayTexture;
      prim.texture[1] = null;
      prim.texturematrix = this.textureMatrixOverlay;
      prim.setColor((Color)null);
      prim.copyStateFrom(this.stateOverlay);
      prim.statesort = 2;
      prim.program = null;
      prim.lightManager = null;
      queue.queue(prim, this.modelOverlay);
   }

   /**
    * Advances the wind chain once per tick: noisy weather input feeds the primary stage, the
    * primary stage drives the secondary, and the secondary is integrated into the tertiary values
    * used by the shader.
    */
   public void tick() {
      this.xWindTertiary.add(this.xWindSecondary * 0.1F);
      this.yWindTertiary.add(this.yWindSecondary * 0.1F);
      this.xWindSecondary -= this.xWindPrimary * 0.2F;
      this.yWindSecondary -= this.yWindPrimary * 0.2F;
      this.xWindSecondary *= 0.95F;
      this.yWindSecondary *= 0.95F;
      // The product of five uniform randoms is usually tiny, so gusts are rare; the factor 2 caps
      // pow at 2.
      float pow = (float)((double)2.0F * Math.random() * Math.random() * Math.random() * Math.random() * Math.random());
      this.xWindPrimary += (Weather.getInstance().xWind + (float)this.random.nextGaussian() * 0.4F) * pow;
      this.yWindPrimary += (Weather.getInstance().yWind + (float)this.random.nextGaussian() * 0.4F) * pow;
      this.xWindPrimary *= 0.95F;
      this.yWindPrimary *= 0.95F;
      // Force is copied directly from the weather each tick.
      this.windForce.setValue(Weather.getInstance().windForce);
      // Drift moves opposite to the weather wind, 0.1 per unit of wind per tick.
      this.xWaterOffs.add(-Weather.getInstance().xWind * 0.1F);
      this.yWaterOffs.add(-Weather.getInstance().yWind * 0.1F);
   }
}
