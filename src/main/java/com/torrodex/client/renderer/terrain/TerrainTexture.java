/*
 * Renders one square terrain patch into an offscreen image, and optionally a normal-map image,
 * that other renderers reach through a placeholder texture. renderTexture puts visible patches
 * that moved, were marked dirty or need a full redraw on a shared FIFO. processPending gives them
 * up to maxParallellJobs slots, and doRender schedules a job whose execute batches tile, road and
 * transition primitives into the patch's queues. finalizeTexture flushes those queues into a
 * shared spare target and swaps it with the patch's own. A scrolled patch reuses its shifted old
 * image and rebuilds only exposed strips and dirty tiles, with buffers from static pools recycled
 * by swapBuffers.
 */
package com.torrodex.client.renderer.terrain;

import com.torrodex.client.GameCrashedException;
import com.torrodex.client.debug.Debugs;
import com.torrodex.client.game.TerrainDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.client.job.Job;
import com.torrodex.client.job.JobCompletionCallback;
import com.torrodex.client.job.JobManager;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.IndexBuffer;
import com.torrodex.client.renderer.backend.Offscreen;
import com.torrodex.client.renderer.backend.Pipeline;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.resources.ResourceUrl;
import com.torrodex.client.resources.textures.BuiltinTexture;
import com.torrodex.client.resources.textures.ResourceTexture;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.GLHelper;
import com.torrodex.mesh.Tiles;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.lwjgl.BufferUtils;

/**
 * Each instance owns one patch at grid position (xx, yy) of its TerrainLod. It is both the Job
 * that builds the patch's primitives and the callback told when that job ends, and doRender lets
 * it hold only one job at a time.
 */
public class TerrainTexture implements Job, JobCompletionCallback {

   /**
    * 60 quads of 4 vertices, or 80 triangles of 3, fill this many vertices; the same count is
    * passed to VertexBuffer.create for tile buffers.
    */
   private static final int MAX_VERTEX_BUFFER_SIZE = 240;
   /**
    * Indexed by tile id; a true entry marks a type that is drawn flat and never gets blended
    * edges. The constructor fills it, and the transition code both skips such tiles and, through
    * getTransitionTile, replaces them with a nearby type.
    */
   static final boolean[] noTransitionTable = new boolean[256];
   private final TerrainLod terrainLod;
   private final TerrainDataBuffer terrainBuffer;
   private final World world;
   /**
    * Patch column and row inside the LOD; the patch's world origin is the LOD start plus these
    * values times texLodSize.
    */
   private final int xx;
   private final int yy;
   /**
    * Edge length in pixels shared by every instance's offscreen. setupTexture keeps it in step
    * with the real width, and finalizeTexture sets it to -1 after a failed flush so the next
    * setupTexture call re-initialises the targets.
    */
   private static int textureSize = 0;
   /**
    * Target that currently holds the finished patch image. finalizeTexture swaps it with the
    * shared spare after each render, so outside code reaches it only through placeholderTexture.
    */
   private Offscreen offscreen;
   private Offscreen normalMap;
   private final TerrainPlaceholderTexture placeholderTexture;
   private Pipeline pipelineTexture;
   private Pipeline pipelineNormalMap;
   private Queue queueTexture;
   private Queue queueNormalMap;
   private Matrix projectionMatrix;
   /**
    * -1 while no job is scheduled. doRender refuses to start a job unless it is -1, and
    * finalizeTexture resets it.
    */
   private volatile int jobToken;
   /**
    * Volatile because onJobComplete sets it from the job side while finalizeTexture polls it.
    */
   private volatile boolean jobDone;
   /**
    * 120 triangles are 60 indexed quads, matching the 360-entry index buffer; the values here also
    * appear as literals in verifyPrimitiveIndexed (120), getPrimitiveNonIndexed (80) and
    * renderTransitionQuad (60).
    */
   private static final int maxTriangleCountIndexed = 120;
   private static final int maxTriangleCountNonIndexed = 80;
   private static final int maxQuadCountNonIndexed = 60;
   /**
    * Template whose type, offset, depth settings and shared index buffer are copied into each new
    * tile primitive.
    */
   private Primitive primitiveBase;
   /**
    * Last opaque indexed primitive used, checked first so consecutive tiles of one texture skip
    * the list search. primitiveCurrentAlpha and primitiveCurrentNonIndexed play the same role for
    * their lists, and queuePendingPrimitives clears all three.
    */
   private Primitive primitiveCurrent;
   private Primitive primitiveCurrentAlpha;
   private Primitive primitiveCurrentNonIndexed;
   /**
    * Primitives filled during one job and queued together by queuePendingPrimitives; an indexed
    * primitive leaves its list early only when verifyPrimitiveIndexed queues it because it is
    * full.
    */
   private final List<Primitive> primitivesPending;
   private final List<Primitive> primitivesPendingAlpha;
   private final List<Primitive> primitivesPendingNonIndexed;
   /**
    * Transition blend primitives still accepting quads. At 60 quads renderTransitionQuad moves one
    * to primitivesDoneTransition, so a fresh primitive is opened for the same four textures.
    */
   private final List<Primitive> primitivesPendingTransition;
   private final List<Primitive> primitivesDoneTransition;
   /**
    * Four-vertex strip that redraws the previous patch image shifted by the scroll distance; its
    * vertices are in unit patch space and it is queued without a model matrix.
    */
   private final Primitive primitiveOld;
   /**
    * Scratch vertex copied into buffers: x and y in slots 0 and 1, slot 2 left at zero, colour
    * values in slots 3 to 6, texture coordinates in slots 7 and 8.
    */
   private final float[] vertex;
   /**
    * Four scratch vertices with the same layout for one blend quad, filled in strip order and
    * reordered when renderTransitionQuad writes them.
    */
   private final float[][] transVertex;
   private final Texture[] transTextures;
   private final TilePropertiesXml.TileProperties[] transProperties;
   /**
    * World start of the area last rendered into the texture, compared with the LOD's current start
    * to detect scrolling.
    */
   private int xLodStart;
   private int yLodStart;
   /**
    * World distance the patch moved between the previous render and this one; execute zeroes both
    * after a partial render.
    */
   private int dxLast;
   private int dyLast;
   /**
    * Patch width in world units; with 16 units per tile, a value of 256 covers 16 tiles.
    */
   private final int texLodSize;
   /**
    * Distant patches read only base tile types, ignoring temporary ones, and scale texture
    * coordinates by 16.
    */
   private final boolean isDistant;
   /**
    * Dirty area in tile coordinates, grown by setDirty and consumed by the next execute.
    */
   private boolean dirty;
   private int xDirty0;
   private int yDirty0;
   private int xDirty1;
   private int yDirty1;
   /**
    * Set by the constructor, refresh, setupTexture and a failed flush; forces the next execute to
    * redraw the whole patch instead of scrolling.
    */
   private boolean forceFull;
   /**
    * World units per tile; vertex positions are tile index times this value.
    */
   private final int tileWidth;
   /**
    * Tile step taken from the terrain buffer's step size. Tile loops advance by it, and tile
    * ranges are snapped down to its multiples.
    */
   private final int tileSpan;
   /**
    * World width of one drawn block, tileWidth times tileSpan: 16 × 4 = 64 for a span of 4.
    */
   private final int blockWidth;
   /**
    * Maps the patch's world range into the 0..1 square that the orthographic projection covers;
    * execute rebuilds it at the start of each job.
    */
   private final Matrix modelMatrix;
   /**
    * FIFO of instances waiting for a job slot; queueForRendering keeps each instance in it at most
    * once.
    */
   private static final List<TerrainTexture> pendingRender = new ArrayList<>();
   /**
    * Job slots: each entry is the instance whose job occupies it, cleared again in
    * finalizeTexture. Only the first maxParallellJobs entries are used.
    */
   private static final TerrainTexture[] current = new TerrainTexture[8];
   /**
    * Worker count minus two, clamped to 1..8 by each constructor call.
    */
   private static int maxParallellJobs;
   /**
    * Spare targets shared by all instances. A render draws into the spare, and the instance's
    * previous target then becomes the new spare.
    */
   private static Offscreen pendingOffscreen = null;
   private static Offscreen pendingNormalMap = null;
   /**
    * True until the first constructor builds the shared index buffer.
    */
   private static boolean createIbo = true;
   private static IndexBuffer iboGlobal;
   /**
    * Lock guarding the three pool pairs below. Each "Pending" list holds free items, and each
    * "Used" list holds items handed out since the last swapBuffers.
    */
   private static Object vertexBufferLists = new Object();
   private static List<VertexBuffer> vertexBufferPending = new ArrayList<>();
   private static List<VertexBuffer> vertexBufferUsed = new ArrayList<>();
   private static List<ProgramBindings> bindingsPending = new ArrayList<>();
   private static List<ProgramBindings> bindingsUsed = new ArrayList<>();
   private static List<FloatBuffer> uniformsPending = new ArrayList<>();
   private static List<FloatBuffer> uniformsUsed = new ArrayList<>();
   /**
    * Caches indexed by tile id, filled on first use by getTileTexture and getTileNormalMap and
    * shared by every instance and job.
    */
   private static String[] textureNames = new String[256];
   private static Texture[] textures = new Texture[256];
   private static Texture[] normalMaps = new Texture[256];
   private static TilePropertiesXml.TileProperties[] properties = new TilePropertiesXml.TileProperties[256];
   /**
    * Maps a tile texture to its normal map, so transition primitives, which store only colour
    * textures, can find normal maps; every access holds its own lock.
    */
   private static HashMap<Texture, Texture> textureNormalmap = new HashMap<>();
   /**
    * Blend program for four-texture transition quads and tile program for plain tiles. If loading
    * fails, either one stays null and its bindings are not built.
    */
   private static Program blendProgram;
   private static ProgramBindings blendBindings;
   private static Program tileProgram;
   private static ProgramBindings tileBindings;
   /**
    * Scratch array for the eight neighbour ids sorted in getTransitionTile.
    */
   private final int[] tempTiles;
   /**
    * Largest queue count seen by finalizeTexture across all instances.
    */
   private static int maxPrimitives;

   /**
    * Returns every vertex buffer, binding set and uniform buffer handed out since the previous
    * call to the free pools. Anything still queued when this runs can be handed to a new primitive
    * and overwritten, so the call belongs after the primitives that use those items have been
    * flushed.
    */
   public static void swapBuffers() {
      synchronized(vertexBufferLists) {
         vertexBufferPending.addAll(vertexBufferUsed);
         vertexBufferUsed.clear();
         bindingsPending.addAll(bindingsUsed);
         bindingsUsed.clear();
         uniformsPending.addAll(uniformsUsed);
         uniformsUsed.clear();
      }

   }
   
   /**
    * Sets up one patch: its targets, pipelines and queues, scratch arrays and the two primitive
    * templates, plus static state that the first instance creates and later ones reuse. texSize is
    * the patch width in world units, not a pixel size.
    */
   TerrainTexture(TerrainLod terrainLod, int xx, int yy, int texSize, TerrainDataBuffer terrainBuffer, boolean lodIsDistant, World world) {
      // Runs on every construction; writing the same entries again changes nothing.
      TerrainTexture.noTransitionTable[Tiles.Tile.TILE_HOLE.getIntId()] = true;
      TerrainTexture.noTransitionTable[Tiles.Tile.TILE_PLANKS.getIntId()] = true;
      TerrainTexture.noTransitionTable[Tiles.Tile.TILE_PLANKS_TARRED.getIntId()] = true;
      TerrainTexture.noTransitionTable[Tiles.Tile.TILE_STONE_SLABS.getIntId()] = true;
      TerrainTexture.noTransitionTable[Tiles.Tile.TILE_COBBLESTONE.getIntId()] = true;
      TerrainTexture.noTransitionTable[Tiles.Tile.TILE_COBBLESTONE_ROUND.getIntId()] = true;
      TerrainTexture.noTransitionTable[Tiles.Tile.TILE_COBBLESTONE_ROUGH.getIntId()] = true;
      TerrainTexture.noTransitionTable[Tiles.Tile.TILE_MARBLE_SLABS.getIntId()] = true;
      TerrainTexture.noTransitionTable[Tiles.Tile.TILE_MARBLE_BRICKS.getIntId()] = true;
      TerrainTexture.noTransitionTable[Tiles.Tile.TILE_SLATE_SLABS.getIntId()] = true;
      TerrainTexture.noTransitionTable[Tiles.Tile.TILE_SLATE_BRICKS.getIntId()] = true;
      TerrainTexture.noTransitionTable[Tiles.Tile.TILE_SANDSTONE_SLABS.getIntId()] = true;
      TerrainTexture.noTransitionTable[Tiles.Tile.TILE_SANDSTONE_BRICKS.getIntId()] = true;
      TerrainTexture.noTransitionTable[Tiles.Tile.TILE_POTTERY_BRICKS.getIntId()] = true;
      TerrainTexture.noTransitionTable[Tiles.Tile.TILE_GRAVEL.getIntId()] = true;

      // Any tile id that Tiles reports as a visible mine door also gets no transitions.
      for(int i = 0; i < 256; ++i) {
         if (Tiles.isVisibleMineDoor(i)) {
            TerrainTexture.noTransitionTable[i] = true;
         }
      }

      this.vertex = new float[9];
      this.transVertex = new float[4][9];
      this.transTextures = new Texture[4];
      this.transProperties = new TilePropertiesXml.TileProperties[4];
      this.tempTiles = new int[8];
      this.terrainLod = terrainLod;
      this.terrainBuffer = terrainBuffer;
      this.world = world;
      this.xx = xx;
      this.yy = yy;
      this.texLodSize = texSize;
      this.modelMatrix = new Matrix();
      this.offscreen = new Offscreen();
      // The spare is created once and shared by all instances; setupTexture sizes it later.
      if (TerrainTexture.pendingOffscreen == null) {
         TerrainTexture.pendingOffscreen = new Offscreen();
      }

      this.isDistant = lodIsDistant;
      this.pipelineTexture = new Pipeline(null);
      this.queueTexture = new Queue(512, true);
      // The normal-map targets and queue exist only when useNormalMaps holds at construction.
      // Later code that touches normalMap or queueNormalMap relies on useNormalMaps giving the
      // same answer.
      if (this.useNormalMaps()) {
         this.pipelineNormalMap = new Pipeline(null);
         this.queueNormalMap = new Queue(512, true);
         this.pipelineNormalMap.addQueue(10, this.queueNormalMap);
         this.normalMap = new Offscreen();
         if (TerrainTexture.pendingNormalMap == null) {
            TerrainTexture.pendingNormalMap = new Offscreen();
         }
      }

      // Idle state: no job scheduled and nothing to wait for.
      this.jobToken = -1;
      this.jobDone = true;
      this.placeholderTexture = new TerrainPlaceholderTexture();
      this.pipelineTexture.addQueue(10, this.queueTexture);
      this.projectionMatrix = new Matrix();
      this.primitivesPending = new ArrayList<>();
      this.primitivesPendingAlpha = new ArrayList<>();
      this.primitivesPendingNonIndexed = new ArrayList<>();
      this.primitivesPendingTransition = new ArrayList<>();
      this.primitivesDoneTransition = new ArrayList<>();
      this.tileWidth = 16;
      int requiredTileSpan = terrainBuffer.getStepSize();
      // Built once. 360 indices are six per quad for 60 quads, the most one indexed primitive
      // holds (120 triangles).
      if (TerrainTexture.createIbo) {
         TerrainTexture.createIbo = false;
         TerrainTexture.iboGlobal = IndexBuffer.create(360, false, true);
         IntBuffer idata = TerrainTexture.iboGlobal.lock();

         // two triangles per quad, four vertices each
         for(int i = 0; i < 60; ++i) {
            // Quad i uses vertices 4i..4i+3 in the order top-left, top-right, bottom-left,
            // bottom-right, which is how renderNoTransitionTiles writes them. This gives the
            // triangles (0,1,2) and (2,1,3); quad 2 indexes vertices 8 to 11.
            idata.put(i * 4);
            idata.put(i * 4 + 1);
            idata.put(i * 4 + 2);
            idata.put(i * 4 + 2);
            idata.put(i * 4 + 1);
            idata.put(i * 4 + 3);
         }

         TerrainTexture.iboGlobal.unlock();
      }

      // Depth tests always pass and nothing writes depth, so primitives cover each other purely in
      // queue order.
      this.primitiveBase = new Primitive();
      this.primitiveBase.type = Primitive.Type.TRIANGLES;
      this.primitiveBase.offset = 0;
      this.primitiveBase.num = 0;
      this.primitiveBase.depthtest = Primitive.TestFunc.ALWAYS;
      this.primitiveBase.depthwrite = false;
      this.primitiveBase.index = TerrainTexture.iboGlobal;
      this.primitiveBase.statesort = 1;
      this.primitiveBase.blendmode = Primitive.BlendMode.OPAQUE;
      // Two strip triangles over four vertices cover the whole old image in one primitive.
      this.primitiveOld = new Primitive();
      this.primitiveOld.type = Primitive.Type.TRIANGLESTRIP;
      this.primitiveOld.offset = 0;
      this.primitiveOld.num = 2;
      this.primitiveOld.depthtest = Primitive.TestFunc.ALWAYS;
      this.primitiveOld.depthwrite = false;
      this.primitiveOld.vertex = VertexBuffer.create(VertexBuffer.Usage.TERRAIN, 4, true, false, false, false, false, 2, 0, true, false);
      this.primitiveOld.statesort = 1;
      this.primitiveOld.blendmode = Primitive.BlendMode.OPAQUE;
      this.tileSpan = requiredTileSpan;
      this.blockWidth = this.tileWidth * this.tileSpan;
      // A new instance has no previous image to scroll, so its first render is full.
      this.forceFull = true;
      // 4 workers give 2 slots, 12 give 10 clamped to the 8 entries of current, and 2 or fewer
      // give 0 or less, raised to 1.
      maxParallellJobs = JobManager.getInstance().getNumWorkers() - 2;
      if (maxParallellJobs > TerrainTexture.current.length) {
         maxParallellJobs = TerrainTexture.current.length;
      }

      if (maxParallellJobs < 1) {
         maxParallellJobs = 1;
      }
   }

