/*
 * Builds and draws one square level of terrain detail around the player. The grid is stepCount by
 * stepCount steps, each stepSize units wide, measured in quarter world units with sixteen units
 * per tile. tesselateTerrain recentres the grid on the player. When the grid moved or terrain
 * changed, tesselate fills one shared vertex buffer and four triangle-strip index buffers, one per
 * quadrant, and buildVolumes then derives the culling boxes from the new height range. The rebuild
 * can run as a job: scheduleTesselation queues it, execute runs it and finalizeTesselation waits
 * for it. render and renderSoftShadows queue a copy of each visible quadrant's primitive with its
 * quadrant texture and material, and terrain buffers call terrainUpdated to mark geometry and
 * textures dirty.
 */
package com.torrodex.client.renderer.terrain;

import com.torrodex.client.GameCrashedException;
import com.torrodex.client.game.DistantTerrainDataBuffer;
import com.torrodex.client.game.NearTerrainDataBuffer;
import com.torrodex.client.game.TerrainChangeListener;
import com.torrodex.client.game.TerrainDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.client.job.Job;
import com.torrodex.client.job.JobCompletionCallback;
import com.torrodex.client.job.JobManager;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.Material;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.backend.IndexBuffer;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.cell.Volume;
import com.torrodex.client.renderer.light.LightManager;
import com.torrodex.client.renderer.light.TerrainLightManager;
import com.torrodex.client.renderer.structures.MineDoorData;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.GLHelper;
import com.torrodex.mesh.Tiles;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Random;

/**
 * Each instance owns its vertex buffer, four index buffers, four quadrant textures and eight
 * culling volumes. The dirty flag is set by the constructor, terrainUpdated, refresh and
 * recentring, and is cleared only in tesselateTerrain after a rebuild.
 */
public class TerrainLod implements TerrainChangeListener, Job, JobCompletionCallback {
   public static final int SIZE_SCALE = 4;
   private final World world;
   /**
    * One per quadrant, each wrapping the world's light manager 0; in this class they are used only
    * to draw debug lights.
    */
   private final TerrainLightManager[] lightManager = new TerrainLightManager[4];
   private MaterialInstance material;
   private MaterialInstance materialDeferred;
   private MaterialInstance shadowMaterial;
   private Texture shadowMap;
   private final int detail;
   /**
    * Per-detail debug switch shared by all instances; renderBlock indexes it by detail on dev
    * connections, so detail must stay below 32 there.
    */
   private static final boolean[] detailDebugLights = new boolean[32];
   /**
    * Grid corner in quarter world units, written by tesselateTerrain; zero until the first
    * tesselation.
    */
   int xLodStart;
   int yLodStart;
   final int stepCount;
   final int stepSize;
   /**
    * Grid side in quarter world units; for example 32 steps of 4 give 128, which is 32 world units
    * or 8 tiles.
    */
   final int lodSize;
   private final TerrainLod innerLod;
   private final boolean tesselateUp;
   private final boolean tesselateDown;
   /**
    * Range of vertex heights tesselate has written, starting inverted so the first vertex sets
    * both ends; buildVolumes uses it as the vertical extent of every culling box.
    */
   private float minHeight = 1.0E9F;
   private float maxHeight = -1.0E9F;
   private final TerrainDataBuffer innerTerrainBuffer;
   private final TerrainDataBuffer outerTerrainBuffer;
   private final TerrainTexture[] terrainTextures;
   private boolean dirty;
   private final VertexBuffer vbo;
   private final IndexBuffer[] ibo = new IndexBuffer[4];
   private final Primitive[] primitive = new Primitive[4];
   /**
    * Set for detail 3 and below; then tesselate omits each quad whose left corner lies on a hole
    * tile or a mine door with door data.
    */
   public boolean caveHolesAreTransparent;
   /**
    * Cleared at the start of each tesselate and set when at least one such quad was omitted.
    */
   public boolean isCavesVisible;
   /**
    * Two boxes per quadrant, in the same order as the four primitives; without an inner level each
    * pair shares one object.
    */
   private final Volume[] volumes = new Volume[8];
   private final boolean isDistant;
   /**
    * Token of the pending tesselation job, or -1 when none is pending. Both job fields are
    * volatile so a write from any thread is seen by the waiting loop in finalizeTesselation.
    */
   private volatile int jobToken;
   private volatile boolean jobDone;
   /**
    * Shared by every level and changed only through setShininess.
    */
   private static float terrainShininess = 0.5F;

   public TerrainLod(int lodDetail, int size, int width, boolean tesselateUp, boolean tesselateDown, TerrainLod innerLod, World world, WorldRender worldRenderer) {
      this.detail = lodDetail;
      this.world = world;
      this.stepSize = size;
      this.stepCount = width;
      this.lodSize = this.stepCount * this.stepSize;
      this.innerLod = innerLod;
      this.tesselateUp = tesselateUp;
      this.tesselateDown = tesselateDown;
      this.caveHolesAreTransparent = this.detail <= 3;
      // Materials load only when neither GLSL nor VBO is disabled. Otherwise they stay null:
      // renderBlock then queues primitives without a program, and renderSoftShadows queues
      // nothing.
      if (!Options.useGLSL.disabled() && !Options.useVBO.disabled()) {
         this.material = Material.load("material.terrain.bumpmap").instance();
         if (GLHelper.useDeferredShading()) {
            this.materialDeferred = Material.load("material.gbuffer.terrain").instance();
         }

         this.shadowMaterial = Material.load("material.vsm").instance();
      }

      // One vertex per grid point plus one extra row and column, because tesselate writes the
      // middle row and column twice; 32 steps give 34 × 34 = 1156 vertices.
      this.vbo = VertexBuffer.create(VertexBuffer.Usage.TERRAIN, (this.stepCount + 2) * (this.stepCount + 2), true, false, true, true, false, 2, 2, false, true);

      int i;
      for(i = 0; i < 4; ++i) {
         // Sized (stepCount/2 + 2) × (stepCount/2 + 1) × 4 indices per quadrant, which is 18 × 17
         // × 4 = 1224 for 32 steps. That is room for up to four indices per column plus the row
         // joins.
         this.ibo[i] = IndexBuffer.create((this.stepCount / 2 + 2) * (this.stepCount / 2 + 1) * 4, false, true);
      }

      NearTerrainDataBuffer nearBuffer = world.getNearTerrainBuffer();
      DistantTerrainDataBuffer distantBuffer = world.getDistantTerrainBuffer();
      // Detail 7 is the transition level: interior vertices read the near buffer while stitched
      // border vertices read outerTerrainBuffer, which is the distant one here; above 7 both
      // buffers are distant.
      boolean almostDistant = this.detail == 7;
      this.isDistant = this.detail > 7;
      // No job is pending yet, so finalizeTesselation returns at once and the first
      // scheduleTesselation is allowed.
      this.jobToken = -1;
      this.jobDone = true;
      if (this.isDistant) {
         this.innerTerrainBuffer = distantBuffer;
         this.outerTerrainBuffer = distantBuffer;
      } else if (almostDistant) {
         this.innerTerrainBuffer = nearBuffer;
         this.outerTerrainBuffer = distantBuffer;
         // The outer buffer is registered on its own only at this level, where it differs from the
         // inner buffer registered below.
         this.outerTerrainBuffer.addListener(this);
      } else {
         this.innerTerrainBuffer = nearBuffer;
         this.outerTerrainBuffer = nearBuffer;
      }

      this.innerTerrainBuffer.addListener(this);
      this.terrainTextures = new TerrainTexture[4];
      this.createTextures(nearBuffer, distantBuffer);
      this.lightManager[0] = new TerrainLightManager(world.getLightManager(0), world);
      this.lightManager[1] = new TerrainLightManager(world.getLightManager(0), world);
      this.lightManager[2] = new TerrainLightManager(world.getLightManager(0), world);
      this.lightManager[3] = new TerrainLightManager(world.getLightManager(0), world);
      for(i = 0; i < 4; ++i) {
         this.primitive[i] = new Primitive();
         this.primitive[i].type = Primitive.Type.TRIANGLESTRIP;
         this.primitive[i].vertex = this.vbo;
         this.primitive[i].index = this.ibo[i];
         // Sort keys stay distinct per quadrant across levels with different details: detail 2
         // gives 11 to 14, detail 3 gives 16 to 19.
         this.primitive[i].statesort = 1 + i + this.detail * 5;
      }

      for(i = 0; i < 8; ++i) {
         this.volumes[i] = new Volume();
      }

      // Forces the first tesselateTerrain to build geometry, even when the recentred start equals
      // the default of zero.
      this.dirty = true;
   }