   /**
    * Re-initialises this instance's targets at size 0 through setupTexture, which also sets the
    * shared size to the resulting width.
    */
   public void delete() {
       setupTexture(0);
   }

   /**
    * Brings this instance's targets and the shared spare to newTextureSize. It re-initialises when
    * the request differs from the shared size, or when this offscreen lags behind a size another
    * instance already set. The new target holds nothing, so a full redraw is then requested.
    */
   public void setupTexture(int newTextureSize) {
   
      int oldTextureSize = textureSize;
      if (newTextureSize != textureSize || this.offscreen.getWidth() != textureSize) {
         this.offscreen.init(newTextureSize, newTextureSize, false, true, true, false, true);
         if (this.useNormalMaps()) {
            this.normalMap.init(newTextureSize, newTextureSize, false, true, true, true, true);
         }

         // Records the width that init actually produced rather than the requested value.
         textureSize = this.offscreen.getWidth();
         this.refresh();
         if (oldTextureSize != textureSize && Options.SHOW_MODEL_LOADING) {
            System.out.println("Now using terrain offscreen " + this.offscreen + " size " + textureSize);
         }
      }

      // The spare must match, because finalizeTexture swaps it in as this instance's target.
      if (TerrainTexture.pendingOffscreen.getWidth() != textureSize) {
         TerrainTexture.pendingOffscreen.init(textureSize, textureSize, false, true, true, false, true);
         if (this.useNormalMaps()) {
            TerrainTexture.pendingNormalMap.init(textureSize, textureSize, false, true, true, true, true);
         }
      }

   }

   /**
    * Returns whether the patch is visible in the main or the reflection frustum, even when nothing
    * needs redrawing. A visible patch is queued only when its world start moved since the last
    * render, it is dirty, or a full redraw is pending.
    */
   public final boolean renderTexture(Frustum mainFrustum, Frustum reflectionFrustum) {
      boolean wasRendered = false;
      // Current world origin of the patch inside its LOD, compared below with the origin of the
      // last render.
      int x0 = this.terrainLod.xLodStart + this.xx * this.texLodSize;
      int y0 = this.terrainLod.yLodStart + this.yy * this.texLodSize;
      int x1 = x0 + this.texLodSize;
      int y1 = y0 + this.texLodSize;
      if (mainFrustum.surfaceVisible && this.terrainLod.isVisible(mainFrustum, this.xx, this.yy) || reflectionFrustum.surfaceVisible && this.terrainLod.isVisible(reflectionFrustum, this.xx, this.yy)) {
         if (x0 != this.xLodStart || y0 != this.yLodStart || this.dirty || this.forceFull) {
            queueForRendering(this);
         }

         wasRendered = true;
      }

      return wasRendered;
   }

   /**
    * The contains check means a patch queued twice in one frame still gets only one job.
    */
   private static void queueForRendering(TerrainTexture texture) {
      if (!pendingRender.contains(texture)) {
         pendingRender.add(texture);
      }

   }

   /**
    * Moves waiting patches, oldest first, into free job slots and starts their jobs. It returns
    * true while any slot is busy or any patch still waits, so callers can keep calling until the
    * queue drains. finalizeTexture calls it again after freeing a slot.
    */
   public static boolean processPending() {
      boolean hasCurrent = false;

      // Slot state before any new work is started.
      for(int i = 0; i < maxParallellJobs; ++i) {
         if (current[i] != null) {
            hasCurrent = true;
         }
      }

      while(pendingRender.size() > 0) {
         int free = -1;

         // Stops at the first free slot; each occupied slot passed on the way counts as work in
         // flight.
         for(int i = 0; i < maxParallellJobs; ++i) {
            if (current[i] == null) {
               free = i;
               break;
            }

            hasCurrent = true;
         }

         // All slots are busy, so the remaining patches stay queued for a later call.
         if (free < 0) {
            break;
         }

         // Taken from the front, so patches start in the order they were requested.
         TerrainTexture texture = pendingRender.get(0);
         pendingRender.remove(0);
         current[free] = texture;
         texture.doRender();
         hasCurrent = true;
      }

      return hasCurrent || pendingRender.size() > 0;
   }

   /**
    * Records how far the patch moved since its last render, then schedules the job with
    * queueTexture as its argument. Both queues draw into a unit square with identity view and no
    * culling; the model matrix built in execute maps world positions into that square.
    */
   private void doRender() {
      int x0 = this.terrainLod.xLodStart + this.xx * this.texLodSize;
      int y0 = this.terrainLod.yLodStart + this.yy * this.texLodSize;
      this.dxLast = x0 - this.xLodStart;
      this.dyLast = y0 - this.yLodStart;
      this.xLodStart = x0;
      this.yLodStart = y0;
      this.queueTexture.setProjectionMatrix(this.projectionMatrix.orthoProjection(0.0F, 1.0F, 1.0F, 0.0F, -1.0F, 1.0F));
      this.queueTexture.setViewMatrix(Matrix.staticIdentity());
      this.queueTexture.setBackfaceCulling(false);
      if (this.useNormalMaps()) {
         this.queueNormalMap.setProjectionMatrix(this.queueTexture.getProjectionMatrix());
         this.queueNormalMap.setViewMatrix(this.queueTexture.getViewMatrix());
         this.queueNormalMap.setBackfaceCulling(false);
      }

      // Each instance may hold only one job. A token that is still set means finalizeTexture has
      // not yet run for the previous job.
      if (this.jobToken >= 0) {
         throw GameCrashedException.forFailure("Terrain texture still pending when rendered");
      } else {
         // Cleared before scheduling, so a completion callback that arrives at once is not lost.
         this.jobDone = false;
         this.jobToken = JobManager.getInstance().nextToken();
         JobManager.getInstance().schedule(this.jobToken, this, this.queueTexture, this);
      }
   }

   /**
    * Publishes the finished job's image. Without force it returns at once while the job is still
    * running, so callers can poll each frame; with force it yields to the JobManager until the job
    * ends. It then flushes the queued primitives into the shared spare, swaps the spare with its
    * own target, frees the job slot and starts waiting patches.
    */
   public final void finalizeTexture(boolean force) {
      if (this.jobToken < 0) {
         return;
      }

      if (!force && !this.jobDone) {
         return;
      }

      while(!this.jobDone) {
         JobManager.getInstance().yield();
      }

      // Cleared first, so doRender, reached through processPending at the end, can schedule this
      // instance again.
      this.jobToken = -1;
      Object textureDebugToken = Debugs.startAccumulatorThread(Debugs.ACC_RENDER_WORLD_TERRAIN_TEXTURE);
      Object flushDebugToken = Debugs.startAccumulatorThread(Debugs.ACC_RENDER_WORLD_TERRAIN_TEXTURE_FLUSH);
      // The old target keeps the previous image, which the scroll primitive samples through the
      // placeholder resolved below.
      Offscreen prevOffscreen = this.offscreen;
      this.offscreen = TerrainTexture.pendingOffscreen;
      // Drawing goes into the spare, so the previous image stays intact as a source.
      this.pipelineTexture.setTarget(this.offscreen);
      this.pipelineTexture.setViewport(0, 0, this.offscreen.getWidth(), this.offscreen.getHeight());
      Primitive[] queue = this.queueTexture.getQueue();
      int queueCount = this.queueTexture.getQueueCount();
      int blending = 0;
      int noblend = 0;

      for(int ip = 0; ip < queueCount; ++ip) {
         Primitive p = queue[ip];
         // Within this queue the placeholder comes from renderOldTexture, so it resolves to the
         // target holding the previous image.
         if (p.texture[0] == this.placeholderTexture) {
            p.texture[0] = prevOffscreen.getTexture();
         } else if (p.texture[0] != null) {
            p.texture[0].reinit();
         }

         // Only transition primitives carry a third texture. For all others slot 3 is cleared, so
         // a normal map left there by verifyPrimitiveIndexed is not bound during the colour pass.
         if (p.texture[2] == null) {
            p.texture[3] = null;
            ++noblend;
         } else {
            ++blending;
         }
      }

      // High-water mark of primitives in one patch queue.
      if (queueCount > maxPrimitives) {
         maxPrimitives = queueCount;
      }

      // A failed flush leaves the new image invalid. Size -1 makes the next setupTexture re-create
      // the targets, and forceFull redraws the whole patch.
      if (!this.pipelineTexture.flush()) {
         textureSize = -1;
         this.forceFull = true;
      }

      this.queueTexture.clear();
      // Same swap and placeholder resolution for the normal-map targets.
      if (this.useNormalMaps()) {
         Offscreen prevNormalMap = this.normalMap;
         this.normalMap = TerrainTexture.pendingNormalMap;
         this.pipelineNormalMap.setTarget(this.normalMap);
         this.pipelineNormalMap.setViewport(0, 0, this.normalMap.getWidth(), this.normalMap.getHeight());
         queue = this.queueNormalMap.getQueue();
         queueCount = this.queueNormalMap.getQueueCount();

         for(int ip = 0; ip < queueCount; ++ip) {
            Primitive p = queue[ip];
            if (p.texture[0] == this.placeholderTexture) {
               p.texture[0] = prevNormalMap.getTexture();
            } else if (p.texture[0] != null) {
               p.texture[0].reinit();
            }
         }

         this.pipelineNormalMap.flush();
         this.queueNormalMap.clear();
         TerrainTexture.pendingNormalMap = prevNormalMap;
      }

      // The previous colour target becomes the shared spare for the next patch that renders.
      TerrainTexture.pendingOffscreen = prevOffscreen;

      // Frees this instance's slot; the loop covers only the slots processPending can use.
      for(int i = 0; i < maxParallellJobs; ++i) {
         if (TerrainTexture.current[i] == this) {
            TerrainTexture.current[i] = null;
         }
      }

      Debugs.stopAccumulatorThread(Debugs.ACC_RENDER_WORLD_TERRAIN_TEXTURE_FLUSH, flushDebugToken);
      Debugs.stopAccumulatorThread(Debugs.ACC_RENDER_WORLD_TERRAIN_TEXTURE, textureDebugToken);
      processPending();
   }

   /**
    * Runs the job: builds all primitives for the patch into the queue passed by doRender, which is
    * queueTexture, and mirrors them into queueNormalMap when normal maps are on. The patch redraws
    * fully when forced or when it moved a full width or more along either axis; otherwise the old
    * image is scrolled and only what changed is redrawn.
    */
   @Override
   public void execute(Object arg) {
      Queue queue = (Queue)arg;
      Object textureDebugToken = Debugs.startAccumulatorThread(Debugs.ACC_RENDER_WORLD_TERRAIN_TEXTURE);
      Object queueDebugToken = Debugs.startAccumulatorThread(Debugs.ACC_RENDER_WORLD_TERRAIN_TEXTURE_QUEUE);
      // With texLodSize 256 and xLodStart 512, a vertex at world x 640 lands at (640 - 512) / 256
      // = 0.5.
      float vScale = 1.0F / (float)this.texLodSize;
      this.modelMatrix.identity().scaleAndTranslate2D(-((float)this.xLodStart) * vScale, -((float)this.yLodStart) * vScale, vScale, vScale);
      // A move of texLodSize or more leaves nothing of the old image in view, e.g. dx 256 for a
      // width of 256.
      boolean fullRender = this.forceFull || this.dxLast >= this.texLodSize || this.dxLast <= -this.texLodSize || this.dyLast >= this.texLodSize || this.dyLast <= -this.texLodSize;
      this.forceFull = false;
      
      if (!fullRender) {
         int xDirtyStart = Math.max(0, this.xDirty0 * this.tileWidth - this.xLodStart);
         int yDirtyStart = Math.max(0, this.yDirty0 * this.tileWidth - this.yLodStart);
         int xDirtyEnd = Math.min(this.texLodSize, this.xDirty1 * this.tileWidth - this.xLodStart);
         int yDirtyEnd = Math.min(this.texLodSize, this.yDirty1 * this.tileWidth - this.yLodStart);
         // Rough cost of a partial render; once it reaches half the patch width, a full redraw is
         // used instead. With width 256, a clean patch that moved 16 along x scores 2 + 16 + 2 + 0
         // = 20, below 128, so it scrolls.
         int numprims = 2 + Math.abs(this.dxLast) + 2 + Math.abs(this.dyLast) + (this.dirty ? 2 + (xDirtyEnd - xDirtyStart) + (2 + yDirtyEnd + yDirtyStart) : 0);
         if (numprims >= this.texLodSize / 2) {
            fullRender = true;
         }
      }

      // A full redraw covers the whole patch, including any dirty area.
      if (fullRender) {
         this.renderNewTexture(queue, 0, 0, this.texLodSize, this.texLodSize);
      } else {
         // Queued first, so the new strips and dirty tiles drawn afterwards cover the shifted old
         // image.
         this.renderOldTexture(queue, this.dxLast, this.dyLast);
         int xTop = 0;
         int xBot = this.texLodSize;
         
         // A shift in x exposes a full-height strip on one side; xTop and xBot then shorten the
         // horizontal strip so the shared corner is not drawn twice. With width 256, dx 32 and dy
         // -16, the first strip is x 224..256 at full height and the second is x 0..224, y 0..16.
         if (this.dxLast < 0) {
            int xStart = 0;
            int xEnd = -this.dxLast;
            this.renderNewTexturePart(queue, 0, 0, xEnd, this.texLodSize);
            xTop = xEnd;
         } else if (this.dxLast > 0) {
            int xStart = this.texLodSize - this.dxLast;
            int xEnd = this.texLodSize;
            this.renderNewTexturePart(queue, xStart, 0, xEnd, this.texLodSize);
            xBot = xStart;
         }

         if (this.dyLast < 0) {
            int yStart = 0;
            int yEnd = -this.dyLast;
            this.renderNewTexturePart(queue, xTop, 0, xBot, yEnd);
         } else if (this.dyLast > 0) {
            int yStart = this.texLodSize - this.dyLast;
            int yEnd = this.texLodSize;
            this.renderNewTexturePart(queue, xTop, yStart, xBot, yEnd);
         }

         // Dirty tiles are redrawn on top of the scrolled image.
         if (this.dirty) {
            this.renderDirtyTextureTiles(queue);
         }

         this.dxLast = 0;
         this.dyLast = 0;
      }

      // The dirty state is consumed whether the render was full or partial.
      this.dirty = false;
      this.queuePendingPrimitives(queue);
      Debugs.stopAccumulatorThread(Debugs.ACC_RENDER_WORLD_TERRAIN_TEXTURE_QUEUE, queueDebugToken);
      Debugs.stopAccumulatorThread(Debugs.ACC_RENDER_WORLD_TERRAIN_TEXTURE, textureDebugToken);
   }

   /**
    * Unlocks and queues every primitive still pending, in this order: opaque indexed, opaque
    * non-indexed, alpha edges, then transition quads. Each one is mirrored into the normal-map
    * queue with normal maps in place of colour textures. Afterwards the lists and current pointers
    * are empty for the next job.
    */
   private void queuePendingPrimitives(Queue queue) {
      for (Primitive p : this.primitivesPending) {
         // Buffers stay locked while vertices are appended across many tiles and are unlocked just
         // before queueing.
         p.vertex.unlock();
         if (this.useNormalMaps()) {
            // The copy uses the normal map stored in slot 3 as its only texture.
            Primitive pn = this.queueNormalMap.reservePrimitive();
            pn.copyFrom(p);
            pn.texture[0] = p.texture[3];
            pn.texture[3] = null;
            this.queueNormalMap.queue(pn, this.modelMatrix);
         }

         // Removed from the colour primitive, so the normal map is not bound in the colour pass.
         p.texture[3] = null;
         queue.queue(p, this.modelMatrix);
      }

      for (Primitive p : this.primitivesPendingNonIndexed) {
         p.vertex.unlock();
         if (this.useNormalMaps()) {
            Primitive pn = this.queueNormalMap.reservePrimitive();
            pn.copyFrom(p);
            pn.texture[0] = p.texture[3];
            pn.texture[3] = null;
            this.queueNormalMap.queue(pn, this.modelMatrix);
         }

         p.texture[3] = null;
         queue.queue(p, this.modelMatrix);
      }

      for (Primitive p : this.primitivesPendingAlpha) {
         p.vertex.unlock();
         if (this.useNormalMaps()) {
            Primitive pn = this.queueNormalMap.reservePrimitive();
            pn.copyFrom(p);
            pn.texture[0] = p.texture[3];
            pn.texture[3] = null;
            this.queueNormalMap.queue(pn, this.modelMatrix);
         }

         p.texture[3] = null;
         queue.queue(p, this.modelMatrix);
      }

      // Transition primitives hold four colour textures. Their normal-map copies look up each one
      // in textureNormalmap under its lock, since getTileNormalMap may add entries at the same
      // time; a texture with no entry maps to null.
      for (Primitive p : this.primitivesPendingTransition) {
         p.vertex.unlock();
         if (this.useNormalMaps()) {
            Primitive pn = this.queueNormalMap.reservePrimitive();
            pn.copyFrom(p);
            synchronized(TerrainTexture.textureNormalmap) {
               pn.texture[0] = TerrainTexture.textureNormalmap.get(p.texture[0]);
               pn.texture[1] = TerrainTexture.textureNormalmap.get(p.texture[1]);
               pn.texture[2] = TerrainTexture.textureNormalmap.get(p.texture[2]);
               pn.texture[3] = TerrainTexture.textureNormalmap.get(p.texture[3]);
            }
            this.queueNormalMap.queue(pn, this.modelMatrix);
         }

         queue.queue(p, this.modelMatrix);
      }

      for (Primitive p : this.primitivesDoneTransition) {
         p.vertex.unlock();
         if (this.useNormalMaps()) {
            Primitive pn = this.queueNormalMap.reservePrimitive();
            pn.copyFrom(p);
            synchronized(TerrainTexture.textureNormalmap) {
               pn.texture[0] = TerrainTexture.textureNormalmap.get(p.texture[0]);
               pn.texture[1] = TerrainTexture.textureNormalmap.get(p.texture[1]);
               pn.texture[2] = TerrainTexture.textureNormalmap.get(p.texture[2]);
               pn.texture[3] = TerrainTexture.textureNormalmap.get(p.texture[3]);
            }
            this.queueNormalMap.queue(pn, this.modelMatrix);
         }

         queue.queue(p, this.modelMatrix);
      }

      this.primitivesPending.clear();
      this.primitivesPendingAlpha.clear();
      this.primitivesPendingNonIndexed.clear();
      this.primitivesPendingTransition.clear();
      this.primitivesDoneTransition.clear();
      // Dropped, so the next job cannot append to a primitive that is already queued.
      this.primitiveCurrent = null;
      this.primitiveCurrentAlpha = null;
      this.primitiveCurrentNonIndexed = null;
   }

   /**
    * Writes the four strip vertices that draw the previous image moved by (dx, dy), with positions
    * and texture coordinates in 0..1 patch space. With width 256 and dx 32, old columns 0.125..1
    * are drawn at 0..0.875, leaving x 0.875..1 for the newly exposed strip. For y the index-0
    * values are the high ends: with dy 32, y 0..0.875 samples 0.125..1.
    */
   private void renderOldTexture(Queue queue, int dx, int dy) {
      float vx0 = dx < 0 ? (float)(-dx) / (float)this.texLodSize : 0.0F;
      float vx1 = dx > 0 ? (float)(this.texLodSize - dx) / (float)this.texLodSize : 1.0F;
      float vy0 = dy > 0 ? (float)(this.texLodSize - dy) / (float)this.texLodSize : 1.0F;
      float vy1 = dy < 0 ? (float)(-dy) / (float)this.texLodSize : 0.0F;
      float tx0 = dx > 0 ? (float)dx / (float)this.texLodSize : 0.0F;
      float tx1 = dx < 0 ? (float)(this.texLodSize + dx) / (float)this.texLodSize : 1.0F;
      float ty0 = dy < 0 ? (float)(this.texLodSize + dy) / (float)this.texLodSize : 1.0F;
      float ty1 = dy > 0 ? (float)dy / (float)this.texLodSize : 0.0F;
      // Resolved in finalizeTexture to the target holding the previous image.
      this.primitiveOld.texture[0] = this.placeholderTexture;
      // Five floats per vertex: x, y, zero, then the two texture coordinates.
      FloatBuffer vdata = this.primitiveOld.vertex.lock();
      vdata.put(vx0);
      vdata.put(vy0);
      vdata.put(0.0F);
      vdata.put(tx0);
      vdata.put(ty0);
      vdata.put(vx1);
      vdata.put(vy0);
      vdata.put(0.0F);
      vdata.put(tx1);
      vdata.put(ty0);
      vdata.put(vx0);
      vdata.put(vy1);
      vdata.put(0.0F);
      vdata.put(tx0);
      vdata.put(ty1);
      vdata.put(vx1);
      vdata.put(vy1);
      vdata.put(0.0F);
      vdata.put(tx1);
      vdata.put(ty1);
      this.primitiveOld.vertex.unlock();
      queue.queue(this.primitiveOld, null);
      // The normal-map queue gets the same shift, with its placeholder resolved to the previous
      // normal map.
      if (this.useNormalMaps()) {
         Primitive pn = this.queueNormalMap.reservePrimitive();
         pn.copyFrom(this.primitiveOld);
         pn.texture[0] = this.placeholderTexture;
         this.queueNormalMap.queue(pn, null);
      }

   }

   /**
    * Converts the dirty tile rectangle to patch-relative world units clipped to 0..texLodSize,
    * then redraws it. A dirty area wholly outside the patch clips to an empty range and draws
    * nothing.
    */
   private void renderDirtyTextureTiles(Queue queue) {
      int xStart = Math.max(0, this.xDirty0 * this.tileWidth - this.xLodStart);
      int yStart = Math.max(0, this.yDirty0 * this.tileWidth - this.yLodStart);
      int xEnd = Math.min(this.texLodSize, this.xDirty1 * this.tileWidth - this.xLodStart);
      int yEnd = Math.min(this.texLodSize, this.yDirty1 * this.tileWidth - this.yLodStart);
      this.renderNewTexturePart(queue, xStart, yStart, xEnd, yEnd);
   }

   /**
    * Skips empty or inverted ranges, which clipping and zero scroll distances produce.
    */
   private void renderNewTexturePart(Queue queue, int xStart, int yStart, int xEnd, int yEnd) {
      if (xStart >= xEnd || yStart >= yEnd) {
         return;
      }

      this.renderNewTexture(queue, xStart, yStart, xEnd, yEnd);
   }

   /**
    * Turns a patch-relative world range into tile indices, snaps them down to multiples of
    * tileSpan and draws base tiles, then transition edges when tile decorations are on. The loops
    * include the end index, so the tile containing the end is drawn too. With xLodStart 512, range
    * 224..256 and tileSpan 4, world x 736..768 gives tiles 46..48, snapped to 44..48.
    */
   private void renderNewTexture(Queue queue, int xStart, int yStart, int xEnd, int yEnd) {
      int xLodTextureStart = this.xLodStart + xStart;
      int yLodTextureStart = this.yLodStart + yStart;
      int xLodTextureEnd = this.xLodStart + xEnd;
      int yLodTextureEnd = this.yLodStart + yEnd;
      int xTileStart = xLodTextureStart / this.tileWidth;
      int yTileStart = yLodTextureStart / this.tileWidth;
      int xTileEnd = xLodTextureEnd / this.tileWidth;
      int yTileEnd = yLodTextureEnd / this.tileWidth;
      if (this.tileSpan > 1) {
         xTileStart = xTileStart / this.tileSpan * this.tileSpan;
         yTileStart = yTileStart / this.tileSpan * this.tileSpan;
         xTileEnd = xTileEnd / this.tileSpan * this.tileSpan;
         yTileEnd = yTileEnd / this.tileSpan * this.tileSpan;
      }

      // Base tiles come first, and their primitive lists are queued ahead of the transition lists,
      // so transitions blend over them.
      this.renderNoTransitionTiles(queue, xTileStart, yTileStart, xTileEnd, yTileEnd, false);
      if (Options.tileDecorations.value() > 0) {
         // Four-texture blend quads need the GLSL core path and high terrain detail; otherwise the
         // alpha-faded edges of renderTransitionTiles are drawn.
         if (Options.useGLSL.inCore() && Options.terrainDetail.value() == Options.terrainDetail.high) {
            this.renderNewTransitionTiles(queue, xTileStart, yTileStart, xTileEnd, yTileEnd);
         } else {
            this.renderTransitionTiles(queue, xTileStart, yTileStart, xTileEnd, yTileEnd);
         }
      }

   }

   /**
    * Adds one blend quad to the pending transition primitive whose four corner textures are
    * identical, or opens a new one with a vertex buffer and bindings from the shared pools. With
    * normal maps, a new primitive also gets two pooled four-float uniforms holding each corner's
    * lowest specular value and specular range. The properties array is read only when a primitive
    * is created.
    */
   private void renderTransitionQuad(Queue queue, float[][] vertex, Texture[] textures, TilePropertiesXml.TileProperties[] properties) {
      Primitive primitive = null;

      for (Primitive p : this.primitivesPendingTransition) {
         if (p.texture[0] == textures[0] && p.texture[1] == textures[1] && p.texture[2] == textures[2] && p.texture[3] == textures[3]) {
            primitive = p;
            break;
         }
      }

      if (primitive == null) {
         primitive = queue.reservePrimitive();
         FloatBuffer specBot = null;
         FloatBuffer specRan = null;
         // Pool access takes the shared lock because several jobs may build primitives at once.
         synchronized(vertexBufferLists) {
            if (vertexBufferPending.size() > 0) {
               primitive.vertex = vertexBufferPending.remove(vertexBufferPending.size() - 1);
            } else {
               primitive.vertex = VertexBuffer.create(VertexBuffer.Usage.TERRAIN, 240, true, false, false, true, false, 2, 0, false, false);
            }

            vertexBufferUsed.add(primitive.vertex);
            if (bindingsPending.size() > 0) {
               primitive.bindings = bindingsPending.remove(bindingsPending.size() - 1);
            } else {
               // A new binding set starts from blendBindings and binds samplers tex0..tex3 to
               // units 0..3.
               primitive.bindings = new ProgramBindings(blendBindings);
               primitive.bindings.bindUniformSampler(blendProgram.getUniformByName("tex0").getLocation(), 0);
               primitive.bindings.bindUniformSampler(blendProgram.getUniformByName("tex1").getLocation(), 1);
               primitive.bindings.bindUniformSampler(blendProgram.getUniformByName("tex2").getLocation(), 2);
               primitive.bindings.bindUniformSampler(blendProgram.getUniformByName("tex3").getLocation(), 3);
            }

            if (this.useNormalMaps()) {
               specBot = getPendingBuffer();
               specRan = getPendingBuffer();
            }

            bindingsUsed.add(primitive.bindings);
         }

         // The uniforms are filled outside the pool lock, since they already belong to this
         // primitive alone.
         if (specBot != null) {
            specBot.rewind();
            specBot.put(properties[0].specularLowest);
            specBot.put(properties[1].specularLowest);
            specBot.put(properties[2].specularLowest);
            specBot.put(properties[3].specularLowest);
            primitive.bindings.bindUniformFloat(TerrainTexture.blendProgram.getUniformByName("specularBottom"), specBot);
            specRan.rewind();
            specRan.put(properties[0].specularRange);
            specRan.put(properties[1].specularRange);
            specRan.put(properties[2].specularRange);
            specRan.put(properties[3].specularRange);
            primitive.bindings.bindUniformFloat(TerrainTexture.blendProgram.getUniformByName("specularRange"), specRan);
         }

         // The buffer stays locked while quads are appended; queuePendingPrimitives unlocks it.
         primitive.vertex.lock();
         primitive.num = 0;
         primitive.texture[0] = textures[0];
         primitive.texture[1] = textures[1];
         primitive.texture[2] = textures[2];
         primitive.texture[3] = textures[3];
         primitive.depthtest = Primitive.TestFunc.ALWAYS;
         primitive.depthwrite = false;
         primitive.blendmode = Primitive.BlendMode.OPAQUE;
         primitive.program = TerrainTexture.blendProgram;
         primitive.alphatest = Primitive.TestFunc.ALWAYS;
         primitive.type = Primitive.Type.QUADS;
         primitive.depthtest = Primitive.TestFunc.ALWAYS;
         this.primitivesPendingTransition.add(primitive);
      }

      // The scratch vertices are in strip order and are written 1, 0, 2, 3 so the quad goes round
      // its edge. For the NW corner this gives (0.25, 0.25), (0.25, 0), (0, 0), (0, 0.25) in block
      // widths from the tile origin.
      FloatBuffer vbuffer = primitive.vertex.getSystemBuffer();
      vbuffer.put(vertex[1]);
      vbuffer.put(vertex[0]);
      vbuffer.put(vertex[2]);
      vbuffer.put(vertex[3]);
      ++primitive.num;
      // 60 quads fill 240 vertices. A full primitive moves to the done list, and the next quad
      // with these textures starts a new one.
      if (primitive.num >= 60) {
         this.primitivesDoneTransition.add(primitive);
         this.primitivesPendingTransition.remove(primitive);
      }

   }