   private void createTextures(NearTerrainDataBuffer nearBuffer, DistantTerrainDataBuffer distantBuffer) {
      // Each texture covers one quadrant, half the grid side; the (x, y) pairs (0,0), (1,0),
      // (0,1), (1,1) follow the same order as the quadrant primitives and index buffers.
      int texSize = this.getSize() / 2;
      if (!this.isDistant) {
         this.terrainTextures[0] = new TerrainTexture(this, 0, 0, texSize, nearBuffer, false, this.world);
         this.terrainTextures[1] = new TerrainTexture(this, 1, 0, texSize, nearBuffer, false, this.world);
         this.terrainTextures[2] = new TerrainTexture(this, 0, 1, texSize, nearBuffer, false, this.world);
         this.terrainTextures[3] = new TerrainTexture(this, 1, 1, texSize, nearBuffer, false, this.world);
      } else {
         this.terrainTextures[0] = new TerrainTexture(this, 0, 0, texSize, distantBuffer, true, this.world);
         this.terrainTextures[1] = new TerrainTexture(this, 1, 0, texSize, distantBuffer, true, this.world);
         this.terrainTextures[2] = new TerrainTexture(this, 0, 1, texSize, distantBuffer, true, this.world);
         this.terrainTextures[3] = new TerrainTexture(this, 1, 1, texSize, distantBuffer, true, this.world);
      }

   }