   /**
    * For each tile that takes transitions, resolves its eight neighbours and emits blend quads
    * over the tile's own block, split into a 4 × 4 grid of quarter cells. A corner quad covers one
    * corner cell where the four tiles meeting there differ, and an edge strip covers two cells
    * towards each differing neighbour; the central 2 × 2 cells keep the base tile. Texture
    * coordinates run 0..1 across the block, or 0..16 for distant patches.
    */
   private void renderNewTransitionTiles(Queue queue, int xTileStart, int yTileStart, int xTileEnd, int yTileEnd) {
      Primitive primitive = null;
      Tiles.Tile lastTile = null;
      float overlapFactor = 0.25F;
      int coordModifier = this.isDistant ? 16 : 1;
      float t0 = 0.25F * (float)coordModifier;
      float t1 = 0.0F * (float)coordModifier;
      float t2 = 0.0F * (float)coordModifier;
      float t3 = 1.0F * (float)coordModifier;
      float t4 = 1.0F * (float)coordModifier;
      float t5 = 0.75F * (float)coordModifier;
      float v0 = t0 * (float)this.blockWidth / (float)coordModifier;
      float v1 = t1 * (float)this.blockWidth / (float)coordModifier;
      float v2 = t2 * (float)this.blockWidth / (float)coordModifier;
      float v3 = t3 * (float)this.blockWidth / (float)coordModifier;
      float v4 = t4 * (float)this.blockWidth / (float)coordModifier;
      float v5 = t5 * (float)this.blockWidth / (float)coordModifier;
      float c0 = 0.0F;
      float c1 = 0.5F;
      this.world.getSeasonManager().getSeasonAppendix();

      for(int xTile = xTileStart; xTile <= xTileEnd; xTile += this.tileSpan) {
         float vx0 = (float)(xTile * this.tileWidth);

         for(int yTile = yTileStart; yTile <= yTileEnd; yTile += this.tileSpan) {
            float vy0 = (float)(yTile * this.tileWidth);
            // Near patches prefer a temporary tile type when the buffer has one.
            Tiles.Tile tile = this.isDistant ? this.terrainBuffer.getTileType(xTile, yTile) : (this.terrainBuffer.hasTempType(xTile, yTile) ? this.terrainBuffer.getTempTileType(xTile, yTile) : this.terrainBuffer.getTileType(xTile, yTile));
            if (!noTransitionTable[tile.getIntId()]) {
               // Neighbours lie one tileSpan away; getTransitionTile replaces no-transition types
               // with a nearby transitional one.
               Tiles.Tile NW = this.getTransitionTile(xTile - this.tileSpan, yTile - this.tileSpan);
               Tiles.Tile N = this.getTransitionTile(xTile, yTile - this.tileSpan);
               Tiles.Tile NE = this.getTransitionTile(xTile + this.tileSpan, yTile - this.tileSpan);
               Tiles.Tile E = this.getTransitionTile(xTile + this.tileSpan, yTile);
               Tiles.Tile SE = this.getTransitionTile(xTile + this.tileSpan, yTile + this.tileSpan);
               Tiles.Tile S = this.getTransitionTile(xTile, yTile + this.tileSpan);
               Tiles.Tile SW = this.getTransitionTile(xTile - this.tileSpan, yTile + this.tileSpan);
               Tiles.Tile W = this.getTransitionTile(xTile - this.tileSpan, yTile);
               Tiles.Tile T = tile;
               // NW corner: blends NW, N, W and this tile unless all four share one texture
               // resource, and only if at least one of them takes transitions. It covers the
               // top-left quarter cell.
               if (NW.textureResource != N.textureResource || N.textureResource != W.textureResource || W.textureResource != T.textureResource) {
                  if (!noTransitionTable[NW.getIntId()] || !noTransitionTable[N.getIntId()] || !noTransitionTable[W.getIntId()] || !noTransitionTable[T.getIntId()]) {
                     Tiles.Tile nNW = NW;
                     Tiles.Tile nNE = N;
                     Tiles.Tile nSW = W;
                     Tiles.Tile nSE = T;
                     this.transTextures[0] = getTileTexture(this.world, nNW);
                     this.transTextures[1] = getTileTexture(this.world, nNE);
                     this.transTextures[2] = getTileTexture(this.world, nSW);
                     this.transTextures[3] = getTileTexture(this.world, nSE);
                     this.transProperties[0] = getTileProperties(nNW);
                     this.transProperties[1] = getTileProperties(nNE);
                     this.transProperties[2] = getTileProperties(nSW);
                     this.transProperties[3] = getTileProperties(nSE);
                     this.transVertex[0][0] = vx0 + v0;
                     this.transVertex[0][1] = vy0 + v2;
                     this.transVertex[0][3] = 1.0F;
                     this.transVertex[0][4] = 0.5F;
                     this.transVertex[0][5] = 1.0F;
                     this.transVertex[0][6] = 1.0F;
                     this.transVertex[0][7] = t1 + t0;
                     this.transVertex[0][8] = t1;
                     this.transVertex[1][0] = vx0 + v0;
                     this.transVertex[1][1] = vy0 + 0.25F * (float)this.blockWidth;
                     this.transVertex[1][3] = 1.0F;
                     this.transVertex[1][4] = 1.0F;
                     this.transVertex[1][5] = 0.0F;
                     this.transVertex[1][6] = 1.0F;
                     this.transVertex[1][7] = t0 * 2.0F - t0;
                     this.transVertex[1][8] = t2 + t0;
                     this.transVertex[2][0] = vx0 + v1;
                     this.transVertex[2][1] = vy0 + v1;
                     this.transVertex[2][3] = 0.5F;
                     this.transVertex[2][4] = 0.5F;
                     this.transVertex[2][5] = 1.0F;
                     this.transVertex[2][6] = 1.0F;
                     this.transVertex[2][7] = t1;
                     this.transVertex[2][8] = t1;
                     this.transVertex[3][0] = vx0 + v1;
                     this.transVertex[3][1] = vy0 + 0.25F * (float)this.blockWidth;
                     this.transVertex[3][3] = 0.5F;
                     this.transVertex[3][4] = 1.0F;
                     this.transVertex[3][5] = 0.0F;
                     this.transVertex[3][6] = 1.0F;
                     this.transVertex[3][7] = t1;
                     this.transVertex[3][8] = t1 + t0;
                     this.renderTransitionQuad(queue, this.transVertex, this.transTextures, this.transProperties);
                  }
               }

               // NE corner from N, NE, this tile and E, in the top-right quarter cell.
               if (N.textureResource != NE.textureResource || NE.textureResource != T.textureResource || T.textureResource != E.textureResource) {
                  if (!noTransitionTable[N.getIntId()] || !noTransitionTable[NE.getIntId()] || !noTransitionTable[T.getIntId()] || !noTransitionTable[E.getIntId()]) {
                     Tiles.Tile nNW = N;
                     Tiles.Tile nNE = NE;
                     Tiles.Tile nSW = T;
                     Tiles.Tile nSE = E;
                     this.transTextures[0] = getTileTexture(this.world, nNW);
                     this.transTextures[1] = getTileTexture(this.world, nNE);
                     this.transTextures[2] = getTileTexture(this.world, nSW);
                     this.transTextures[3] = getTileTexture(this.world, nSE);
                     this.transProperties[0] = getTileProperties(nNW);
                     this.transProperties[1] = getTileProperties(nNE);
                     this.transProperties[2] = getTileProperties(nSW);
                     this.transProperties[3] = getTileProperties(nSE);
                     this.transVertex[0][0] = vx0 + v4 - 0.25F * (float)this.blockWidth;
                     this.transVertex[0][1] = vy0 + v2;
                     this.transVertex[0][3] = 0.0F;
                     this.transVertex[0][4] = 0.5F;
                     this.transVertex[0][5] = 1.0F;
                     this.transVertex[0][6] = 1.0F;
                     this.transVertex[0][7] = t4 - t0;
                     this.transVertex[0][8] = t1;
                     this.transVertex[1][0] = vx0 + v4 - 0.25F * (float)this.blockWidth;
                     this.transVertex[1][1] = vy0 + 0.25F * (float)this.blockWidth;
                     this.transVertex[1][3] = 0.0F;
                     this.transVertex[1][4] = 1.0F;
                     this.transVertex[1][5] = 0.0F;
                     this.transVertex[1][6] = 1.0F;
                     this.transVertex[1][7] = t4 - t0;
                     this.transVertex[1][8] = t2 + t0;
                     this.transVertex[2][0] = vx0 + v4;
                     this.transVertex[2][1] = vy0 + v1;
                     this.transVertex[2][3] = 0.5F;
                     this.transVertex[2][4] = 0.5F;
                     this.transVertex[2][5] = 1.0F;
                     this.transVertex[2][6] = 1.0F;
                     this.transVertex[2][7] = t4;
                     this.transVertex[2][8] = t1;
                     this.transVertex[3][0] = vx0 + v4;
                     this.transVertex[3][1] = vy0 + 0.25F * (float)this.blockWidth;
                     this.transVertex[3][3] = 0.5F;
                     this.transVertex[3][4] = 1.0F;
                     this.transVertex[3][5] = 0.0F;
                     this.transVertex[3][6] = 1.0F;
                     this.transVertex[3][7] = t4;
                     this.transVertex[3][8] = t1 + t0;
                     this.renderTransitionQuad(queue, this.transVertex, this.transTextures, this.transProperties);
                  }
               }

               // SE corner from this tile, E, S and SE, in the bottom-right quarter cell.
               if (T.textureResource != E.textureResource || E.textureResource != S.textureResource || S.textureResource != SE.textureResource) {
                  if (!noTransitionTable[T.getIntId()] || !noTransitionTable[E.getIntId()] || !noTransitionTable[S.getIntId()] || !noTransitionTable[SE.getIntId()]) {
                     Tiles.Tile nNW = T;
                     Tiles.Tile nNE = E;
                     Tiles.Tile nSW = S;
                     Tiles.Tile nSE = SE;
                     this.transTextures[0] = getTileTexture(this.world, nNW);
                     this.transTextures[1] = getTileTexture(this.world, nNE);
                     this.transTextures[2] = getTileTexture(this.world, nSW);
                     this.transTextures[3] = getTileTexture(this.world, nSE);
                     this.transProperties[0] = getTileProperties(nNW);
                     this.transProperties[1] = getTileProperties(nNE);
                     this.transProperties[2] = getTileProperties(nSW);
                     this.transProperties[3] = getTileProperties(nSE);
                     this.transVertex[0][0] = vx0 + v4 - 0.25F * (float)this.blockWidth;
                     this.transVertex[0][1] = vy0 + v4 - 0.25F * (float)this.blockWidth;
                     this.transVertex[0][3] = 0.0F;
                     this.transVertex[0][4] = 0.0F;
                     this.transVertex[0][5] = 1.0F;
                     this.transVertex[0][6] = 1.0F;
                     this.transVertex[0][7] = t4 - t0;
                     this.transVertex[0][8] = t4 - t0;
                     this.transVertex[1][0] = vx0 + v4 - 0.25F * (float)this.blockWidth;
                     this.transVertex[1][1] = vy0 + v4;
                     this.transVertex[1][3] = 0.0F;
                     this.transVertex[1][4] = 0.5F;
                     this.transVertex[1][5] = 0.0F;
                     this.transVertex[1][6] = 1.0F;
                     this.transVertex[1][7] = t4 - t0;
                     this.transVertex[1][8] = t4;
                     this.transVertex[2][0] = vx0 + v4;
                     this.transVertex[2][1] = vy0 + v4 - 0.25F * (float)this.blockWidth;
                     this.transVertex[2][3] = 0.5F;
                     this.transVertex[2][4] = 0.0F;
                     this.transVertex[2][5] = 1.0F;
                     this.transVertex[2][6] = 1.0F;
                     this.transVertex[2][7] = t4;
                     this.transVertex[2][8] = t4 - t0;
                     this.transVertex[3][0] = vx0 + v4;
                     this.transVertex[3][1] = vy0 + v4;
                     this.transVertex[3][3] = 0.5F;
                     this.transVertex[3][4] = 0.5F;
                     this.transVertex[3][5] = 0.0F;
                     this.transVertex[3][6] = 1.0F;
                     this.transVertex[3][7] = t4;
                     this.transVertex[3][8] = t4;
                     this.renderTransitionQuad(queue, this.transVertex, this.transTextures, this.transProperties);
                  }
               }

               // SW corner from W, this tile, SW and S, in the bottom-left quarter cell.
               if (W.textureResource != T.textureResource || T.textureResource != SW.textureResource || SW.textureResource != S.textureResource) {
                  if (!noTransitionTable[W.getIntId()] || !noTransitionTable[T.getIntId()] || !noTransitionTable[SW.getIntId()] || !noTransitionTable[S.getIntId()]) {
                     Tiles.Tile nNW = W;
                     Tiles.Tile nNE = T;
                     Tiles.Tile nSW = SW;
                     Tiles.Tile nSE = S;
                     this.transTextures[0] = getTileTexture(this.world, nNW);
                     this.transTextures[1] = getTileTexture(this.world, nNE);
                     this.transTextures[2] = getTileTexture(this.world, nSW);
                     this.transTextures[3] = getTileTexture(this.world, nSE);
                     this.transProperties[0] = getTileProperties(nNW);
                     this.transProperties[1] = getTileProperties(nNE);
                     this.transProperties[2] = getTileProperties(nSW);
                     this.transProperties[3] = getTileProperties(nSE);
                     this.transVertex[0][0] = vx0 + v1;
                     this.transVertex[0][1] = vy0 + v4 - 0.25F * (float)this.blockWidth;
                     this.transVertex[0][3] = 0.5F;
                     this.transVertex[0][4] = 0.0F;
                     this.transVertex[0][5] = 1.0F;
                     this.transVertex[0][6] = 1.0F;
                     this.transVertex[0][7] = t1;
                     this.transVertex[0][8] = t4 - t0;
                     this.transVertex[1][0] = vx0 + v1;
                     this.transVertex[1][1] = vy0 + v4;
                     this.transVertex[1][3] = 0.5F;
                     this.transVertex[1][4] = 0.5F;
                     this.transVertex[1][5] = 0.0F;
                     this.transVertex[1][6] = 1.0F;
                     this.transVertex[1][7] = t1;
                     this.transVertex[1][8] = t4;
                     this.transVertex[2][0] = vx0 + v1 + 0.25F * (float)this.blockWidth;
                     this.transVertex[2][1] = vy0 + v4 - 0.25F * (float)this.blockWidth;
                     this.transVertex[2][3] = 1.0F;
                     this.transVertex[2][4] = 0.0F;
                     this.transVertex[2][5] = 1.0F;
                     this.transVertex[2][6] = 1.0F;
                     this.transVertex[2][7] = t1 + t0;
                     this.transVertex[2][8] = t4 - t0;
                     this.transVertex[3][0] = vx0 + v1 + 0.25F * (float)this.blockWidth;
                     this.transVertex[3][1] = vy0 + v4;
                     this.transVertex[3][3] = 1.0F;
                     this.transVertex[3][4] = 0.5F;
                     this.transVertex[3][5] = 0.0F;
                     this.transVertex[3][6] = 1.0F;
                     this.transVertex[3][7] = t1 + t0;
                     this.transVertex[3][8] = t4;
                     this.renderTransitionQuad(queue, this.transVertex, this.transTextures, this.transProperties);
                  }
               }

               // South edge: if the tile below has a different texture and takes transitions, a
               // strip from x 0.25 to 0.75 and y 0.75 to 1 block blends this tile, in the upper
               // corners, into that neighbour, in the lower corners.
               Tiles.Tile other = S;
               if (other != null && other.textureResource != tile.textureResource && !noTransitionTable[other.getIntId()]) {
                  Tiles.Tile nNW = tile;
                  Tiles.Tile nNE = tile;
                  Tiles.Tile nSW = other;
                  Tiles.Tile nSE = other;
                  this.transTextures[0] = getTileTexture(this.world, nNW);
                  this.transTextures[1] = getTileTexture(this.world, nNE);
                  this.transTextures[2] = getTileTexture(this.world, nSW);
                  this.transTextures[3] = getTileTexture(this.world, nSE);
                  this.transProperties[0] = getTileProperties(nNW);
                  this.transProperties[1] = getTileProperties(nNE);
                  this.transProperties[2] = getTileProperties(nSW);
                  this.transProperties[3] = getTileProperties(nSE);
                  this.transVertex[0][0] = vx0 + v2 + 0.25F * (float)this.blockWidth;
                  this.transVertex[0][1] = vy0 + v5;
                  this.transVertex[0][3] = 0.0F;
                  this.transVertex[0][4] = 0.0F;
                  this.transVertex[0][5] = 1.0F;
                  this.transVertex[0][6] = 1.0F;
                  this.transVertex[0][7] = t2 + t0;
                  this.transVertex[0][8] = t5;
                  this.transVertex[1][0] = vx0 + v3 - 0.25F * (float)this.blockWidth;
                  this.transVertex[1][1] = vy0 + v5;
                  this.transVertex[1][3] = 1.0F;
                  this.transVertex[1][4] = 0.0F;
                  this.transVertex[1][5] = 1.0F;
                  this.transVertex[1][6] = 1.0F;
                  this.transVertex[1][7] = t3 - t0;
                  this.transVertex[1][8] = t5;
                  this.transVertex[2][0] = vx0 + v1 + 0.25F * (float)this.blockWidth;
                  this.transVertex[2][1] = vy0 + v4;
                  this.transVertex[2][3] = 0.0F;
                  this.transVertex[2][4] = 0.5F;
                  this.transVertex[2][5] = 1.0F;
                  this.transVertex[2][6] = 1.0F;
                  this.transVertex[2][7] = t1 + t0;
                  this.transVertex[2][8] = t4;
                  this.transVertex[3][0] = vx0 + v4 - 0.25F * (float)this.blockWidth;
                  this.transVertex[3][1] = vy0 + v4;
                  this.transVertex[3][3] = 1.0F;
                  this.transVertex[3][4] = 0.5F;
                  this.transVertex[3][5] = 1.0F;
                  this.transVertex[3][6] = 1.0F;
                  this.transVertex[3][7] = t4 - t0;
                  this.transVertex[3][8] = t4;
                  this.renderTransitionQuad(queue, this.transVertex, this.transTextures, this.transProperties);
               }

               // North edge: the strip from x 0.25 to 0.75 and y 0 to 0.25 block, with the
               // neighbour above in the upper corners.
               other = this.getTransitionTile(xTile, yTile - this.tileSpan);
               if (other != null && other.textureResource != tile.textureResource && !noTransitionTable[other.getIntId()]) {
                  Tiles.Tile nNW = other;
                  Tiles.Tile nNE = other;
                  Tiles.Tile nSW = tile;
                  Tiles.Tile nSE = tile;
                  this.transTextures[0] = getTileTexture(this.world, nNW);
                  this.transTextures[1] = getTileTexture(this.world, nNE);
                  this.transTextures[2] = getTileTexture(this.world, nSW);
                  this.transTextures[3] = getTileTexture(this.world, nSE);
                  this.transProperties[0] = getTileProperties(nNW);
                  this.transProperties[1] = getTileProperties(nNE);
                  this.transProperties[2] = getTileProperties(nSW);
                  this.transProperties[3] = getTileProperties(nSE);
                  this.transVertex[0][0] = vx0 + v3 - 0.25F * (float)this.blockWidth;
                  this.transVertex[0][1] = vy0 + v0;
                  this.transVertex[0][3] = 1.0F;
                  this.transVertex[0][4] = 1.0F;
                  this.transVertex[0][5] = 1.0F;
                  this.transVertex[0][6] = 1.0F;
                  this.transVertex[0][7] = t3 - t0;
                  this.transVertex[0][8] = t0;
                  this.transVertex[1][0] = vx0 + v2 + 0.25F * (float)this.blockWidth;
                  this.transVertex[1][1] = vy0 + v0;
                  this.transVertex[1][3] = 1.0F;
                  this.transVertex[1][4] = 1.0F;
                  this.transVertex[1][5] = 1.0F;
                  this.transVertex[1][6] = 1.0F;
                  this.transVertex[1][7] = t2 + t0;
                  this.transVertex[1][8] = t0;
                  this.transVertex[2][0] = vx0 + v4 - 0.25F * (float)this.blockWidth;
                  this.transVertex[2][1] = vy0 + v1;
                  this.transVertex[2][3] = 1.0F;
                  this.transVertex[2][4] = 0.5F;
                  this.transVertex[2][5] = 1.0F;
                  this.transVertex[2][6] = 1.0F;
                  this.transVertex[2][7] = t4 - t0;
                  this.transVertex[2][8] = t1;
                  this.transVertex[3][0] = vx0 + v1 + 0.25F * (float)this.blockWidth;
                  this.transVertex[3][1] = vy0 + v1;
                  this.transVertex[3][3] = 1.0F;
                  this.transVertex[3][4] = 0.5F;
                  this.transVertex[3][5] = 1.0F;
                  this.transVertex[3][6] = 1.0F;
                  this.transVertex[3][7] = t1 + t0;
                  this.transVertex[3][8] = t1;
                  this.renderTransitionQuad(queue, this.transVertex, this.transTextures, this.transProperties);
               }

               // West edge: the strip from x 0 to 0.25 and y 0.25 to 0.75 block, blending the
               // neighbour on the left.
               other = this.getTransitionTile(xTile - this.tileSpan, yTile);
               if (other != null && other.textureResource != tile.textureResource && !noTransitionTable[other.getIntId()]) {
                  Tiles.Tile nNW = other;
                  Tiles.Tile nNE = other;
                  Tiles.Tile nSW = tile;
                  Tiles.Tile nSE = tile;
                  this.transTextures[0] = getTileTexture(this.world, nNW);
                  this.transTextures[1] = getTileTexture(this.world, nNE);
                  this.transTextures[2] = getTileTexture(this.world, nSW);
                  this.transTextures[3] = getTileTexture(this.world, nSE);
                  this.transProperties[0] = getTileProperties(nNW);
                  this.transProperties[1] = getTileProperties(nNE);
                  this.transProperties[2] = getTileProperties(nSW);
                  this.transProperties[3] = getTileProperties(nSE);
                  this.transVertex[0][0] = vx0 + v0;
                  this.transVertex[0][1] = vy0 + v2 + 0.25F * (float)this.blockWidth;
                  this.transVertex[0][3] = 1.0F;
                  this.transVertex[0][4] = 1.0F;
                  this.transVertex[0][5] = 1.0F;
                  this.transVertex[0][6] = 1.0F;
                  this.transVertex[0][7] = t0 * 2.0F - 0.25F;
                  this.transVertex[0][8] = t2 + 0.25F;
                  this.transVertex[1][0] = vx0 + v0;
                  this.transVertex[1][1] = vy0 + v3 - 0.25F * (float)this.blockWidth;
                  this.transVertex[1][3] = 0.0F;
                  this.transVertex[1][4] = 1.0F;
                  this.transVertex[1][5] = 0.0F;
                  this.transVertex[1][6] = 1.0F;
                  this.transVertex[1][7] = t0 * 2.0F - 0.25F;
                  this.transVertex[1][8] = t3 - 0.25F;
                  this.transVertex[2][0] = vx0 + v1;
                  this.transVertex[2][1] = vy0 + v1 + 0.25F * (float)this.blockWidth;
                  this.transVertex[2][3] = 1.0F;
                  this.transVertex[2][4] = 0.5F;
                  this.transVertex[2][5] = 1.0F;
                  this.transVertex[2][6] = 1.0F;
                  this.transVertex[2][7] = t1;
                  this.transVertex[2][8] = t1 + 0.25F;
                  this.transVertex[3][0] = vx0 + v1;
                  this.transVertex[3][1] = vy0 + v4 - 0.25F * (float)this.blockWidth;
                  this.transVertex[3][3] = 0.0F;
                  this.transVertex[3][4] = 0.5F;
                  this.transVertex[3][5] = 0.0F;
                  this.transVertex[3][6] = 1.0F;
                  this.transVertex[3][7] = t1;
                  this.transVertex[3][8] = t4 - 0.25F;
                  this.renderTransitionQuad(queue, this.transVertex, this.transTextures, this.transProperties);
               }

               // East edge: the strip from x 0.75 to 1 and y 0.25 to 0.75 block, blending the
               // neighbour on the right.
               other = this.getTransitionTile(xTile + this.tileSpan, yTile);
               if (other != null && other.textureResource != tile.textureResource && !noTransitionTable[other.getIntId()]) {
                  Tiles.Tile nNW = other;
                  Tiles.Tile nNE = other;
                  Tiles.Tile nSW = tile;
                  Tiles.Tile nSE = tile;
                  this.transTextures[0] = getTileTexture(this.world, nNW);
                  this.transTextures[1] = getTileTexture(this.world, nNE);
                  this.transTextures[2] = getTileTexture(this.world, nSW);
                  this.transTextures[3] = getTileTexture(this.world, nSE);
                  this.transProperties[0] = getTileProperties(nNW);
                  this.transProperties[1] = getTileProperties(nNE);
                  this.transProperties[2] = getTileProperties(nSW);
                  this.transProperties[3] = getTileProperties(nSE);
                  this.transVertex[0][0] = vx0 + v5;
                  this.transVertex[0][1] = vy0 + v3 - 0.25F * (float)this.blockWidth;
                  this.transVertex[0][3] = 1.0F;
                  this.transVertex[0][4] = 1.0F;
                  this.transVertex[0][5] = 1.0F;
                  this.transVertex[0][6] = 1.0F;
                  this.transVertex[0][7] = t5;
                  this.transVertex[0][8] = t3 - 0.25F;
                  this.transVertex[1][0] = vx0 + v5;
                  this.transVertex[1][1] = vy0 + v2 + 0.25F * (float)this.blockWidth;
                  this.transVertex[1][3] = 1.0F;
                  this.transVertex[1][4] = 1.0F;
                  this.transVertex[1][5] = 1.0F;
                  this.transVertex[1][6] = 1.0F;
                  this.transVertex[1][7] = t5;
                  this.transVertex[1][8] = t2 + 0.25F;
                  this.transVertex[2][0] = vx0 + v4;
                  this.transVertex[2][1] = vy0 + v4 - 0.25F * (float)this.blockWidth;
                  this.transVertex[2][3] = 1.0F;
                  this.transVertex[2][4] = 0.5F;
                  this.transVertex[2][5] = 1.0F;
                  this.transVertex[2][6] = 1.0F;
                  this.transVertex[2][7] = t4;
                  this.transVertex[2][8] = t4 - 0.25F;
                  this.transVertex[3][0] = vx0 + v4;
                  this.transVertex[3][1] = vy0 + v1 + 0.25F * (float)this.blockWidth;
                  this.transVertex[3][3] = 1.0F;
                  this.transVertex[3][4] = 0.5F;
                  this.transVertex[3][5] = 1.0F;
                  this.transVertex[3][6] = 1.0F;
                  this.transVertex[3][7] = t4;
                  this.transVertex[3][8] = t1 + 0.25F;
                  this.renderTransitionQuad(queue, this.transVertex, this.transTextures, this.transProperties);
               }
            }
         }
      }

   }