   /**
    * Works in two phases: it writes every vertex row by row into the locked vertex buffer, then
    * fills the four quadrant index buffers as triangle strips. The vertex at emitted row r and
    * column c has index r × (stepCount + 2) + c, counting the duplicated middle row and column.
    */
   private void tesselate() {
      this.isCavesVisible = false;
      // The level without an inner level draws every quad; other levels leave part of each
      // quadrant near the grid centre out of their index lists.
      boolean isNearest = this.innerLod == null;
      FloatBuffer vdata = this.vbo.lock();
      // n0 receives the current vertex's normal and is the one written to the buffer; n1 only
      // holds the second neighbour's normal while averaging.
      float[] n0 = new float[]{0.0F, 1.0F, 0.0F};
      float[] n1 = new float[]{0.0F, 1.0F, 0.0F};
      float vs = 0.25F;
      boolean repeatRow = false;
      boolean repeatColumn = false;
      boolean firstQuadY = true;
      boolean firstQuadX = true;
      boolean hasNormals = this.vbo.hasNormals();

      // the middle row and column are emitted twice, once per texture quadrant
      for(int y = 0; y <= this.stepCount; ) {
         int lodY = this.yLodStart + y * this.stepSize;
         float vy0 = (float)lodY * 0.25F;
         float ty1 = (float)y / (float)this.stepCount;
         float ty0 = 2.0F * ty1;
         // Worked example with stepCount 4: y runs 0, 1, 2, 2, 3, 4. The first pass at y = 2 gets
         // ty0 = 1, closing the first texture quadrant. The repeat gets 2 × 0.5 − 1 = 0, opening
         // the second, so six rows fill the buffer. The 0.999 threshold absorbs float rounding in
         // 2 × y / stepCount.
         if (ty0 >= 0.999F && firstQuadY) {
            ty0 = 1.0F;
            repeatRow = true;
         } else if (!firstQuadY) {
            // Past the first quadrant, ty0 is shifted down by one so it runs 0 to 1 again across
            // the second quadrant.
            --ty0;
         }

         for(int x = 0; x <= this.stepCount; ) {
            int lodX = this.xLodStart + x * this.stepSize;
            float vx0 = (float)lodX * 0.25F;
            float tx1 = (float)x / (float)this.stepCount;
            float tx0 = 2.0F * tx1;
            // Columns follow the same scheme; firstQuadX is re-armed at the end of every row.
            if (tx0 >= 0.999F && firstQuadX) {
               tx0 = 1.0F;
               repeatColumn = true;
            } else if (!firstQuadX) {
               --tx0;
            }

            boolean hvalid = false;
            float height = 0.0F;
            float displacement = 0.0F;
            // With tesselateUp, border vertices read the outer buffer. Odd border vertices take
            // the mean of their two even neighbours, so each border edge is a straight line
            // between even vertices, the shape a grid of twice the step would have there.
            if (this.tesselateUp) {
               float cover = 0.0F;
               // Example on row 0 with stepSize 4: column x = 3 averages the heights at lodX − 4
               // and lodX + 4, the points of columns 2 and 4. Its displacement is averaged the
               // same way from the inner buffer.
               if ((y == 0 || y == this.stepCount) && (x & 1) == 1) {
                  float hBefore = getHeight2(this.world, this.outerTerrainBuffer, lodX - this.stepSize, lodY, n0);
                  float hAfter = getHeight2(this.world, this.outerTerrainBuffer, lodX + this.stepSize, lodY, n1);
                  float dBefore = getDisplacement(this.world, this.innerTerrainBuffer, lodX - this.stepSize, lodY);
                  float dAfter = getDisplacement(this.world, this.innerTerrainBuffer, lodX + this.stepSize, lodY);
                  height = (hBefore + hAfter) / 2.0F + cover;
                  displacement = (dBefore + dAfter) / 2.0F + cover;
                  hvalid = true;
                  // The two neighbour normals are averaged and then rescaled to unit length.
                  n0[0] = (n0[0] + n1[0]) * 0.5F;
                  n0[1] = (n0[1] + n1[1]) * 0.5F;
                  n0[2] = (n0[2] + n1[2]) * 0.5F;
                  float invlen = 1.0F / (float)Math.sqrt((double)(n0[0] * n0[0] + n0[1] * n0[1] + n0[2] * n0[2]));
                  n0[0] *= invlen;
                  n0[1] *= invlen;
                  n0[2] *= invlen;
               }

               // The same averaging runs along y for odd rows on the left and right borders.
               if ((x == 0 || x == this.stepCount) && (y & 1) == 1) {
                  float hBefore = getHeight2(this.world, this.outerTerrainBuffer, lodX, lodY - this.stepSize, n0);
                  float hAfter = getHeight2(this.world, this.outerTerrainBuffer, lodX, lodY + this.stepSize, n1);
                  float dBefore = getDisplacement(this.world, this.innerTerrainBuffer, lodX, lodY - this.stepSize);
                  float dAfter = getDisplacement(this.world, this.innerTerrainBuffer, lodX, lodY + this.stepSize);
                  height = (hBefore + hAfter) / 2.0F + cover;
                  displacement = (dBefore + dAfter) / 2.0F + cover;
                  hvalid = true;
                  n0[0] = (n0[0] + n1[0]) * 0.5F;
                  n0[1] = (n0[1] + n1[1]) * 0.5F;
                  n0[2] = (n0[2] + n1[2]) * 0.5F;
                  float invlen = 1.0F / (float)Math.sqrt((double)(n0[0] * n0[0] + n0[1] * n0[1] + n0[2] * n0[2]));
                  n0[0] *= invlen;
                  n0[1] *= invlen;
                  n0[2] *= invlen;
               }

               // Even border vertices read the outer buffer directly at their own position.
               if (!hvalid && (y == 0 || y == this.stepCount || x == 0 || x == this.stepCount)) {
                  height = getHeight2(this.world, this.outerTerrainBuffer, lodX, lodY, n0);
                  displacement = getDisplacement(this.world, this.innerTerrainBuffer, lodX, lodY);
                  hvalid = true;
               }
            }

            // Interior vertices, and every vertex when tesselateUp is off, read the inner buffer.
            if (!hvalid) {
               height = getHeight2(this.world, this.innerTerrainBuffer, lodX, lodY, n0);
               displacement = getDisplacement(this.world, this.innerTerrainBuffer, lodX, lodY);
            }

            if (height > this.maxHeight) {
               this.maxHeight = height;
            }

            if (height < this.minHeight) {
               this.minHeight = height;
            }

            // Vertex layout: position relative to the render origin, with height second and world
            // y third. Then come the normal when the buffer has one, the displacement (plus 0.5,
            // or a constant 1 without core GLSL) and three constant ones. Last are the quadrant
            // coordinate (tx0, ty0) and the whole-grid coordinate (tx1, 1 − ty1), whose y is
            // flipped.
            vdata.put(vx0 - this.world.getRenderOriginX());
            vdata.put(height);
            vdata.put(vy0 - this.world.getRenderOriginY());
            if (hasNormals) {
               vdata.put(n0);
            }

            vdata.put(Options.useGLSL.inCore() ? displacement + 0.5F : 1.0F);
            vdata.put(1.0F);
            vdata.put(1.0F);
            vdata.put(1.0F);
            vdata.put(tx0);
            vdata.put(ty0);
            vdata.put(tx1);
            vdata.put(1.0F - ty1);
            // Writes the middle column again at the same x, this time with tx0 = 0; later columns
            // subtract one from tx0.
            if (repeatColumn) {
               repeatColumn = false;
               firstQuadX = false;
               continue;
            }

            ++x;
         }

         if (repeatRow) {
            repeatRow = false;
            firstQuadY = false;
         } else {
            ++y;
         }

         firstQuadX = true;
      }

      this.vbo.unlock();

      int startRow;
      int numPrims;
      int endRow;
      int midRow;
      int startColumn;
      int endColumn;
      int baseIdx;
      int lodX;
      int lodY;
      int prevX;
      int prevY;
      Tiles.Tile t;
      int lastIdx;
      // Quadrant 0 covers rows 0 to stepCount/2 − 1 and columns 0 to stepCount/2, ending on the
      // first copy of the middle column.
      IntBuffer idata = this.ibo[0].lock();
      idata.clear();
      // Rejects a buffer below the base need of stepCount/2 rows of stepCount/2 + 1 columns at
      // four indices each; the check inside the loop guards the running count.
      if (idata.limit() < this.stepCount / 2 * (1 + this.stepCount / 2) * 4) {
         throw GameCrashedException.forFailure("Terrain index buffer " + 0 + " too small (" + idata.limit() + ", need " + this.stepCount / 2 * (1 + this.stepCount / 2) * 4 + ")");
      }

      lastIdx = 0;
      numPrims = 0;
      startRow = 0;
      endRow = this.stepCount / 2;
      // Example with 32 steps on a level with an inner level: midRow = 16 / 2 + 1 = 9 and
      // endColumn = 32 / 4 + 1 = 9. So rows 9 to 15 drop the quads between columns 9 and 16, next
      // to the centre.
      midRow = startRow + (endRow - startRow) / 2 + 1;

      for(int y1 = startRow; y1 < endRow; ++y1) {
         lodY = this.yLodStart + y1 * this.stepSize;
         startColumn = 0;
         endColumn = !isNearest && y1 >= midRow ? this.stepCount / 4 + 1 : this.stepCount / 2;
         // First top vertex of this row; the vertex one row below it is stepCount + 2 further on.
         baseIdx = y1 * (this.stepCount + 2) + startColumn;

         for(int x = startColumn; x <= endColumn; ++x) {
            lodX = this.xLodStart + x * this.stepSize;
            // A column adds at most four indices, a hole pair plus the vertex pair, so this stops
            // an overflow before anything is written.
            if (numPrims + 4 > idata.limit()) {
               throw GameCrashedException.forFailure("Terrain index buffer " + 0 + " too small in loop (" + idata.limit() + ", need " + (numPrims + 4) + ", expected limit " + this.stepCount / 2 * (1 + this.stepCount / 2) * 4 + ")");
            }

            // Joins rows inside one strip: repeating the last bottom vertex and then the new row's
            // first top vertex gives degenerate triangles. The even count keeps the winding of the
            // next row.
            if (y1 != startRow && x == startColumn) {
               idata.put(lastIdx);
               idata.put(baseIdx);
               numPrims += 2;
            }

            // Inserting the previous bottom vertex and the current top vertex makes both triangles
            // of the quad to the left degenerate, which leaves an opening over holes and mine
            // doors. The first column has no quad to its left and is skipped.
            if (this.caveHolesAreTransparent && x > startColumn) {
               prevX = lodX - this.stepSize;
               prevY = lodY;
               // Shifting by 4 turns quarter units into tile coordinates, at 16 units per tile.
               t = this.innerTerrainBuffer.getTileType(prevX >> 4, prevY >> 4);
               if (t == Tiles.Tile.TILE_HOLE || this.hasMineDoor(t, prevX >> 4, prevY >> 4)) {
                  this.isCavesVisible = true;
                  idata.put(lastIdx);
                  idata.put(baseIdx);
                  numPrims += 2;
               }
            }

            idata.put(baseIdx);
            lastIdx = baseIdx + (this.stepCount + 2);
            idata.put(lastIdx);
            ++baseIdx;
            numPrims += 2;
         }
      }

      // A strip of n indices draws n − 2 triangles, degenerate ones included.
      this.primitive[0].num = numPrims - 2;
      this.ibo[0].unlock();

      // Quadrant 1 covers the same rows and columns stepCount/2 to stepCount. With an inner level,
      // rows from midRow start at 3 × (stepCount / 4), which is column 24 for 32 steps.
      idata = this.ibo[1].lock();
      idata.clear();
      if (idata.limit() < this.stepCount / 2 * (1 + this.stepCount / 2) * 4) {
         throw GameCrashedException.forFailure("Terrain index buffer " + 1 + " too small (" + idata.limit() + ", need " + this.stepCount / 2 * (1 + this.stepCount / 2) * 4 + ")");
      } else {
         lastIdx = 0;
         numPrims = 0;
         startRow = 0;
         endRow = this.stepCount / 2;
         midRow = startRow + (endRow - startRow) / 2 + 1;

         for(int y1 = startRow; y1 < endRow; ++y1) {
            lodY = this.yLodStart + y1 * this.stepSize;
            startColumn = !isNearest && y1 >= midRow ? 3 * (this.stepCount / 4) : this.stepCount / 2;
            endColumn = this.stepCount;
            // The extra 1 skips the first copy of the middle column, so this quadrant uses the
            // copy whose tx0 starts at 0.
            baseIdx = y1 * (this.stepCount + 2) + startColumn + 1;

            for(int x = startColumn; x <= endColumn; ++x) {
               lodX = this.xLodStart + x * this.stepSize;
               if (numPrims + 4 > idata.limit()) {
                  throw GameCrashedException.forFailure("Terrain index buffer " + 1 + " too small in loop (" + idata.limit() + ", need " + (numPrims + 4) + ", expected limit " + this.stepCount / 2 * (1 + this.stepCount / 2) * 4 + ")");
               }

               if (y1 != startRow && x == startColumn) {
                  idata.put(lastIdx);
                  idata.put(baseIdx);
                  numPrims += 2;
               }

               if (this.caveHolesAreTransparent && x > startColumn) {
                  prevX = lodX - this.stepSize;
                  prevY = lodY;
                  t = this.innerTerrainBuffer.getTileType(prevX >> 4, prevY >> 4);
                  if (t == Tiles.Tile.TILE_HOLE || this.hasMineDoor(t, prevX >> 4, prevY >> 4)) {
                     this.isCavesVisible = true;
                     idata.put(lastIdx);
                     idata.put(baseIdx);
                     numPrims += 2;
                  }
               }

               idata.put(baseIdx);
               lastIdx = baseIdx + (this.stepCount + 2);
               idata.put(lastIdx);
               ++baseIdx;
               numPrims += 2;
            }
         }

         this.primitive[1].num = numPrims - 2;
         this.ibo[1].unlock();
         // Quadrant 2 walks rows from stepCount − 1 down to stepCount/2. Row y1 reads vertex rows
         // y1 + 1 and y1 + 2 because the duplicated middle row shifts everything below it by one.
         idata = this.ibo[2].lock();
         idata.clear();
         if (idata.limit() < this.stepCount / 2 * (1 + this.stepCount / 2) * 4) {
            throw GameCrashedException.forFailure("Terrain index buffer " + 2 + " too small (" + idata.limit() + ", need " + this.stepCount / 2 * (1 + this.stepCount / 2) * 4 + ")");
         } else {
            lastIdx = 0;
            numPrims = 0;
            startRow = this.stepCount - 1;
            endRow = this.stepCount / 2;
            // Example with 32 steps: midRow = 31 + (16 − 31) / 2 = 31 − 7 = 24, since integer
            // division rounds toward zero. So rows 16 to 23 are the shortened ones.
            midRow = startRow + (endRow - startRow) / 2;

            for(int y1 = startRow; y1 >= endRow; --y1) {
               lodY = this.yLodStart + y1 * this.stepSize;
               startColumn = 0;
               endColumn = !isNearest && y1 < midRow ? this.stepCount / 4 + 1 : this.stepCount / 2;
               baseIdx = (y1 + 1) * (this.stepCount + 2) + startColumn;

               for(int x = startColumn; x <= endColumn; ++x) {
                  lodX = this.xLodStart + x * this.stepSize;
                  if (numPrims + 4 > idata.limit()) {
                     throw GameCrashedException.forFailure("Terrain index buffer " + 2 + " too small in loop (" + idata.limit() + ", need " + (numPrims + 4) + ", expected limit " + this.stepCount / 2 * (1 + this.stepCount / 2) * 4 + ")");
                  }

                  if (y1 != startRow && x == startColumn) {
                     idata.put(lastIdx);
                     idata.put(baseIdx);
                     numPrims += 2;
                  }

                  if (this.caveHolesAreTransparent && x > startColumn) {
                     prevX = lodX - this.stepSize;
                     prevY = lodY;
                     t = this.innerTerrainBuffer.getTileType(prevX >> 4, prevY >> 4);
                     if (t == Tiles.Tile.TILE_HOLE || this.hasMineDoor(t, prevX >> 4, prevY >> 4)) {
                        this.isCavesVisible = true;
                        idata.put(lastIdx);
                        idata.put(baseIdx);
                        numPrims += 2;
                     }
                  }

                  idata.put(baseIdx);
                  lastIdx = baseIdx + (this.stepCount + 2);
                  idata.put(lastIdx);
                  ++baseIdx;
                  numPrims += 2;
               }
            }

            this.primitive[2].num = numPrims - 2;
            this.ibo[2].unlock();
            // Quadrant 3 combines the downward rows of quadrant 2 with the shifted columns of
            // quadrant 1.
            idata = this.ibo[3].lock();
            idata.clear();
            if (idata.limit() < this.stepCount / 2 * (1 + this.stepCount / 2) * 4) {
               throw GameCrashedException.forFailure("Terrain index buffer " + 3 + " too small (" + idata.limit() + ", need " + this.stepCount / 2 * (1 + this.stepCount / 2) * 4 + ")");
            } else {
               lastIdx = 0;
               numPrims = 0;
               startRow = this.stepCount - 1;
               endRow = this.stepCount / 2;
               midRow = startRow + (endRow - startRow) / 2;

               for(int y1 = startRow; y1 >= endRow; --y1) {
                  lodY = this.yLodStart + y1 * this.stepSize;
                  startColumn = !isNearest && y1 < midRow ? 3 * (this.stepCount / 4) : this.stepCount / 2;
                  endColumn = this.stepCount;
                  baseIdx = (y1 + 1) * (this.stepCount + 2) + startColumn + 1;

                  for(int x = startColumn; x <= endColumn; ++x) {
                     lodX = this.xLodStart + x * this.stepSize;
                     if (numPrims + 4 > idata.limit()) {
                        throw GameCrashedException.forFailure("Terrain index buffer " + 3 + " too small in loop (" + idata.limit() + ", need " + (numPrims + 4) + ", expected limit " + this.stepCount / 2 * (1 + this.stepCount / 2) * 4 + ")");
                     }

                     if (y1 != startRow && x == startColumn) {
                        idata.put(lastIdx);
                        idata.put(baseIdx);
                        numPrims += 2;
                     }

                     if (this.caveHolesAreTransparent && x > startColumn) {
                        prevX = lodX - this.stepSize;
                        prevY = lodY;
                        t = this.innerTerrainBuffer.getTileType(prevX >> 4, prevY >> 4);
                        if (t == Tiles.Tile.TILE_HOLE || this.hasMineDoor(t, prevX >> 4, prevY >> 4)) {
                           this.isCavesVisible = true;
                           idata.put(lastIdx);
                           idata.put(baseIdx);
                           numPrims += 2;
                        }
                     }

                     idata.put(baseIdx);
                     lastIdx = baseIdx + (this.stepCount + 2);
                     idata.put(lastIdx);
                     ++baseIdx;
                     numPrims += 2;
                  }
               }

               this.primitive[3].num = numPrims - 2;
               this.ibo[3].unlock();
            }
         }
      }
   }