   /**
    * Returns the type used for blending at a position. That is the tile itself if it takes
    * transitions, rock for a hole, and otherwise the most common transitional type among its eight
    * neighbours one tileSpan away. Ties go to the lowest id, since only a strictly larger count
    * replaces the best: sorted ids 3,3,7,7,7,9,9,9 give 7. Returns null when no neighbour takes
    * transitions.
    */
   private Tiles.Tile getTransitionTile(int xTile, int yTile) {
      Tiles.Tile T = this.isDistant ? this.terrainBuffer.getTileType(xTile, yTile) : (this.terrainBuffer.hasTempType(xTile, yTile) ? this.terrainBuffer.getTempTileType(xTile, yTile) : this.terrainBuffer.getTileType(xTile, yTile));
      if (!noTransitionTable[T.getIntId()]) {
         return T;
      } else if (T == Tiles.Tile.TILE_HOLE) {
         return Tiles.Tile.TILE_ROCK;
      } else {
         // pick the most common transitional type among the 8 neighbours
         int i = 0;

         for(int x = -1; x <= 1; ++x) {
            for(int y = -1; y <= 1; ++y) {
               if (x != 0 || y != 0) {
                  Tiles.Tile tile = this.isDistant ? this.terrainBuffer.getTileType(xTile + this.tileSpan * x, yTile + this.tileSpan * y) : (this.terrainBuffer.hasTempType(xTile + this.tileSpan * x, yTile + this.tileSpan * y) ? this.terrainBuffer.getTempTileType(xTile + this.tileSpan * x, yTile + this.tileSpan * y) : this.terrainBuffer.getTileType(xTile + this.tileSpan * x, yTile + this.tileSpan * y));
                  this.tempTiles[i++] = tile.getIntId();
               }
            }
         }

         // Sorting puts equal ids into runs that the loop below counts.
         Arrays.sort(this.tempTiles);
         int current = this.tempTiles[0];
         int count = 0;
         int maxCount = 0;
         int maxValue = current;

         // No-transition ids are skipped without ending the current run.
         for(i = 0; i < 8; ++i) {
            if (!noTransitionTable[this.tempTiles[i]]) {
               if (this.tempTiles[i] == current) {
                  ++count;
               } else {
                  if (count > maxCount) {
                     maxValue = current;
                     maxCount = count;
                  }

                  count = 1;
                  current = this.tempTiles[i];
                  if (count > maxCount) {
                     maxValue = current;
                     maxCount = count;
                  }
               }
            }
         }

         // Closes the last run, since the loop compares a run only when the next one starts.
         if (count > maxCount) {
            maxValue = current;
            maxCount = count;
         }

         // count stays 0 only when every neighbour is a no-transition type.
         if (count == 0) {
            return null;
         } else {
            return Tiles.getTile(maxValue);
         }
      }
   }