   /**
    * Tests all eight boxes of the level and returns true as soon as one intersects the frustum.
    */
   public final boolean isVisible(Frustum frustum, int xStart, int yStart, int xEnd, int yEnd) {
      for(int i = 0; i < 8; ++i) {
         if (this.volumes[i].isVisible(frustum)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Quadrant (xx, yy), each 0 or 1, is visible when either of its two boxes is; any other pair
    * returns false.
    */
   public final boolean isVisible(Frustum frustum, int xx, int yy) {
      if (xx == 0 && yy == 0 && (this.volumes[0].isVisible(frustum) || this.volumes[1].isVisible(frustum))) {
         return true;
      } else if (xx == 1 && yy == 0 && (this.volumes[2].isVisible(frustum) || this.volumes[3].isVisible(frustum))) {
         return true;
      } else if (xx == 0 && yy == 1 && (this.volumes[4].isVisible(frustum) || this.volumes[5].isVisible(frustum))) {
         return true;
      } else {
         return xx == 1 && yy == 1 && (this.volumes[6].isVisible(frustum) || this.volumes[7].isVisible(frustum));
      }
   }

   /**
    * Boxes are in world units (quarter units divided by 4) and span minHeight to maxHeight. With
    * an inner level each quadrant gets two boxes, one cut short in x and one in y, together an L
    * shape around the central gap. Example with lodSize 128, stepSize 4 and x0 = −24: x1 = 40, and
    * box 0 runs from −6 to (40 + 4 − 32) / 4 = 3 in x.
    */
   public final void buildVolumes() {
      int x0 = this.xLodStart;
      int x1 = this.xLodStart + this.lodSize / 2;
      int x2 = this.xLodStart + this.lodSize;
      int y0 = this.yLodStart;
      int y1 = this.yLodStart + this.lodSize / 2;
      int y2 = this.yLodStart + this.lodSize;
      float h0 = this.minHeight;
      float h1 = this.maxHeight;
      if (this.hasInnerLod()) {
         this.volumes[0].set(x0 / 4, h0, y0 / 4, ((float)x1 + (float)this.stepSize - (float)this.lodSize / 4.0F) / 4.0F, h1, y1 / 4);
         this.volumes[1].set(x0 / 4, h0, y0 / 4, x1 / 4, h1, (y1 + this.stepSize - this.lodSize / 4) / 4);
         this.volumes[2].set((x1 + this.lodSize / 4) / 4, h0, y0 / 4, x2 / 4, h1, y1 / 4);
         this.volumes[3].set(x1 / 4, h0, y0 / 4, x2 / 4, h1, (y1 + this.stepSize - this.lodSize / 4) / 4);
         this.volumes[4].set(x0 / 4, h0, y1 / 4, (x1 + this.stepSize - this.lodSize / 4) / 4, h1, y2 / 4);
         this.volumes[5].set(x0 / 4, h0, (y1 + this.lodSize / 4) / 4, x1 / 4, h1, y2 / 4);
         this.volumes[6].set(x1 / 4, h0, (y1 + this.lodSize / 4) / 4, x2 / 4, h1, y2 / 4);
         this.volumes[7].set((x1 + this.lodSize / 4) / 4, h0, y1 / 4, x2 / 4, h1, y2 / 4);
      } else {
         // Without an inner level one box covers each quadrant and both slots of a pair point to
         // the same object, so the pairwise tests in render still work. innerLod is final, so this
         // sharing never has to be undone.
         this.volumes[0].set((float)x0 / 4.0F, h0, y0 / 4, x1 / 4, h1, y1 / 4);
         this.volumes[1] = this.volumes[0];
         this.volumes[2].set((float)x1 / 4.0F, h0, (float)y0 / 4.0F, (float)x2 / 4.0F, h1, (float)y1 / 4.0F);
         this.volumes[3] = this.volumes[2];
         this.volumes[4].set((float)x0 / 4.0F, h0, (float)y1 / 4.0F, (float)x1 / 4.0F, h1, (float)y2 / 4.0F);
         this.volumes[5] = this.volumes[4];
         this.volumes[6].set((float)x1 / 4.0F, h0, (float)y1 / 4.0F, (float)x2 / 4.0F, h1, (float)y2 / 4.0F);
         this.volumes[7] = this.volumes[6];
      }

   }

   /**
    * shadowMap is stored first because renderBlock binds it. Each visible quadrant gets a
    * primitive reserved from the queue and initialized from the stored template before renderBlock
    * fills in its textures and program.
    */
   public void render(Queue queue, Texture shadowMap) {
      this.shadowMap = shadowMap;
      Primitive prim;
      if (this.volumes[0].isVisible(queue.getFrustum()) || this.volumes[1].isVisible(queue.getFrustum())) {
         prim = queue.reservePrimitive();
         prim.copyFrom(this.primitive[0]);
         this.renderBlock(queue, prim, 0);
      }

      if (this.volumes[2].isVisible(queue.getFrustum()) || this.volumes[3].isVisible(queue.getFrustum())) {
         prim = queue.reservePrimitive();
         prim.copyFrom(this.primitive[1]);
         this.renderBlock(queue, prim, 1);
      }

      if (this.volumes[4].isVisible(queue.getFrustum()) || this.volumes[5].isVisible(queue.getFrustum())) {
         prim = queue.reservePrimitive();
         prim.copyFrom(this.primitive[2]);
         this.renderBlock(queue, prim, 2);
      }

      if (this.volumes[6].isVisible(queue.getFrustum()) || this.volumes[7].isVisible(queue.getFrustum())) {
         prim = queue.reservePrimitive();
         prim.copyFrom(this.primitive[3]);
         this.renderBlock(queue, prim, 3);
      }

   }

   /**
    * Slot 0 gets the quadrant's terrain texture and slot 3 its normal map; slot 1 gets the shadow
    * map only when a material is chosen. The deferred material is used for deferred queues, and a
    * null choice leaves the primitive with no program, bindings or shadow map.
    */
   private void renderBlock(Queue queue, Primitive primitive, int targetTexture) {
      primitive.texture[0] = this.terrainTextures[targetTexture].getTexture();
      primitive.texture[3] = this.terrainTextures[targetTexture].getNormalMap();
      primitive.lightManager = queue.getPrimaryLightManager();
      MaterialInstance usedMaterial = queue.isDeferred() ? this.materialDeferred : this.material;
      if (usedMaterial != null) {
         primitive.texture[1] = this.shadowMap;
         primitive.program = usedMaterial.getProgram();
         primitive.bindings = usedMaterial.getProgramBindings(primitive.program);
         primitive.materialInstance = usedMaterial;
      } else {
         primitive.texture[1] = null;
         primitive.program = null;
         primitive.bindings = null;
      }

      if (primitive.lightManager != null) {
         // Counted only when the queue supplied a light manager; the program passed in may be null
         // here.
         primitive.numSecondaryLights = LightManager.getMaxSecondaryLights(primitive.lightManager, 0, primitive.program);
      }

      primitive.setColor(Color.WHITE);
      // Specular is white only when GLSL is not disabled and normal maps are on; otherwise black
      // removes the highlight.
      if (!Options.useGLSL.disabled() && GLHelper.useNormalMaps()) {
         primitive.specular = Color.WHITE;
      } else {
         primitive.specular = Color.BLACK;
      }

      primitive.shininess = terrainShininess;
      queue.queue(primitive, null);
      // Debug lights for this detail are drawn only when the server connection reports dev and
      // toggleDebugLights has switched them on.
      if (this.world.getServerConnection().isDev() && detailDebugLights[this.detail]) {
         this.lightManager[targetTexture].renderDebug(queue);
      }

   }

   /**
    * Queues each quadrant visible to the queue's frustum with the shadow material's program and no
    * light manager. Nothing is queued when the shadow material was not loaded.
    */
   public void renderSoftShadows(Queue queue) {
      Primitive prim;
      if (this.shadowMaterial != null) {
         int x0 = this.xLodStart;
         int x1 = this.xLodStart + this.lodSize / 2;
         int x2 = this.xLodStart + this.lodSize;
         int y0 = this.yLodStart;
         int y1 = this.yLodStart + this.lodSize / 2;
         int y2 = this.yLodStart + this.lodSize;
         if (this.isVisible(queue.getFrustum(), x0, y0, x1, y1)) {
            prim = queue.reservePrimitive();
            prim.copyFrom(this.primitive[0]);
            this.renderSoftShadowBlock(queue, prim);
         }

         if (this.isVisible(queue.getFrustum(), x1, y0, x2, y1)) {
            prim = queue.reservePrimitive();
            prim.copyFrom(this.primitive[1]);
            this.renderSoftShadowBlock(queue, prim);
         }

         if (this.isVisible(queue.getFrustum(), x0, y1, x1, y2)) {
            prim = queue.reservePrimitive();
            prim.copyFrom(this.primitive[2]);
            this.renderSoftShadowBlock(queue, prim);
         }

         if (this.isVisible(queue.getFrustum(), x1, y1, x2, y2)) {
            prim = queue.reservePrimitive();
            prim.copyFrom(this.primitive[3]);
            this.renderSoftShadowBlock(queue, prim);
         }

      }
   }

   private void renderSoftShadowBlock(Queue queue, Primitive prim) {
      prim.lightManager = null;
      prim.program = this.shadowMaterial.getProgram();
      prim.bindings = this.shadowMaterial.getProgramBindings(prim.program);
      queue.queue(prim, null);
   }

   @Override
   public void execute(Object arg) {
      this.tesselateTerrain();
   }

   @Override
   public void onJobComplete(int token) {
      // Only the token from the latest scheduleTesselation is accepted; any other token ends the
      // game with a failure.
      if (token == this.jobToken) {
         this.jobDone = true;
      } else {
         throw GameCrashedException.forFailure("Unknown job in terrain lod callback");
      }
   }

   /**
    * A pending job makes this throw, so finalizeTesselation must run between two schedules.
    * jobDone is cleared before the token is published, so a waiter that sees the new token cannot
    * also see the previous job's true.
    */
   public final void scheduleTesselation() {
      if (this.jobToken >= 0) {
         throw GameCrashedException.forFailure("Tesselation still pending when rendered");
      } else {
         this.jobDone = false;
         this.jobToken = JobManager.getInstance().nextToken();
         JobManager.getInstance().schedule(this.jobToken, this, null, this);
      }
   }

   /**
    * Yields to the job manager until the callback has set jobDone, then marks no job pending; it
    * returns at once when nothing was scheduled.
    */
   public final void finalizeTesselation() {
      if (this.jobToken >= 0) {
         while(!this.jobDone) {
            JobManager.getInstance().yield();
         }

         this.jobToken = -1;
      }
   }

   /**
    * Snaps the grid start to a multiple of two steps of the player's position in quarter units,
    * minus half the grid. Example with stepSize 4 and 32 steps: player x 10.3 gives 41.2 / 8,
    * truncated to 5, so the start is 40 − 64 = −24. The cast truncates toward zero, so negative
    * positions snap toward the origin.
    */
   public final void tesselateTerrain() {
      float xPlayer = this.world.getPlayerPosX();
      float yPlayer = this.world.getPlayerPosY();
      float floatLodX = xPlayer * 4.0F;
      float floatLodY = yPlayer * 4.0F;
      int invDist = this.stepSize * 2;
      int invCoordX = (int)(floatLodX / (float)invDist);
      int invCoordY = (int)(floatLodY / (float)invDist);
      int xNewStart = invCoordX * invDist - this.lodSize / 2;
      int yNewStart = invCoordY * invDist - this.lodSize / 2;
      if (xNewStart != this.xLodStart || yNewStart != this.yLodStart) {
         this.xLodStart = xNewStart;
         this.yLodStart = yNewStart;
         this.dirty = true;
      }

      // Rebuilds only after a move by at least one snap or when marked dirty. buildVolumes must
      // follow tesselate because it reads the height range tesselate just extended.
      if (this.dirty) {
         this.tesselate();
         this.dirty = false;
         this.buildVolumes();
      }

   }

   /**
    * Sets up and renders all four quadrant textures at the given size, unless terrain rendering is
    * switched off in the options.
    */
   public void updateTerrainTextures(int textureSize, Frustum mainFrustum, Frustum reflectionFrustum) {
      if (!Options.noTerrainRender.value()) {
         for(int i = 0; i < 4; ++i) {
            this.terrainTextures[i].setupTexture(textureSize);
            this.terrainTextures[i].renderTexture(mainFrustum, reflectionFrustum);
         }
      }

   }

   public final void finalizeTerrainTextures(boolean force) {
      for(int i = 0; i < 4; ++i) {
         this.terrainTextures[i].finalizeTexture(force);
      }

   }

   public final void patchTerrainPrimitiveTextures(Queue queue) {
      for(int i = 0; i < 4; ++i) {
         this.terrainTextures[i].patchTerrainPrimitiveTextures(queue);
      }

   }

   @Override
   public final void terrainUpdated(int xTile0, int yTile0, int xTile1, int yTile1, boolean heightsChanged, boolean rowsReceived) {
      // Tile coordinates become quarter units at 16 per tile, so tiles 10 to 12 map to 160 to 192.
      // The overlap test includes both ends, so a change touching only the grid edge still marks
      // it. The texture region is widened by one tile on every side.
      int xLod0 = xTile0 * 4 * 4;
      int yLod0 = yTile0 * 4 * 4;
      int xLod1 = xTile1 * 4 * 4;
      int yLod1 = yTile1 * 4 * 4;
      if (xLod1 >= this.xLodStart && xLod0 <= this.xLodStart + this.lodSize && yLod1 >= this.yLodStart && yLod0 <= this.yLodStart + this.lodSize) {
         this.dirty = true;

         for(int i = 0; i < 4; ++i) {
            this.terrainTextures[i].setDirty(xTile0 - 1, yTile0 - 1, xTile1 + 1, yTile1 + 1);
         }

      }
   }

   /**
    * Marks textures and geometry for rebuilding; the geometry is redone on the next
    * tesselateTerrain.
    */
   public void refresh() {
      for(int i = 0; i < this.terrainTextures.length; ++i) {
         this.terrainTextures[i].refresh();
      }

      this.dirty = true;
   }

   /**
    * For each tile id, the set of 16 displacement maps that tile uses. It must be declared above
    * the static block that fills it, because static initializers run in textual order.
    */
   private static final float[][][][] displacementMaps = new float[Tiles.Tile.getTiles().length][][][];
   /**
    * For each tile id, a strength set next to its map choice: 1.1 for most tiles, down to 0 for
    * flat, hole and cave-door tiles.
    */
   private static final float[] generalTileDisplacement = new float[Tiles.Tile.getTiles().length];

   /**
    * Builds 16 variants of a 16 × 16 noise map with values in [−height, height), then runs blur
    * smoothing passes. A pass replaces each cell by itself plus its 3 × 3 neighbourhood, which
    * counts the cell again, divided by those 10 samples. Indices wrap with & 15, so the maps tile
    * without seams. A uniform map keeps its value, (v + 9v) / 10 = v, while noise loses amplitude
    * with each pass.
    */
   private static final float[][][] generateDisplacementMap(Random random, float height, int blur) {
      float[][][] lDisplacementMaps = new float[16][][];

      for(int m = 0; m < 16; ++m) {
         float[][] displacementMap = new float[16][16];

         int x;
         int y;
         for(x = 0; x < 16; ++x) {
            for(y = 0; y < 16; ++y) {
               displacementMap[x][y] = (random.nextFloat() - 0.5F) * 2.0F * height;
            }
         }

         // A blur of 0 leaves raw noise; a height of 0 gives all-zero maps whatever the blur.
         for(int i = 0; i < blur; ++i) {
            float[][] t = new float[16][16];

            for(x = 0; x < 16; ++x) {
               for(y = 0; y < 16; ++y) {
                  float h = displacementMap[x][y];

                  for(int xx = x - 1; xx <= x + 1; ++xx) {
                     for(int yy = y - 1; yy <= y + 1; ++yy) {
                        h += displacementMap[xx & 15][yy & 15];
                     }
                  }

                  t[x][y] = h / 10.0F;
               }
            }

            displacementMap = t;
         }

         lDisplacementMaps[m] = displacementMap;
      }

      return lDisplacementMaps;
   }

   /**
    * Positions are in quarter units: lodX >> 4 is the tile and lodX / 4 the world coordinate. When
    * norm is given, it receives the buffer's normal with its second and third components swapped,
    * matching the vertex layout where height comes second.
    */
   public static final float getHeight2(World world, TerrainDataBuffer terrainBuffer, int lodX, int lodY, float[] norm) {
      boolean usingDistant = terrainBuffer instanceof DistantTerrainDataBuffer;
      int tileX = lodX >> 4;
      int tileY = lodY >> 4;
      float worldX = (float)lodX / 4.0F;
      float worldY = (float)lodY / 4.0F;
      int stepBits = terrainBuffer.getStepBits();
      // Offset inside a 16-cell map at the buffer's step resolution. When both offsets are zero,
      // the tile's stored height is returned instead of an interpolated one.
      int mapX = lodX >> stepBits & 15;
      int mapY = lodY >> stepBits & 15;
      if (norm != null) {
         terrainBuffer.getNormal(worldX, worldY, norm);
         float tmp = norm[1];
         norm[1] = norm[2];
         norm[2] = tmp;
      }

      if (mapX == 0 && mapY == 0) {
         return terrainBuffer.getHeight(tileX, tileY);
      } else if (world.getCellRenderer().isHouseFloorAtSurfaceAt(tileX, tileY)) {
         return terrainBuffer.getHeight(tileX, tileY);
      } else {
         if (!usingDistant) {
            int terrainStepSize = terrainBuffer.getStepSize();
            if (mapY == 0 && terrainBuffer.getTileType(tileX, tileY - terrainStepSize) == Tiles.Tile.TILE_HOLE) {
               return terrainBuffer.getInterpolatedHeight(worldX, worldY);
            }

            if (mapX == 0 && terrainBuffer.getTileType(tileX - terrainStepSize, tileY) == Tiles.Tile.TILE_HOLE) {
               return terrainBuffer.getInterpolatedHeight(worldX, worldY);
            }
         }

         return terrainBuffer.getInterpolatedHeight(worldX, worldY);
      }
   }

   /**
    * Fades displacement by height: the factor is height × 2 clamped to [0, 1]. So height 0.25
    * keeps half, heights at or below 0 drop it, and heights of 0.5 or more keep all of it.
    */
   public static final float getRealDisplacement(float height, float displacement) {
      float depthMod = Math.max(0.0F, Math.min(1.0F, height * 2.0F));
      return displacement * depthMod;
   }

   /**
    * Returns 0 unless terrain detail is high. mapX and mapY pick the cell inside a 16 × 16 map;
    * the next two bits of each axis pick one of 16 variants in a repeating 4 × 4 pattern. Example
    * with stepBits 0, lodX 80 and lodY 40: mapX 0, mapY 8, mapId (2 << 2) | 1 = 9. The distant
    * buffer always uses the grass maps.
    */
   public static final float getDisplacement(World world, TerrainDataBuffer terrainBuffer, int lodX, int lodY) {
      if (Options.terrainDetail.value() != Options.terrainDetail.high)
         return 0.0F;
      boolean usingDistant = terrainBuffer instanceof DistantTerrainDataBuffer;
      int tileX = lodX >> 4;
      int tileY = lodY >> 4;
      int stepBits = terrainBuffer.getStepBits();
      int mapX = lodX >> stepBits & 15;
      int mapY = lodY >> stepBits & 15;
      int mapIdX = lodX >> stepBits + 4 & 3;
      int mapIdY = lodY >> stepBits + 4 & 3;
      int mapId = mapIdY << 2 | mapIdX;
      byte type = usingDistant ? Tiles.Tile.TILE_GRASS.id : terrainBuffer.getRawType(tileX, tileY);
      // Masking with 255 turns the signed raw byte into an index from 0 to 255.
      float[][][] displacementMap = displacementMaps[type & 255];
      float displacement = displacementMap[mapId][mapX][mapY];
      // On a seam the neighbouring tile's map is sampled at the same spot, and the value with the
      // smaller magnitude wins: 1.2 against 0.1 gives 0.1. A hole neighbour has all-zero maps, so
      // it flattens the seam.
      if (mapX == 0) {
         type = usingDistant ? Tiles.Tile.TILE_GRASS.id : terrainBuffer.getRawType(tileX - 1, tileY);
         float[][][] xDisplacementMap = displacementMaps[type & 255];
         if (xDisplacementMap != displacementMap) {
            float xDisplacement = xDisplacementMap[mapId][mapX][mapY];
            if (Math.abs(xDisplacement) < Math.abs(displacement)) {
               displacement = xDisplacement;
            }
         }
      }

      if (mapY == 0) {
         type = usingDistant ? Tiles.Tile.TILE_GRASS.id : terrainBuffer.getRawType(tileX, tileY - 1);
         float[][][] yDisplacementMap = displacementMaps[type & 255];
         if (yDisplacementMap != displacementMap) {
            float yDisplacement = yDisplacementMap[mapId][mapX][mapY];
            if (Math.abs(yDisplacement) < Math.abs(displacement)) {
               displacement = yDisplacement;
            }
         }
      }

      // The chosen value is halved before it is returned.
      return displacement / 2.0F;
   }

   /**
    * A tile counts only when its type is a visible cave door and door data is registered for that
    * tile.
    */
   private final boolean hasMineDoor(Tiles.Tile t, int xTile, int yTile) {
      if (t.isVisibleCaveDoor()) {
         MineDoorData mdd = MineDoorData.getDoor(xTile, yTile);
         return mdd != null;
      } else {
         return false;
      }
   }

   public final int getDetail() {
      return this.detail;
   }

   public final boolean hasInnerLod() {
      return this.innerLod != null;
   }

   public final int getSize() {
      return this.lodSize;
   }

   public final int getLodStartX() {
      return this.xLodStart;
   }

   public final int getLodStartY() {
      return this.yLodStart;
   }

   public final World getWorld() {
      return this.world;
   }

   public TerrainDataBuffer getInnerTerrainBuffer() {
      return this.innerTerrainBuffer;
   }

   /**
    * Flips the flag for one detail; values outside 1 to 31 are ignored, so detail 0 cannot be
    * switched on.
    */
   public static final void toggleDebugLights(int detail) {
      if (detail > 0 && detail < TerrainLod.detailDebugLights.length) {
         TerrainLod.detailDebugLights[detail] = !TerrainLod.detailDebugLights[detail];
      }

   }

   /**
    * Applies to every level at once; renderBlock reads it each time it fills a primitive.
    */
   public static void setShininess(float shininess) {
      terrainShininess = shininess;
   }

   static {
      // The fixed seed and fixed call order give identical maps on every run. Adding or reordering
      // a call changes every map generated after it, since all calls draw from the same generator.
      Random random = new Random(73290813897123417L);
      float[][][] normalDisplacementMap = generateDisplacementMap(random, 1.5F, 6);
      float[][][] lesserDisplacementMap = generateDisplacementMap(random, 0.8F, 6);
      float[][][] roadDisplacementMap = generateDisplacementMap(random, 1.0F, 8);
      float[][][] cobbleDisplacementMap = generateDisplacementMap(random, 0.3F, 3);
      float[][][] flatDisplacementMap = generateDisplacementMap(random, 0.2F, 6);
      float[][][] noDisplacementMap = generateDisplacementMap(random, 0.0F, 0);
      Tiles.Tile[] tiles = Tiles.Tile.getTiles();

      // Gives each tile id a map family, and the first matching group wins. Cobblestone kinds and
      // gravel get the cobble noise, packed dirt and fields the road noise, and rock and stone
      // mine doors the lesser noise. Slabs, bricks, planks, tar, lawns and visible mine doors get
      // the flat noise, holes and visible cave doors none, and all other tiles the normal noise.
      // Null ids keep a null map.
      for(int i = 0; i < tiles.length; ++i) {
         Tiles.Tile tile = tiles[i];
         if (tile != null) {
            if (tile != Tiles.Tile.TILE_COBBLESTONE && tile != Tiles.Tile.TILE_COBBLESTONE_ROUGH && tile != Tiles.Tile.TILE_COBBLESTONE_ROUND && tile != Tiles.Tile.TILE_GRAVEL) {
               if (tile != Tiles.Tile.TILE_DIRT_PACKED && tile != Tiles.Tile.TILE_FIELD && tile != Tiles.Tile.TILE_FIELD2) {
                  if (tile != Tiles.Tile.TILE_ROCK && tile != Tiles.Tile.TILE_MINE_DOOR_STONE) {
                     if (tile != Tiles.Tile.TILE_STONE_SLABS && tile != Tiles.Tile.TILE_SLATE_SLABS && tile != Tiles.Tile.TILE_MARBLE_SLABS && tile != Tiles.Tile.TILE_SANDSTONE_SLABS && tile != Tiles.Tile.TILE_TAR && tile != Tiles.Tile.TILE_PLANKS && tile != Tiles.Tile.TILE_PLANKS_TARRED && tile != Tiles.Tile.TILE_SLATE_BRICKS && tile != Tiles.Tile.TILE_MARBLE_BRICKS && tile != Tiles.Tile.TILE_SANDSTONE_BRICKS && tile != Tiles.Tile.TILE_POTTERY_BRICKS && tile != Tiles.Tile.TILE_LAWN && tile != Tiles.Tile.TILE_MYCELIUM_LAWN && tile != Tiles.Tile.TILE_LAWN && !Tiles.isVisibleMineDoor(tile)) {
                        if (tile != Tiles.Tile.TILE_HOLE && !tile.isVisibleCaveDoor()) {
                           displacementMaps[i] = normalDisplacementMap;
                           generalTileDisplacement[i] = 1.1F;
                        } else {
                           displacementMaps[i] = noDisplacementMap;
                           generalTileDisplacement[i] = 0.0F;
                        }
                     } else {
                        displacementMaps[i] = flatDisplacementMap;
                        generalTileDisplacement[i] = 0.0F;
                     }
                  } else {
                     displacementMaps[i] = lesserDisplacementMap;
                     generalTileDisplacement[i] = 1.0F;
                  }
               } else {
                  displacementMaps[i] = roadDisplacementMap;
                  generalTileDisplacement[i] = 0.8F;
               }
            } else {
               displacementMaps[i] = cobbleDisplacementMap;
               generalTileDisplacement[i] = 0.3F;
            }
         }
      }

   }
}