   /**
    * Alpha-faded edge blending: for each transitional tile, each transitional neighbour of a
    * different type has its texture drawn a quarter block into the tile. The alpha runs from 0.5
    * on the shared border to 0 on the inner side. Sides are handled in the order N, W, E, S, and
    * consecutive edges of one neighbour type share a primitive.
    */
   private void renderTransitionTiles(Queue queue, int xTileStart, int yTileStart, int xTileEnd, int yTileEnd) {
      Primitive primitive = null;
      Tiles.Tile lastTile = null;
      float overlapFactor = 0.25F;
      int coordModifier = this.isDistant ? 16 : 1;
      float t0 = 0.25F * (float)coordModifier;
      float t1 = 0.0F * (float)coordModifier;
      float t2 = 0.0F * (float)coordModifier;
      float t3 = 1.0F * (float)coordModifier;
      float t4 = 1.0F * (float)coordModifier;
      float t5 = 0.75F * (float)coordModifier;
      float v0 = t0 * (float)this.blockWidth / (float)coordModifier;
      float v1 = t1 * (float)this.blockWidth / (float)coordModifier;
      float v2 = t2 * (float)this.blockWidth / (float)coordModifier;
      float v3 = t3 * (float)this.blockWidth / (float)coordModifier;
      float v4 = t4 * (float)this.blockWidth / (float)coordModifier;
      float v5 = t5 * (float)this.blockWidth / (float)coordModifier;
      float c0 = 0.0F;
      float c1 = 0.5F;
      this.world.getSeasonManager().getSeasonAppendix();

      for(int xTile = xTileStart; xTile <= xTileEnd; xTile += this.tileSpan) {
         float vx0 = (float)(xTile * this.tileWidth);

         for(int yTile = yTileStart; yTile <= yTileEnd; yTile += this.tileSpan) {
            float vy0 = (float)(yTile * this.tileWidth);
            Tiles.Tile tile = this.isDistant ? this.terrainBuffer.getTileType(xTile, yTile) : (this.terrainBuffer.hasTempType(xTile, yTile) ? this.terrainBuffer.getTempTileType(xTile, yTile) : this.terrainBuffer.getTileType(xTile, yTile));
            if (!noTransitionTable[tile.getIntId()]) {
               Tiles.Tile other = this.isDistant ? this.terrainBuffer.getTileType(xTile, yTile - this.tileSpan) : (this.terrainBuffer.hasTempType(xTile, yTile - this.tileSpan) ? this.terrainBuffer.getTempTileType(xTile, yTile - this.tileSpan) : this.terrainBuffer.getTileType(xTile, yTile - this.tileSpan));
               if (other != null && other != tile && !noTransitionTable[other.getIntId()]) {
                  // A primitive is looked up only when the neighbour type changes;
                  // getPrimitiveIndexed with alpha true reuses any pending alpha primitive with
                  // the same texture.
                  if (lastTile != other || primitive == null) {
                     primitive = this.getPrimitiveIndexed(getTileTexture(this.world, other), other == null ? BuiltinTexture.getFlatNormalMap() : getTileNormalMap(other), true);
                     lastTile = other;
                  }

                  // Checks for room before writing; a full primitive is queued and replaced by a
                  // fresh one with the same textures.
                  primitive = this.verifyPrimitiveIndexed(queue, primitive, 8, true);
                  FloatBuffer vbuffer = primitive.vertex.getSystemBuffer();
                  // The inner pair, with alpha 0, is written first, then the border pair with
                  // alpha 0.5, matching the index buffer's top-left, top-right, bottom-left,
                  // bottom-right layout.
                  this.vertex[0] = vx0 + v3;
                  this.vertex[1] = vy0 + v0;
                  this.getColor(xTile + this.tileSpan, yTile, 0.0F);
                  this.vertex[7] = t3;
                  this.vertex[8] = t0;
                  vbuffer.put(this.vertex);
                  this.vertex[0] = vx0 + v2;
                  this.vertex[1] = vy0 + v0;
                  this.getColor(xTile, yTile, 0.0F);
                  this.vertex[7] = t2;
                  this.vertex[8] = t0;
                  vbuffer.put(this.vertex);
                  this.vertex[0] = vx0 + v4;
                  this.vertex[1] = vy0 + v1;
                  this.getColor(xTile + this.tileSpan, yTile, 0.5F);
                  this.vertex[7] = t4;
                  this.vertex[8] = t1;
                  vbuffer.put(this.vertex);
                  this.vertex[0] = vx0 + v1;
                  this.vertex[1] = vy0 + v1;
                  this.getColor(xTile, yTile, 0.5F);
                  this.vertex[7] = t1;
                  this.vertex[8] = t1;
                  vbuffer.put(this.vertex);
                  // Each edge is one quad, that is, two triangles of the index buffer.
                  primitive.num += 2;
               }

               other = this.isDistant ? this.terrainBuffer.getTileType(xTile - this.tileSpan, yTile) : (this.terrainBuffer.hasTempType(xTile - this.tileSpan, yTile) ? this.terrainBuffer.getTempTileType(xTile - this.tileSpan, yTile) : this.terrainBuffer.getTileType(xTile - this.tileSpan, yTile));
               if (other != null && other != tile && !noTransitionTable[other.getIntId()]) {
                  if (lastTile != other || primitive == null) {
                     primitive = this.getPrimitiveIndexed(getTileTexture(this.world, other), other == null ? BuiltinTexture.getFlatNormalMap() : getTileNormalMap(other), true);
                     lastTile = other;
                  }

                  primitive = this.verifyPrimitiveIndexed(queue, primitive, 8, true);
                  FloatBuffer vbuffer = primitive.vertex.getSystemBuffer();
                  this.vertex[0] = vx0 + v0;
                  this.vertex[1] = vy0 + v2;
                  this.getColor(xTile, yTile, 0.0F);
                  this.vertex[7] = t0;
                  this.vertex[8] = t2;
                  vbuffer.put(this.vertex);
                  this.vertex[0] = vx0 + v0;
                  this.vertex[1] = vy0 + v3;
                  this.getColor(xTile, yTile + this.tileSpan, 0.0F);
                  this.vertex[7] = t0;
                  this.vertex[8] = t3;
                  vbuffer.put(this.vertex);
                  this.vertex[0] = vx0 + v1;
                  this.vertex[1] = vy0 + v1;
                  this.getColor(xTile, yTile, 0.5F);
                  this.vertex[7] = t1;
                  this.vertex[8] = t1;
                  vbuffer.put(this.vertex);
                  this.vertex[0] = vx0 + v1;
                  this.vertex[1] = vy0 + v4;
                  this.getColor(xTile, yTile + this.tileSpan, 0.5F);
                  this.vertex[7] = t1;
                  this.vertex[8] = t4;
                  vbuffer.put(this.vertex);
                  primitive.num += 2;
               }

               other = this.isDistant ? this.terrainBuffer.getTileType(xTile + this.tileSpan, yTile) : (this.terrainBuffer.hasTempType(xTile + this.tileSpan, yTile) ? this.terrainBuffer.getTempTileType(xTile + this.tileSpan, yTile) : this.terrainBuffer.getTileType(xTile + this.tileSpan, yTile));
               if (other != null && other != tile && !noTransitionTable[other.getIntId()]) {
                  if (lastTile != other || primitive == null) {
                     primitive = this.getPrimitiveIndexed(getTileTexture(this.world, other), other == null ? BuiltinTexture.getFlatNormalMap() : getTileNormalMap(other), true);
                     lastTile = other;
                  }

                  primitive = this.verifyPrimitiveIndexed(queue, primitive, 8, true);
                  FloatBuffer vbuffer = primitive.vertex.getSystemBuffer();
                  this.vertex[0] = vx0 + v5;
                  this.vertex[1] = vy0 + v3;
                  this.getColor(xTile + this.tileSpan, yTile + this.tileSpan, 0.0F);
                  this.vertex[7] = t5;
                  this.vertex[8] = t3;
                  vbuffer.put(this.vertex);
                  this.vertex[0] = vx0 + v5;
                  this.vertex[1] = vy0 + v2;
                  this.getColor(xTile + this.tileSpan, yTile, 0.0F);
                  this.vertex[7] = t5;
                  this.vertex[8] = t2;
                  vbuffer.put(this.vertex);
                  this.vertex[0] = vx0 + v4;
                  this.vertex[1] = vy0 + v4;
                  this.getColor(xTile + this.tileSpan, yTile + this.tileSpan, 0.5F);
                  this.vertex[7] = t4;
                  this.vertex[8] = t4;
                  vbuffer.put(this.vertex);
                  this.vertex[0] = vx0 + v4;
                  this.vertex[1] = vy0 + v1;
                  this.getColor(xTile + this.tileSpan, yTile, 0.5F);
                  this.vertex[7] = t4;
                  this.vertex[8] = t1;
                  vbuffer.put(this.vertex);
                  primitive.num += 2;
               }

               other = this.isDistant ? this.terrainBuffer.getTileType(xTile, yTile + this.tileSpan) : (this.terrainBuffer.hasTempType(xTile, yTile + this.tileSpan) ? this.terrainBuffer.getTempTileType(xTile, yTile + this.tileSpan) : this.terrainBuffer.getTileType(xTile, yTile + this.tileSpan));
               if (other != null && other != tile && !noTransitionTable[other.getIntId()]) {
                  if (lastTile != other || primitive == null) {
                     primitive = this.getPrimitiveIndexed(getTileTexture(this.world, other), other == null ? BuiltinTexture.getFlatNormalMap() : getTileNormalMap(other), true);
                     lastTile = other;
                  }

                  primitive = this.verifyPrimitiveIndexed(queue, primitive, 8, true);
                  FloatBuffer vbuffer = primitive.vertex.getSystemBuffer();
                  this.vertex[0] = vx0 + v2;
                  this.vertex[1] = vy0 + v5;
                  this.getColor(xTile, yTile + this.tileSpan, 0.0F);
                  this.vertex[7] = t2;
                  this.vertex[8] = t5;
                  vbuffer.put(this.vertex);
                  this.vertex[0] = vx0 + v3;
                  this.vertex[1] = vy0 + v5;
                  this.getColor(xTile + this.tileSpan, yTile + this.tileSpan, 0.0F);
                  this.vertex[7] = t3;
                  this.vertex[8] = t5;
                  vbuffer.put(this.vertex);
                  this.vertex[0] = vx0 + v1;
                  this.vertex[1] = vy0 + v4;
                  this.getColor(xTile, yTile + this.tileSpan, 0.5F);
                  this.vertex[7] = t1;
                  this.vertex[8] = t4;
                  vbuffer.put(this.vertex);
                  this.vertex[0] = vx0 + v4;
                  this.vertex[1] = vy0 + v4;
                  this.getColor(xTile + this.tileSpan, yTile + this.tileSpan, 0.5F);
                  this.vertex[7] = t4;
                  this.vertex[8] = t4;
                  vbuffer.put(this.vertex);
                  primitive.num += 2;
               }
            }
         }
      }

   }

   /**
    * The same type lookup written inline elsewhere: distant patches use the base type, near ones a
    * temporary type when present.
    */
   private final Tiles.Tile getTileType(int xTile, int yTile) {
      return this.isDistant ? this.terrainBuffer.getTileType(xTile, yTile) : (this.terrainBuffer.hasTempType(xTile, yTile) ? this.terrainBuffer.getTempTileType(xTile, yTile) : this.terrainBuffer.getTileType(xTile, yTile));
   }

   /**
    * Secondary type at a position, read for the two outer triangles of diagonal road tiles.
    */
   private final Tiles.Tile getSecondaryTileType(int xTile, int yTile) {
      return this.terrainBuffer.getSecondaryType(xTile, yTile);
   }

   /**
    * Draws each tile in the inclusive range with its base texture: straight tiles as one indexed
    * quad batched per texture, diagonal roads as three non-indexed triangles. With notrans false,
    * as renderNewTexture passes, every tile is drawn; with true, only no-transition tiles would
    * be. Mine-door tiles have their texture turned by the cave entrance border value.
    */
   private void renderNoTransitionTiles(Queue queue, int xTileStart, int yTileStart, int xTileEnd, int yTileEnd, boolean notrans) {
      Tiles.Tile lastTypeNorm = null;
      Tiles.Tile lastTypeDiag = null;
      Primitive primitiveIndexed = null;
      Primitive primitiveNonIndexed = null;
      this.world.getSeasonManager().getSeasonAppendix();

      for(int xTile = xTileStart; xTile <= xTileEnd; xTile += this.tileSpan) {
         float vx0 = (float)(xTile * this.tileWidth);
         // Block corners and centre in world units: with tileWidth 16, tileSpan 1 and xTile 40,
         // these are 640, 656 and 648.
         float vx1 = vx0 + (float)this.blockWidth;
         float vxMid = vx0 + (float)(this.blockWidth / 2);

         for(int yTile = yTileStart; yTile <= yTileEnd; yTile += this.tileSpan) {
            float vy0 = (float)(yTile * this.tileWidth);
            float vy1 = vy0 + (float)this.blockWidth;
            float vyMid = vy0 + (float)(this.blockWidth / 2);
            Tiles.Tile tile = this.getTileType(xTile, yTile);
            // Loads the tile's texture and properties on first use, before they are read.
            getTileTexture(this.world, tile);
            // Valid only because getTileTexture has just run for this tile and filled its
            // properties.
            TilePropertiesXml.TileProperties tileProperties = properties[tile.getIntId()];
            boolean isTrans = false;
            if (noTransitionTable[tile.getIntId()] || !notrans) {
               if (noTransitionTable[tile.getIntId()]) {
                  isTrans = true;
               }

               // -1 falls to the default case in getTexCoord, which leaves the coordinates
               // unturned.
               int rotation = -1;
               if (Tiles.isVisibleMineDoor(tile)) {
                  rotation = this.terrainLod.getWorld().getCaveBuffer().getCaveEntranceBorder(xTile, yTile);
               }

               Tiles.TileRoadDirection roadDirection = Tiles.TileRoadDirection.DIR_STRAIGHT;
               if (tile.isRoad()) {
                  // Low three bits of the near terrain data: 1 is NW, 2 NE, 3 SE, 4 SW, and any
                  // other value means straight.
                  int roaddir = this.world.getNearTerrainBuffer().getData(xTile, yTile) & 7;
                  if (roaddir == 1) {
                     roadDirection = Tiles.TileRoadDirection.DIR_NW;
                  } else if (roaddir == 2) {
                     roadDirection = Tiles.TileRoadDirection.DIR_NE;
                  } else if (roaddir == 3) {
                     roadDirection = Tiles.TileRoadDirection.DIR_SE;
                  } else if (roaddir == 4) {
                     roadDirection = Tiles.TileRoadDirection.DIR_SW;
                  }
               }

               if (roadDirection != Tiles.TileRoadDirection.DIR_STRAIGHT) {
                  // diagonal road: the tile is split into three triangles, two of them using neighbouring types
                  Tiles.Tile secondType = null;
                  Tiles.Tile thirdType = null;
                  // Triangle in the tile's own texture; getPrimitiveNonIndexed reuses a pending
                  // primitive with this texture while it has room.
                  primitiveNonIndexed = this.getPrimitiveNonIndexed(tile == null ? BuiltinTexture.getWhite() : getTileTexture(this.world, tile), tile == null ? BuiltinTexture.getFlatNormalMap() : getTileNormalMap(tile));
                  lastTypeDiag = tile;
                  FloatBuffer vbuffer;
                  // NW: the tile's own texture fills the top-left half. The secondary type read at
                  // the tile below fills the bottom triangle to the centre, and the one read at
                  // the tile to the right fills the right triangle.
                  if (roadDirection == Tiles.TileRoadDirection.DIR_NW) {
                     vbuffer = primitiveNonIndexed.vertex.getSystemBuffer();
                     this.vertex[0] = vx0;
                     this.vertex[1] = vy0;
                     this.getColor(tileProperties);
                     this.getTexCoord(0.0F, 0.0F, rotation);
                     vbuffer.put(this.vertex);
                     this.vertex[0] = vx1;
                     this.vertex[1] = vy0;
                     this.getColor(tileProperties);
                     this.getTexCoord(1.0F, 0.0F, rotation);
                     vbuffer.put(this.vertex);
                     this.vertex[0] = vx0;
                     this.vertex[1] = vy1;
                     this.getColor(tileProperties);
                     this.getTexCoord(0.0F, 1.0F, rotation);
                     vbuffer.put(this.vertex);
                     ++primitiveNonIndexed.num;
                     int yTileNew = yTile + this.tileSpan;
                     secondType = this.getSecondaryTileType(xTile, yTileNew);
                     // Calling getTileTexture in this argument list also fills the properties for
                     // the type, which the next line reads.
                     primitiveNonIndexed = this.getPrimitiveNonIndexed(secondType == null ? BuiltinTexture.getWhite() : getTileTexture(this.world, secondType), secondType == null ? BuiltinTexture.getFlatNormalMap() : getTileNormalMap(secondType));
                     lastTypeDiag = secondType;
                     TilePropertiesXml.TileProperties secondProperties = properties[secondType.getIntId()];
                     vbuffer = primitiveNonIndexed.vertex.getSystemBuffer();
                     this.vertex[0] = vx0;
                     this.vertex[1] = vy1;
                     this.getColor(secondProperties);
                     this.getTexCoord(0.0F, 1.0F, rotation);
                     vbuffer.put(this.vertex);
                     this.vertex[0] = vxMid;
                     this.vertex[1] = vyMid;
                     this.getColor(secondProperties);
                     this.getTexCoord(0.5F, 0.5F, rotation);
                     vbuffer.put(this.vertex);
                     this.vertex[0] = vx1;
                     this.vertex[1] = vy1;
                     this.getColor(secondProperties);
                     this.getTexCoord(1.0F, 1.0F, rotation);
                     vbuffer.put(this.vertex);
                     ++primitiveNonIndexed.num;
                     int xTileNew = xTile + this.tileSpan;
                     thirdType = this.getSecondaryTileType(xTileNew, yTile);
                     primitiveNonIndexed = this.getPrimitiveNonIndexed(thirdType == null ? BuiltinTexture.getWhite() : getTileTexture(this.world, thirdType), thirdType == null ? BuiltinTexture.getFlatNormalMap() : getTileNormalMap(thirdType));
                     lastTypeDiag = thirdType;
                     TilePropertiesXml.TileProperties thirdProperties = properties[thirdType.getIntId()];
                     vbuffer = primitiveNonIndexed.vertex.getSystemBuffer();
                     this.vertex[0] = vxMid;
                     this.vertex[1] = vyMid;
                     this.getColor(thirdProperties);
                     this.getTexCoord(0.5F, 0.5F, rotation);
                     vbuffer.put(this.vertex);
                     this.vertex[0] = vx1;
                     this.vertex[1] = vy0;
                     this.getColor(thirdProperties);
                     this.getTexCoord(1.0F, 0.0F, rotation);
                     vbuffer.put(this.vertex);
                     this.vertex[0] = vx1;
                     this.vertex[1] = vy1;
                     this.getColor(thirdProperties);
                     this.getTexCoord(1.0F, 1.0F, rotation);
                     vbuffer.put(this.vertex);
                     ++primitiveNonIndexed.num;
                  } else if (roadDirection == Tiles.TileRoadDirection.DIR_NE) {
                     vbuffer = primitiveNonIndexed.vertex.getSystemBuffer();
                     this.vertex[0] = vx0;
                     this.vertex[1] = vy0;
                     this.getColor(tileProperties);
                     this.getTexCoord(0.0F, 0.0F, rotation);
                     vbuffer.put(this.vertex);
                     this.vertex[0] = vx1;
                     this.vertex[1] = vy0;
                     this.getColor(tileProperties);
                     this.getTexCoord(1.0F, 0.0F, rotation);
                     vbuffer.put(this.vertex);
                     this.vertex[0] = vx1;
                     this.vertex[1] = vy1;
                     this.getColor(tileProperties);
                     this.getTexCoord(1.0F, 1.0F, rotation);
                     vbuffer.put(this.vertex);
                     ++primitiveNonIndexed.num;
                     int yTileNew = yTile + this.tileSpan;
                     secondType = this.getSecondaryTileType(xTile, yTileNew);
                     primitiveNonIndexed = this.getPrimitiveNonIndexed(secondType == null ? BuiltinTexture.getWhite() : getTileTexture(this.world, secondType), secondType == null ? BuiltinTexture.getFlatNormalMap() : getTileNormalMap(secondType));
                     lastTypeDiag = secondType;
                     TilePropertiesXml.TileProperties secondProperties = properties[secondType.getIntId()];
                     vbuffer = primitiveNonIndexed.vertex.getSystemBuffer();
                     this.vertex[0] = vx0;
                     this.vertex[1] = vy1;
                     this.getColor(secondProperties);
                     this.getTexCoord(0.0F, 1.0F, rotation);
                     vbuffer.put(this.vertex);
                     this.vertex[0] = vxMid;
                     this.vertex[1] = vyMid;
                     this.getColor(secondProperties);
                     this.getTexCoord(0.5F, 0.5F, rotation);
                     vbuffer.put(this.vertex);
                     this.vertex[0] = vx1;
                     this.vertex[1] = vy1;
                     this.getColor(secondProperties);
                     this.getTexCoord(1.0F, 1.0F, rotation);
                     vbuffer.put(this.vertex);
                     ++primitiveNonIndexed.num;
                     int xTileNew = xTile - this.tileSpan;
                     thirdType = this.getSecondaryTileType(xTileNew, yTile);
                     primitiveNonIndexed = this.getPrimitiveNonIndexed(thirdType == null ? BuiltinTexture.getWhite() : getTileTexture(this.world, thirdType), thirdType == null ? BuiltinTexture.getFlatNormalMap() : getTileNormalMap(thirdType));
                     lastTypeDiag = thirdType;
                     TilePropertiesXml.TileProperties thirdProperties = properties[thirdType.getIntId()];
                     vbuffer = primitiveNonIndexed.vertex.getSystemBuffer();
                     this.vertex[0] = vx0;
                     this.vertex[1] = vy0;
                     this.getColor(thirdProperties);
                     this.getTexCoord(0.0F, 0.0F, rotation);
                     vbuffer.put(this.vertex);
                     this.vertex[0] = vxMid;
                     this.vertex[1] = vyMid;
                     this.getColor(thirdProperties);
                     this.getTexCoord(0.5F, 0.5F, rotation);
                     vbuffer.put(this.vertex);
                     this.vertex[0] = vx0;
                     this.vertex[1] = vy1;
                     this.getColor(thirdProperties);
                     this.getTexCoord(0.0F, 1.0F, rotation);
                     vbuffer.put(this.vertex);
                     ++primitiveNonIndexed.num;
                  } else if (roadDirection == Tiles.TileRoadDirection.DIR_SE) {
                     vbuffer = primitiveNonIndexed.vertex.getSystemBuffer();
                     this.vertex[0] = vx0;
                     this.vertex[1] = vy1;
                     this.getColor(tileProperties);
                     this.getTexCoord(0.0F, 1.0F, rotation);
                     vbuffer.put(this.vertex);
                     this.vertex[0] = vx1;
                     this.vertex[1] = vy0;
                     this.getColor(tileProperties);
                     this.getTexCoord(1.0F, 0.0F, rotation);
                     vbuffer.put(this.vertex);
                     this.vertex[0] = vx1;
                     this.vertex[1] = vy1;
                     this.getColor(tileProperties);
                     this.getTexCoord(1.0F, 1.0F, rotation);
                     vbuffer.put(this.vertex);
                     ++primitiveNonIndexed.num;
                     int yTileNew = yTile - this.tileSpan;
                     secondType = this.getSecondaryTileType(xTile, yTileNew);
                     primitiveNonIndexed = this.getPrimitiveNonIndexed(secondType == null ? BuiltinTexture.getWhite() : getTileTexture(this.world, secondType), secondType == null ? BuiltinTexture.getFlatNormalMap() : getTileNormalMap(secondType));
                     lastTypeDiag = secondType;
                     TilePropertiesXml.TileProperties secondProperties = properties[secondType.getIntId()];
                     vbuffer = primitiveNonIndexed.vertex.getSystemBuffer();
                     this.vertex[0] = vx0;
                     this.vertex[1] = vy0;
                     this.getColor(secondProperties);
                     this.getTexCoord(0.0F, 0.0F, rotation);
                     vbuffer.put(this.vertex);
                     this.vertex[0] = vx1;
                     this.vertex[1] = vy0;
                     this.getColor(secondProperties);
                     this.getTexCoord(1.0F, 0.0F, rotation);
                     vbuffer.put(this.vertex);
                     this.vertex[0] = vxMid;
                     this.vertex[1] = vyMid;
                     this.getColor(secondProperties);
                     this.getTexCoord(0.5F, 0.5F, rotation);
                     vbuffer.put(this.vertex);
                     ++primitiveNonIndexed.num;
                     int xTileNew = xTile - this.tileSpan;
                     thirdType = this.getSecondaryTileType(xTileNew, yTile);
                     primitiveNonIndexed = this.getPrimitiveNonIndexed(thirdType == null ? BuiltinTexture.getWhite() : getTileTexture(this.world, thirdType), thirdType == null ? BuiltinTexture.getFlatNormalMap() : getTileNormalMap(thirdType));
                     lastTypeDiag = thirdType;
                     TilePropertiesXml.TileProperties thirdProperties = properties[thirdType.getIntId()];
                     vbuffer = primitiveNonIndexed.vertex.getSystemBuffer();
                     this.vertex[0] = vx0;
                     this.vertex[1] = vy0;
                     this.getColor(thirdProperties);
                     this.getTexCoord(0.0F, 0.0F, rotation);
                     vbuffer.put(this.vertex);
                     this.vertex[0] = vxMid;
                     this.vertex[1] = vyMid;
                     this.getColor(thirdProperties);
                     this.getTexCoord(0.5F, 0.5F, rotation);
                     vbuffer.put(this.vertex);
                     this.vertex[0] = vx0;
                     this.vertex[1] = vy1;
                     this.getColor(thirdProperties);
                     this.getTexCoord(0.0F, 1.0F, rotation);
                     vbuffer.put(this.vertex);
                     ++primitiveNonIndexed.num;
                  } else {
                     vbuffer = primitiveNonIndexed.vertex.getSystemBuffer();
                     this.vertex[0] = vx0;
                     this.vertex[1] = vy0;
                     this.getColor(tileProperties);
                     this.getTexCoord(0.0F, 0.0F, rotation);
                     vbuffer.put(this.vertex);
                     this.vertex[0] = vx1;
                     this.vertex[1] = vy1;
                     this.getColor(tileProperties);
                     this.getTexCoord(1.0F, 1.0F, rotation);
                     vbuffer.put(this.vertex);
                     this.vertex[0] = vx0;
                     this.vertex[1] = vy1;
                     this.getColor(tileProperties);
                     this.getTexCoord(0.0F, 1.0F, rotation);
                     vbuffer.put(this.vertex);
                     ++primitiveNonIndexed.num;
                     int yTileNew = yTile - this.tileSpan;
                     secondType = this.getSecondaryTileType(xTile, yTileNew);
                     primitiveNonIndexed = this.getPrimitiveNonIndexed(secondType == null ? BuiltinTexture.getWhite() : getTileTexture(this.world, secondType), secondType == null ? BuiltinTexture.getFlatNormalMap() : getTileNormalMap(secondType));
                     lastTypeDiag = secondType;
                     TilePropertiesXml.TileProperties secondProperties = properties[secondType.getIntId()];
                     vbuffer = primitiveNonIndexed.vertex.getSystemBuffer();
                     this.vertex[0] = vx0;
                     this.vertex[1] = vy0;
                     this.getColor(secondProperties);
                     this.getTexCoord(0.0F, 0.0F, rotation);
                     vbuffer.put(this.vertex);
                     this.vertex[0] = vx1;
                     this.vertex[1] = vy0;
                     this.getColor(secondProperties);
                     this.getTexCoord(1.0F, 0.0F, rotation);
                     vbuffer.put(this.vertex);
                     this.vertex[0] = vxMid;
                     this.vertex[1] = vyMid;
                     this.getColor(secondProperties);
                     this.getTexCoord(0.5F, 0.5F, rotation);
                     vbuffer.put(this.vertex);
                     ++primitiveNonIndexed.num;
                     int xTileNew = xTile + this.tileSpan;
                     thirdType = this.getSecondaryTileType(xTileNew, yTile);
                     primitiveNonIndexed = this.getPrimitiveNonIndexed(thirdType == null ? BuiltinTexture.getWhite() : getTileTexture(this.world, thirdType), thirdType == null ? BuiltinTexture.getFlatNormalMap() : getTileNormalMap(thirdType));
                     lastTypeDiag = thirdType;
                     TilePropertiesXml.TileProperties thirdProperties = properties[thirdType.getIntId()];
                     vbuffer = primitiveNonIndexed.vertex.getSystemBuffer();
                     this.vertex[0] = vxMid;
                     this.vertex[1] = vyMid;
                     this.getColor(thirdProperties);
                     this.getTexCoord(0.5F, 0.5F, rotation);
                     vbuffer.put(this.vertex);
                     this.vertex[0] = vx1;
                     this.vertex[1] = vy0;
                     this.getColor(thirdProperties);
                     this.getTexCoord(1.0F, 0.0F, rotation);
                     vbuffer.put(this.vertex);
                     this.vertex[0] = vx1;
                     this.vertex[1] = vy1;
                     this.getColor(thirdProperties);
                     this.getTexCoord(1.0F, 1.0F, rotation);
                     vbuffer.put(this.vertex);
                     ++primitiveNonIndexed.num;
                  }
               } else {
                  // Straight tiles: one quad per block in the indexed primitive for this texture;
                  // verifyPrimitiveIndexed swaps in a fresh primitive once 120 triangles would be
                  // exceeded.
                  primitiveIndexed = this.getPrimitiveIndexed(tile == null ? BuiltinTexture.getWhite() : getTileTexture(this.world, tile), tile == null ? BuiltinTexture.getFlatNormalMap() : getTileNormalMap(tile), false);
                  lastTypeNorm = tile;
                  primitiveIndexed = this.verifyPrimitiveIndexed(queue, primitiveIndexed, 2, false);
                  FloatBuffer buffer = primitiveIndexed.vertex.getSystemBuffer();
                  // Vertices go top-left, top-right, bottom-left, bottom-right, matching the index
                  // buffer's quad layout.
                  this.vertex[0] = vx0;
                  this.vertex[1] = vy0;
                  this.getColor(tileProperties);
                  this.getTexCoord(0.0F, 0.0F, rotation);
                  buffer.put(this.vertex);
                  this.vertex[0] = vx1;
                  this.vertex[1] = vy0;
                  this.getColor(tileProperties);
                  this.getTexCoord(1.0F, 0.0F, rotation);
                  buffer.put(this.vertex);
                  this.vertex[0] = vx0;
                  this.vertex[1] = vy1;
                  this.getColor(tileProperties);
                  this.getTexCoord(0.0F, 1.0F, rotation);
                  buffer.put(this.vertex);
                  this.vertex[0] = vx1;
                  this.vertex[1] = vy1;
                  // In GLSL mode this leaves slots 5 and 6 at 1 and 0.6 for this vertex, because
                  // the next call then writes only slots 3 and 4; without GLSL the next call sets
                  // all four slots to 1.
                  this.getColor(xTile + this.tileSpan, yTile + this.tileSpan, 0.6F);
                  this.getColor(tileProperties);
                  this.getTexCoord(1.0F, 1.0F, rotation);
                  buffer.put(this.vertex);
                  primitiveIndexed.num += 2;
               }
            }
         }
      }

   }

   /**
    * Reads the cache only; the entry stays null until getTileTexture or getTileNormalMap has
    * loaded the tile.
    */
   private static TilePropertiesXml.TileProperties getTileProperties(Tiles.Tile tile) {
      return properties[tile.getIntId()];
   }

   /**
    * Loads and caches a tile texture by id on first request. The name is the tile's resource plus
    * the world's current season appendix, and this class never clears the cached entry, so later
    * calls return it whatever the season.
    */
   public static Texture getTileTexture(World world, Tiles.Tile tile) {
      if (textures[tile.getIntId()] == null) {
         String seasonApp = world.getSeasonManager().getSeasonAppendix();
         textureNames[tile.getIntId()] = tile.getTextureResource() + seasonApp;
         // Properties first: another texture job may use the tile once its texture is set.
         properties[tile.getIntId()] = TilePropertiesXml.findTile(textureNames[tile.getIntId()]);
         textures[tile.getIntId()] = ResourceTextureLoader.getResidentTexture(textureNames[tile.getIntId()], true);
      }

      return textures[tile.getIntId()];
   }

   /**
    * Finds the normal map for a tile whose texture is already cached; otherwise it returns the
    * cached entry, which may be null. It first tries the file name with _n before the extension
    * (grass.dds becomes grass_n.dds), then for .dds the _n.png variant, and falls back to the flat
    * built-in map if both throw. It also refreshes the tile's properties and records texture to
    * normal map for transition primitives.
    */
   public static Texture getTileNormalMap(Tiles.Tile tile) {
      if (textures[tile.getIntId()] != null && normalMaps[tile.getIntId()] == null) {
         ResourceTexture tex = (ResourceTexture)textures[tile.getIntId()];
         String[] spl = tex.getUrl().getFilePath().split("/");
         String filename = spl[spl.length - 1];

         try {
            ResourceUrl newUrl = tex.getUrl().derive(filename.replace(".dds", "_n.dds").replace(".png", "_n.png"));
            // A fresh key for each request; the prepared texture is fetched with the same key
            // straight after.
            Object key = new Object();
            ResourceTextureLoader.prepareTexture(newUrl, key, true);
            ResourceTexture ntex = ResourceTextureLoader.getPreparedTexture(newUrl, key);
            normalMaps[tile.getIntId()] = ntex;
         } catch (Exception e) {
            try {
               ResourceUrl newUrl = tex.getUrl().derive(filename.replace(".dds", "_n.png"));
               Object key = new Object();
               ResourceTextureLoader.prepareTexture(newUrl, key, true);
               ResourceTexture ntex = ResourceTextureLoader.getPreparedTexture(newUrl, key);
               normalMaps[tile.getIntId()] = ntex;
            } catch (Exception ee) {
               normalMaps[tile.getIntId()] = BuiltinTexture.getFlatNormalMap();
            }
         }

         properties[tile.getIntId()] = TilePropertiesXml.findTile(textureNames[tile.getIntId()]);
         synchronized(textureNormalmap) {
            textureNormalmap.put(textures[tile.getIntId()], normalMaps[tile.getIntId()]);
         }
      }

      return normalMaps[tile.getIntId()];
   }

   /**
    * Clears every cached normal map and rebuilds them. Only tiles whose texture is already cached
    * get a new entry; the rest stay null until requested.
    */
   public static void reloadNormalMaps() {
      for(int i = 0; i < normalMaps.length; ++i) {
         normalMaps[i] = null;
      }

      for (Tiles.Tile tile : Tiles.Tile.getTiles()) {
         if (tile != null) {
            getTileNormalMap(tile);
         }
      }
   }

   /**
    * Writes texture coordinates into slots 7 and 8, turning the unit square by a number of quarter
    * turns given by rotation; 0, -1 and any other value leave it unturned. With rotation 1, (1, 0)
    * becomes (1, 1). Distant patches multiply the result by 16.
    */
   private void getTexCoord(float xCoord, float yCoord, int rotation) {
      float tx;
      float ty;
      switch(rotation) {
         case 0:
         default:
            tx = xCoord;
            ty = yCoord;
            break;
         case 1:
            tx = 1.0F - yCoord;
            ty = xCoord;
            break;
         case 2:
            tx = 1.0F - xCoord;
            ty = 1.0F - yCoord;
            break;
         case 3:
            tx = yCoord;
            ty = 1.0F - xCoord;
      }

      int coordModifier = this.isDistant ? 16 : 1;
      this.vertex[7] = tx * (float)coordModifier;
      this.vertex[8] = ty * (float)coordModifier;
   }

   /**
    * Without GLSL this writes opaque white. With GLSL it puts the tile's lowest specular value and
    * specular range in slots 3 and 4 and leaves slots 5 and 6 as they were.
    */
   private void getColor(TilePropertiesXml.TileProperties properties) {
      if (Options.useGLSL.disabled()) {
         this.vertex[3] = 1.0F;
         this.vertex[4] = 1.0F;
         this.vertex[5] = 1.0F;
         this.vertex[6] = 1.0F;
      } else {
         this.vertex[3] = properties.specularLowest;
         this.vertex[4] = properties.specularRange;
      }

   }

   /**
    * Writes white with the given alpha into slots 3 to 6; transition edges use 0 on their inner
    * side and 0.5 on the shared border.
    */
   private void getColor(int x, int y, float alpha) {
      this.vertex[3] = 1.0F;
      this.vertex[4] = 1.0F;
      this.vertex[5] = 1.0F;
      this.vertex[6] = alpha;
   }

   /**
    * Returns a pending triangle primitive for this texture: the current one, else any pending
    * match, else a new one reserved from queueTexture with a pooled vertex buffer and the shared
    * index buffer. A null texture becomes built-in white. Opaque primitives use the tile program,
    * while alpha ones carry no program or bindings and blend. The normal map is stored only on
    * creation, so a reused primitive keeps its first one.
    */
   private final Primitive getPrimitiveIndexed(Texture tex, Texture normalmap, boolean alpha) {
      if (tex == null) {
         tex = BuiltinTexture.getWhite();
      }

      if (!alpha) {
         if (this.primitiveCurrent != null && this.primitiveCurrent.texture[0] == tex) {
            return this.primitiveCurrent;
         }

         for (Primitive p : this.primitivesPending) {
            if (p.texture[0] == tex) {
               this.primitiveCurrent = p;
               return p;
            }
         }
      } else {
         if (this.primitiveCurrentAlpha != null && this.primitiveCurrentAlpha.texture[0] == tex) {
            return this.primitiveCurrentAlpha;
         }

         for (Primitive p : this.primitivesPendingAlpha) {
            if (p.texture[0] == tex) {
               this.primitiveCurrentAlpha = p;
               return p;
            }
         }
      }

      Primitive p = this.queueTexture.reservePrimitive();
      p.type = this.primitiveBase.type;
      p.offset = this.primitiveBase.offset;
      p.depthtest = this.primitiveBase.depthtest;
      p.depthwrite = this.primitiveBase.depthwrite;
      p.program = alpha ? null : TerrainTexture.tileProgram;
      p.bindings = alpha ? null : TerrainTexture.tileBindings;
      p.texture[0] = tex;
      p.texture[1] = null;
      p.texture[3] = normalmap;
      p.texenv[0] = Primitive.TexEnv.MODULATE;
      p.texturematrix = null;
      p.num = 0;
      p.depthtest = Primitive.TestFunc.ALWAYS;
      p.depthwrite = false;
      p.alphatest = Primitive.TestFunc.ALWAYS;
      p.depthtest = Primitive.TestFunc.ALWAYS;
      p.lightManager = null;
      p.index = this.primitiveBase.index;
      synchronized(vertexBufferLists) {
         if (vertexBufferPending.size() > 0) {
            p.vertex = vertexBufferPending.remove(vertexBufferPending.size() - 1);
         } else {
            p.vertex = VertexBuffer.create(VertexBuffer.Usage.TERRAIN, 240, true, false, false, true, false, 2, 0, false, false);
         }

         vertexBufferUsed.add(p.vertex);
      }

      // Stays locked until queued, so vertices can be appended across many tiles.
      p.vertex.lock();
      if (!alpha) {
         p.blendmode = Primitive.BlendMode.OPAQUE;
         p.statesort = 2;
         this.primitiveCurrent = p;
         this.primitivesPending.add(p);
      } else {
         p.blendmode = Primitive.BlendMode.ALPHABLEND;
         p.statesort = 3;
         this.primitiveCurrentAlpha = p;
         this.primitivesPendingAlpha.add(p);
      }

      return p;
   }

   /**
    * Same reuse-or-create logic for the non-indexed triangles of diagonal roads. A primitive is
    * reused only while it holds at most 75 triangles, and each call is followed by one triangle,
    * which stays well within 80 triangles or 240 vertices. A null texture is stored as given.
    */
   private final Primitive getPrimitiveNonIndexed(Texture tex, Texture normalmap) {
      if (this.primitiveCurrentNonIndexed != null && this.primitiveCurrentNonIndexed.texture[0] == tex && this.primitiveCurrentNonIndexed.num + 4 < 80) {
         return this.primitiveCurrentNonIndexed;
      }

      for (Primitive p : this.primitivesPendingNonIndexed) {
         if (p.texture[0] == tex && p.num + 4 < 80) {
            this.primitiveCurrentNonIndexed = p;
            return p;
         }
      }

      Primitive p = this.queueTexture.reservePrimitive();
      p.type = this.primitiveBase.type;
      p.offset = this.primitiveBase.offset;
      p.depthtest = this.primitiveBase.depthtest;
      p.depthwrite = this.primitiveBase.depthwrite;
      p.texture[0] = tex;
      p.texture[1] = null;
      p.texture[3] = normalmap;
      p.texenv[0] = Primitive.TexEnv.MODULATE;
      p.texturematrix = null;
      p.program = TerrainTexture.tileProgram;
      p.bindings = TerrainTexture.tileBindings;
      p.num = 0;
      p.lightManager = null;
      p.index = null;
      synchronized(vertexBufferLists) {
         if (vertexBufferPending.size() > 0) {
            p.vertex = vertexBufferPending.remove(vertexBufferPending.size() - 1);
         } else {
            p.vertex = VertexBuffer.create(VertexBuffer.Usage.TERRAIN, 240, true, false, false, true, false, 2, 0, false, false);
         }

         vertexBufferUsed.add(p.vertex);
      }

      p.vertex.lock();
      p.blendmode = Primitive.BlendMode.OPAQUE;
      p.statesort = 2;
      this.primitiveCurrentNonIndexed = p;
      this.primitivesPendingNonIndexed.add(p);
      return p;
   }

   /**
    * Returns the primitive if numAdd more triangles fit within 120. Otherwise it unlocks and
    * queues the primitive, mirrors it into the normal-map queue, drops it from its pending list
    * and returns a fresh primitive with the same textures. A null primitive passes through. With
    * num 118 and numAdd 2 the primitive still fits; at 119 it is flushed.
    */
   private final Primitive verifyPrimitiveIndexed(Queue queue, Primitive primitive, int numAdd, boolean alpha) {
      if (primitive == null) {
         return null;
      } else if (primitive.num + numAdd <= 120) {
         return primitive;
      } else {
         primitive.vertex.unlock();
         if (this.useNormalMaps()) {
            Primitive pn = this.queueNormalMap.reservePrimitive();
            pn.copyFrom(primitive);
            // The normal map is still in slot 3 here because queuePendingPrimitives never sees
            // this primitive; finalizeTexture clears the slot for the colour pass.
            pn.texture[0] = pn.texture[3];
            pn.texture[3] = null;
            this.queueNormalMap.queue(pn, this.modelMatrix);
         }

         queue.queue(primitive, this.modelMatrix);
         if (!alpha) {
            this.primitivesPending.remove(primitive);
            this.primitiveCurrent = null;
         } else {
            this.primitivesPendingAlpha.remove(primitive);
            this.primitiveCurrentAlpha = null;
         }

         // The removal above ensures getPrimitiveIndexed cannot find the full primitive again.
         return this.getPrimitiveIndexed(primitive.texture[0], primitive.texture[3], alpha);
      }
   }

   /**
    * Stable handle for other renderers; patchTerrainPrimitiveTextures swaps it for the real image.
    */
   public final Texture getTexture() {
      return this.placeholderTexture;
   }

   /**
    * Null when normal maps are off for this patch.
    */
   public final Texture getNormalMap() {
      return this.useNormalMaps() ? this.placeholderTexture : null;
   }

   /**
    * Requires normal maps to be enabled globally and a LOD detail value below 5.
    */
   public boolean useNormalMaps() {
      return GLHelper.useNormalMaps() && this.terrainLod.getDetail() < 5;
   }

   /**
    * Grows the dirty rectangle, in tile coordinates, to include the given one: (10, 10, 12, 12)
    * followed by (5, 11, 8, 20) gives (5, 10, 12, 20). It only records the area; renderTexture
    * queues the patch the next time it is visible.
    */
   public void setDirty(int x0, int y0, int x1, int y1) {
      if (!this.dirty) {
         this.xDirty0 = x0;
         this.yDirty0 = y0;
         this.xDirty1 = x1;
         this.yDirty1 = y1;
         this.dirty = true;
      } else {
         if (this.xDirty0 > x0) {
            this.xDirty0 = x0;
         }

         if (this.yDirty0 > y0) {
            this.yDirty0 = y0;
         }

         if (this.xDirty1 < x1) {
            this.xDirty1 = x1;
         }

         if (this.yDirty1 < y1) {
            this.yDirty1 = y1;
         }
      }

   }

   public void refresh() {
      this.forceFull = true;
   }

   /**
    * Replaces this patch's placeholder in the given queue: slot 0 gets the current offscreen
    * texture and slot 3 the current normal map. The offscreen object changes on every render, so
    * this must run after the latest finalizeTexture and before that queue is drawn.
    */
   public final void patchTerrainPrimitiveTextures(Queue queue) {
      Primitive[] q = queue.getQueue();

      for(int ip = 0; ip < queue.getQueueCount(); ++ip) {
         Primitive p = q[ip];
         if (p.texture[0] == this.placeholderTexture) {
            p.texture[0] = this.offscreen.getTexture();
         }

         if (p.texture[3] == this.placeholderTexture) {
            p.texture[3] = this.normalMap.getTexture();
         }
      }

   }

   /**
    * Job callback. A token other than the one doRender stored is treated as fatal; setting jobDone
    * lets finalizeTexture publish the result.
    */
   @Override
   public void onJobComplete(int token) {
      if (token != this.jobToken) {
         throw GameCrashedException.forFailure("Unknown job in terrain texture callback");
      } else {
         this.jobDone = true;
      }
   }

   /**
    * Pops a free four-float buffer, or allocates one with LWJGL, and records it as used until
    * swapBuffers. Callers hold vertexBufferLists, which guards both lists.
    */
   private static FloatBuffer getPendingBuffer() {
      FloatBuffer fb;
      if (uniformsPending.size() > 0) {
         fb = uniformsPending.remove(uniformsPending.size() - 1);
      } else {
         fb = BufferUtils.createFloatBuffer(4);
      }

      uniformsUsed.add(fb);
      return fb;
   }

   static {
      // Loads both shader programs once for the class. Samplers tex0..tex3 go to units 0..3 for
      // the blend program, and tex0 goes to unit 0 for the tile program.
      TerrainTexture.blendProgram = Program.load("program.tileblend");
      TerrainTexture.tileProgram = Program.load("program.tile");
      if (TerrainTexture.blendProgram != null) {
         TerrainTexture.blendBindings = new ProgramBindings();
         TerrainTexture.blendBindings.bindUniformSampler(TerrainTexture.blendProgram.getUniformByName("tex0").getLocation(), 0);
         TerrainTexture.blendBindings.bindUniformSampler(TerrainTexture.blendProgram.getUniformByName("tex1").getLocation(), 1);
         TerrainTexture.blendBindings.bindUniformSampler(TerrainTexture.blendProgram.getUniformByName("tex2").getLocation(), 2);
         TerrainTexture.blendBindings.bindUniformSampler(TerrainTexture.blendProgram.getUniformByName("tex3").getLocation(), 3);
      }

      if (TerrainTexture.tileProgram != null) {
         TerrainTexture.tileBindings = new ProgramBindings();
         TerrainTexture.tileBindings.bindUniformSampler(TerrainTexture.tileProgram.getUniformByName("tex0").getLocation(), 0);
      }

      maxPrimitives = 0;
   }
}
