/*
 * Collects reusable Primitive records for one frame, orders them by a 32-bit state key, and issues
 * their OpenGL draw calls, skipping GL calls for state that has not changed. Callers reserve
 * primitives from a pooled store, fill them in, and hand them to queue(), which bakes the current
 * view into each one (and, in deferred mode, the projection too). sort() builds the draw order in
 * sortedindex. render() uses fixed-function lighting, fog and matrices, while renderModern() draws
 * shader primitives only; both walk that order and compare each primitive with static caches
 * shared by every Queue. clear() then frees buffers owned by queued primitives and rewinds the
 * store for the next frame.
 */
package com.torrodex.client.renderer.backend;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.debug.TimeDebug;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.light.LightManager;
import com.torrodex.client.renderer.light.MasterLightManager;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.StateUniformManager;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.BufferUtil;
import com.torrodex.client.util.GLHelper;

import java.nio.IntBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.NVFogDistance;

/**
 * Per frame the calls go: reservePrimitive and queue for each item, then sort, then render or
 * renderModern, then clear. sort must come before drawing because render reads sortedindex, and
 * neither queue() nor merge() leaves that array in a usable draw order.
 */
public class Queue {
    /**
     * Named slot numbers; queueOrderName holds display labels at the same indexes.
     */
    public static final int QUEUE_FIRST = 0;
    public static final int QUEUE_STARTUPSCREEN = 0;
    public static final int QUEUE_PLAYER = 5;
    public static final int QUEUE_TERRAIN = 10;
    public static final int QUEUE_CAVE = 15;
    public static final int QUEUE_SKY = 20;
    public static final int QUEUE_CAVE_OBJECTS = 25;
    public static final int QUEUE_STRUCTURES = 30;
    public static final int QUEUE_OBJECTS = 31;
    public static final int QUEUE_VEGETATION = 32;
    public static final int QUEUE_DECORATION = 33;
    public static final int QUEUE_GRASS = 35;
    public static final int QUEUE_DEBUG = 36;
    public static final int QUEUE_SOLIDPARTICLES = 37;
    public static final int QUEUE_WATER = 40;
    public static final int QUEUE_CAVE_TRANSPARENT = 44;
    public static final int QUEUE_TRANSPARENT = 45;
    public static final int QUEUE_OCCLUSION = 50;
    public static final int QUEUE_WEATHER = 55;
    public static final int QUEUE_EFFECT = 60;
    public static final int QUEUE_PARTICLES = 65;
    public static final int QUEUE_PICK = 70;
    public static final int QUEUE_POSTPROCESS = 75;
    public static final int QUEUE_HUD = 80;
    /**
     * QUEUE_LAST is 100, one past the last index of the 100-entry queueOrderName array, so it
     * cannot be used to look up a name there.
     */
    public static final int QUEUE_LAST = 100;
    /**
     * Sized 100 in the static block. Slots without a label, such as 0, 36, 37 and 50, stay null,
     * so any code printing a name must handle null.
     */
    public static final String[] queueOrderName;
    /**
     * Owned by the queue and updated in place by setProjectionMatrix. render loads it once per
     * pass, and queue() multiplies it into each primitive's mvp when deferred shading is on.
     */
    protected Matrix projection;
    /**
     * Camera matrix; null means identity. queue() bakes it into each primitive's modelview at
     * queue time, so changing it afterwards does not move primitives already queued.
     */
    protected Matrix view;
    /**
     * Fog parameters read only by render(). A density of zero or below disables fog for the whole
     * pass; fogMode 0 selects linear fog and any other value selects exponential fog.
     */
    protected float fogNear;
    protected float fogFar;
    protected int fogMode;
    protected float fogDensity;
    protected Color fogColor;
    /**
     * When false, culling stays off for the whole pass and per-primitive twosided flags have no
     * effect, because render only toggles GL_CULL_FACE while this is true.
     */
    protected boolean cullBackface;
    /**
     * Stored and returned only; the queue's own code does not cull against it.
     */
    protected Frustum frustum;
    protected MasterLightManager primaryLightManager;
    /**
     * Stored and returned only; render sets up secondary lights from the primary manager instead.
     */
    private LightManager secondaryLightManager;
    /**
     * Pending primitives in insertion order; the array may be longer than queueCount. sort, render
     * and renderModern set this field to null while they work, so a queue() call in that window
     * rejects its argument. Being volatile, the null is visible to other threads.
     */
    private volatile Primitive[] queue;
    /**
     * Draw order: entry k is the position in queue of the k-th primitive to draw. Only sort()
     * writes meaningful values here; the array is grown in step with queue.
     */
    private int[] sortedindex;
    /**
     * Used as an index into Backend.primitiveCountQueue and triangleCountQueue for this queue's
     * statistics, so it must be a valid index for those arrays.
     */
    public int order;
    private int queueCount;
    /**
     * True once sort() has produced sortedindex for the current contents. clear() and merge()
     * reset it but queue() does not, so primitives queued after a sort are missing from the order
     * until the flag is reset.
     */
    private boolean sorted;
    /**
     * Fixed at construction. When false, sort() only writes identity order, and the bucket arrays
     * are never allocated.
     */
    private boolean shouldSort;
    /**
     * 256 radix buckets, one per byte value, each a growable list of queue positions.
     * sortbucketcount holds each bucket's fill level and is zeroed after every pass.
     */
    private int[][] sortbucket;
    private int[] sortbucketcount;
    public TimeDebug timeDebug;
    /**
     * Last GL state this class applied, shared by every Queue instance and kept across frames.
     * Draw code compares each primitive against these and issues GL calls only on a difference, so
     * a GL change made elsewhere without updating them is not corrected until a primitive with a
     * different value arrives.
     */
    private static Primitive.BlendMode stateBlend;
    /**
     * Texture id last bound on units 1 to 7. Index 0 is not used because unit 0 is bound for every
     * primitive. A primitive's texture array must therefore hold at most 8 entries.
     */
    private static int[] stateTex;
    /**
     * Texture environment last set per unit; consulted only for primitives without a shader
     * program.
     */
    private static Primitive.TexEnv[] stateTexenv;
    private static Primitive.TestFunc stateAlphaTest;
    private static float stateAlphaVal;
    private static Primitive.TestFunc stateDepthTest;
    private static boolean stateDepthWrite;
    /**
     * Shader program currently bound. It stays bound after a render returns, so the next queue
     * drawing the same program skips the bind.
     */
    private static Program stateProgram;
    private static float stateDepthOffset;
    /**
     * Pool of reusable primitives handed out by reservePrimitive; storeCounter is the next free
     * slot. clear() rewinds it to 0 and the same objects are handed out and reset again, so a
     * reserved primitive must not be kept past clear().
     */
    private Primitive[] store;
    /**
     * Single shared primitive returned once the store has reached its size cap. It is marked
     * queued, so queue() rejects it and it is never drawn.
     */
    private final Primitive fallback;
    private int storeCounter;
    /**
     * When true, queue() also computes each primitive's mvp from the projection current at queue
     * time. Toggling it affects only primitives queued afterwards.
     */
    private boolean deferredShading;
    /**
     * Global wireframe switch read by initializeState and restoreState. If it flips between those
     * two calls, polygon mode stays in line mode.
     */
    public static boolean doLines;
    
    static {
        (queueOrderName = new String[100])[5] = "Player";
        Queue.queueOrderName[10] = "Terrain";
        Queue.queueOrderName[15] = "Cave";
        Queue.queueOrderName[20] = "Sky";
        Queue.queueOrderName[25] = "Cave objects";
        Queue.queueOrderName[30] = "Structures";
        Queue.queueOrderName[31] = "Objects";
        Queue.queueOrderName[32] = "Vegetation";
        Queue.queueOrderName[33] = "Decoration";
        Queue.queueOrderName[35] = "Grass";
        Queue.queueOrderName[40] = "Water";
        Queue.queueOrderName[44] = "Cave (transparent)";
        Queue.queueOrderName[45] = "Transparent";
        Queue.queueOrderName[55] = "Weather";
        Queue.queueOrderName[60] = "Effect";
        Queue.queueOrderName[65] = "Particles";
        Queue.queueOrderName[70] = "Pick";
        Queue.queueOrderName[75] = "Postprocess";
        Queue.queueOrderName[80] = "HUD";
        // The caches start as: blending off, alpha test passing everything, depth test LESSEQUAL
        // with writes on, no program and no polygon offset. The first primitive that differs from
        // these triggers the matching GL calls.
        Queue.stateBlend = Primitive.BlendMode.OPAQUE;
        Queue.stateTex = new int[8];
        Queue.stateTexenv = new Primitive.TexEnv[8];
        Queue.stateAlphaTest = Primitive.TestFunc.ALWAYS;
        Queue.stateAlphaVal = 0.0f;
        Queue.stateDepthTest = Primitive.TestFunc.LESSEQUAL;
        Queue.stateDepthWrite = true;
        Queue.stateProgram = null;
        Queue.stateDepthOffset = 0.0f;
        Queue.doLines = false;
    }
    
    /**
     * numPrimitives only sets the initial capacity, raised to at least 128; both queue and store
     * grow later. With doSort, the 256 buckets start at 64 slots each. The final setFog call
     * leaves density at 0, so a new queue renders without fog until setFog or setDefaultFog is
     * called.
     */
    public Queue(final int numPrimitives, final boolean doSort) {
        this.fogColor = new Color();
        final int allocPrimitives = Math.max(numPrimitives, 128);
        this.projection = new Matrix();
        this.view = null;
        this.queue = new Primitive[allocPrimitives];
        this.sortedindex = new int[allocPrimitives];
        this.queueCount = 0;
        this.sorted = false;
        this.cullBackface = true;
        this.shouldSort = doSort;
        this.fallback = new Primitive();
        this.store = new Primitive[allocPrimitives];
        // Every store slot is filled eagerly, so reservePrimitive can hand out entries without a
        // null check.
        for (int i = 0; i < this.store.length; ++i) {
            this.store[i] = new Primitive();
        }
        this.storeCounter = 0;
        if (doSort) {
            this.sortbucketcount = new int[256];
            this.sortbucket = new int[256][];
            for (int ibucket = 0; ibucket < 256; ++ibucket) {
                this.sortbucket[ibucket] = new int[64];
            }
        }
        this.setFog(1.0f, 1.0f, 0, 0.0f, Color.BLACK);
    }
    
    /**
     * Returns the next pooled primitive after resetting its per-draw fields. When the pool is used
     * up it doubles, capped at 8192: starting from 128 it grows to 256, 512 and so on up to 8192,
     * and every later request gets the fallback. With an initial size above the cap, such as
     * 10000, doubling gives 20000, the cap cuts that to 8192, which is not larger, so the fallback
     * comes back as soon as the first 10000 are used.
     */
    public Primitive reservePrimitive() {
        if (this.storeCounter >= this.store.length) {
            int newLength = this.store.length * 2;
            if (newLength > 8192) {
                newLength = 8192;
            }
            if (newLength <= this.store.length) {
                // Store cannot grow any further; hand out the shared fallback primitive
                if (this.fallback.destroyBuffers) {
                    if (this.fallback.vertex != null) {
                        this.fallback.vertex.delete();
                        this.fallback.vertex = null;
                    }
                    if (this.fallback.index != null) {
                        this.fallback.index.delete();
                        this.fallback.index = null;
                    }
                }
                // The fallback is reused on every overflow request, so buffers it owned for a
                // previous caller are deleted first. The flag is cleared so they are never deleted
                // twice.
                this.fallback.destroyBuffers = false;
                this.prepareReservedPrimitive(this.fallback);
                // Marking it queued makes queue() reject it. If the caller sets destroyBuffers
                // after filling it, that rejection deletes the buffers it attached.
                this.fallback.queued = true;
                return this.fallback;
            }
            final Primitive[] newStore = new Primitive[newLength];
            // Existing primitives keep their slots and identity, so references already handed out
            // this frame stay valid; only the new tail is allocated.
            System.arraycopy(this.store, 0, newStore, 0, this.store.length);
            for (int i = this.store.length; i < newLength; ++i) {
                newStore[i] = new Primitive();
            }
            this.store = newStore;
        }
        // storeCounter is post-incremented, so the returned slot belongs to the caller until
        // clear() rewinds the counter.
        final Primitive p = this.store[this.storeCounter++];
        this.prepareReservedPrimitive(p);
        return p;
    }
    
    /**
     * Resets the fields a previous user may have set. It leaves alone texture slot 0, the vertex
     * buffer, type, num, blend, alpha, depth and texenv settings, material colours and the model
     * matrices, so callers must set those every time. Colour returns to opaque white, queued to
     * false, and statesort to 0 so that queue() recomputes the state key.
     */
    private void prepareReservedPrimitive(final Primitive p) {
        for (int i = 1; i < p.texture.length; ++i) {
            p.texture[i] = null;
        }
        p.program = null;
        p.bindings = null;
        p.lightManager = null;
        // The texture matrix is reset in place rather than dropped. A primitive that once had one
        // keeps a non-null identity matrix, which render then loads into the texture stack.
        if (p.texturematrix != null) {
            p.texturematrix.identity();
        }
        p.numSecondaryLights = 0;
        p.multipass = null;
        p.offset = 0;
        p.statesort = 0;
        p.destroyBuffers = false;
        p.a = 1.0f;
        p.b = 1.0f;
        p.g = 1.0f;
        p.r = 1.0f;
        p.emissive = null;
        p.specular = null;
        p.shininess = 0.0f;
        p.twosided = false;
        p.nolight = false;
        p.nofog = false;
        p.custom = null;
        p.clipRect = null;
        p.query = null;
        p.queued = false;
        p.index = null;
        p.rarity = 0;
        p.materialInstance = null;
    }
    
    public final Matrix setProjectionMatrix(final Matrix mat) {
        return this.projection.set(mat);
    }
    
    public final Matrix getProjectionMatrix() {
        return this.projection;
    }
    
    /**
     * Stores mat in a Matrix the queue creates on the first non-null call and updates with set
     * afterwards. Passing null drops it, so render loads identity and queue() uses the model
     * matrix alone.
     */
    public final Matrix setViewMatrix(final Matrix mat) {
        if (mat == null) {
            this.view = null;
        }
        else if (this.view == null) {
            this.view = new Matrix(mat);
        }
        else {
            this.view.set(mat);
        }
        return this.view;
    }
    
    public final Matrix getViewMatrix() {
        return this.view;
    }
    
    public final void setBackfaceCulling(final boolean enabled) {
        this.cullBackface = enabled;
    }
    
    public final boolean getBackfaceCulling() {
        return this.cullBackface;
    }
    
    /**
     * Stored by reference, so later changes the caller makes to that frustum are seen through
     * getFrustum.
     */
    public final Frustum setFrustum(final Frustum frustum) {
        return this.frustum = frustum;
    }
    
    public final Frustum getFrustum() {
        return this.frustum;
    }
    
    /**
     * A non-null manager turns on fixed-function lighting in render; null draws the whole pass
     * unlit.
     */
    public final LightManager setPrimaryLightManager(final MasterLightManager lightManager) {
        return this.primaryLightManager = lightManager;
    }
    
    public final MasterLightManager getPrimaryLightManager() {
        return this.primaryLightManager;
    }
    
    public final LightManager setSecondaryLightManager(final LightManager lightManager) {
        return this.secondaryLightManager = lightManager;
    }
    
    public final LightManager getSecondaryLightManager() {
        return this.secondaryLightManager;
    }
    
    /**
     * Only stores values; they take effect at the next render. color goes through fogColor.set, so
     * the queue keeps its own Color instance.
     */
    public void setFog(final float near, final float far, final int mode, final float density, final Color color) {
        this.fogNear = near;
        this.fogFar = far;
        this.fogMode = mode;
        this.fogDensity = density;
        this.fogColor.set(color);
    }
    
    /**
     * Maps fogginess to exponential fog density (0.9 × fogginess)^7 + 0.0002, with near 0 and far
     * 8000. fogginess 0 gives 0.0002, 0.5 gives about 0.0039, and 1 gives about 0.4785. Density
     * stays almost flat at low values and climbs sharply near the top. Mode 1 makes render choose
     * GL_EXP.
     */
    public void setDefaultFog(final float fogginess, final Color color) {
        float ff = fogginess * 0.9f;
        // Six multiplications raise ff to the seventh power.
        ff = ff * ff * ff * ff * ff * ff * ff;
        // The 0.0002 term keeps density above zero for fogginess 0, so render takes its
        // fog-enabled branch for this setting.
        final float density = ff + 2.0E-4f;
        float fogScale = 1.0f - fogginess;
        if (Options.prettyWeather.value()) {
            fogScale = fogScale * fogScale * fogScale;
        }
        else {
            fogScale *= fogScale;
        }
        fogScale = 1.0f - fogScale;
        this.setFog(0.0f, 8000.0f, 1, density, color);
    }
    
    /**
     * Density 0 makes render disable GL fog and reset its parameters; render ignores near, far and
     * mode in that case.
     */
    public void setNoFog() {
        this.setFog(0.0f, 8000.0f, 1, 0.0f, Color.BLACK);
    }
    
    /**
     * Ends the frame. It releases the GPU buffers of every queued primitive that owns them, and of
     * the fallback, then rewinds queueCount and storeCounter so the arrays and pooled primitives
     * are reused; array capacity is kept. The queued flag is left as it is: render and
     * renderModern reset it on each primitive they visit, and reservePrimitive resets it on pooled
     * ones.
     */
    public final void clear() {
        for (int iidx = 0; iidx < this.queueCount; ++iidx) {
            final Primitive p = this.queue[iidx];
            if (p.destroyBuffers) {
                if (p.vertex != null) {
                    p.vertex.delete();
                    p.vertex = null;
                }
                if (p.index != null) {
                    p.index.delete();
                    p.index = null;
                }
                // Clearing the flag stops a primitive held by several queues, for instance after
                // merge(), from having its buffers deleted twice.
                p.destroyBuffers = false;
            }
        }
        if (this.fallback.destroyBuffers) {
            if (this.fallback.vertex != null) {
                this.fallback.vertex.delete();
                this.fallback.vertex = null;
            }
            if (this.fallback.index != null) {
                this.fallback.index.delete();
                this.fallback.index = null;
            }
            this.fallback.destroyBuffers = false;
        }
        this.queueCount = 0;
        this.sorted = false;
        this.storeCounter = 0;
    }
    
    /**
     * Adds the primitive to this pass if it is valid, the queue is not mid-sort or mid-render, and
     * the primitive is not already queued. modelview becomes view × model, view alone when model
     * is null, or model alone when view is null.
     */
    public final void queue(final Primitive primitive, final Matrix model) {
        if (primitive.isValid() && this.queue != null && !primitive.queued) {
            // Set first, so a second queue() of the same primitive, in this or any other Queue, is
            // rejected until a render pass clears the flag.
            primitive.queued = true;
            // model is kept by reference; with null, the shared identity matrix is used.
            primitive.model = ((model != null) ? model : Matrix.identityMatrix);
            // The modelview Matrix is allocated once per primitive and reused on later frames,
            // which is why prepareReservedPrimitive does not reset it.
            if (primitive.modelview == null) {
                primitive.modelview = new Matrix();
            }
            if (model == null) {
                primitive.modelview.set(this.view);
            }
            else if (this.view == null) {
                primitive.modelview.set(model);
            }
            else {
                Matrix.mult(this.view, model, primitive.modelview);
            }
            // A statesort of 0 is treated as not yet computed, so calcState runs. A primitive
            // whose computed key really is 0 is simply recomputed on each queue().
            if (primitive.statesort == 0) {
                primitive.calcState();
            }
            // Uses the projection as it is at queue time; setting the projection after queuing
            // does not change mvp.
            if (this.isDeferred()) {
                if (primitive.mvp == null) {
                    primitive.mvp = new Matrix();
                }
                Matrix.mult(this.projection, primitive.modelview, primitive.mvp);
            }
            // Growth doubles both arrays together, for example from 128 to 256, so sortedindex
            // always has one slot per queued primitive. Only the first queueCount entries are
            // copied.
            if (this.queueCount == this.queue.length) {
                final Primitive[] oldq = this.queue;
                final int[] olds = this.sortedindex;
                this.queue = new Primitive[this.queueCount * 2];
                this.sortedindex = new int[this.queueCount * 2];
                System.arraycopy(oldq, 0, this.queue, 0, this.queueCount);
                System.arraycopy(olds, 0, this.sortedindex, 0, this.queueCount);
            }
            this.queue[this.queueCount++] = primitive;
        }
        else if (primitive.destroyBuffers) {
            // Primitive was rejected; release its buffers now since nothing will render it
            if (primitive.vertex != null) {
                // Any of the three rejection reasons leads here: an invalid primitive, the queue
                // array detached by sort or render, or a primitive already marked queued.
                primitive.vertex.delete();
                primitive.vertex = null;
            }
            if (primitive.index != null) {
                primitive.index.delete();
                primitive.index = null;
            }
            primitive.destroyBuffers = false;
        }
    }
    
    /**
     * Computes sortedindex. Without sorting, each call writes identity order 0 to queueCount-1.
     * With sorting, it runs a least-significant-byte radix sort of statesort in four 8-bit passes.
     * Each pass is stable, so equal keys keep insertion order, and the result is ascending by the
     * key read as an unsigned 32-bit value. Run it after the last queue() of the frame.
     */
    public final void sort() {
        // Skips the work when already sorted; merge() and clear() reset the flag.
        if (this.sorted) {
            return;
        }
        if (!this.shouldSort) {
            for (int iidx = 0; iidx < this.queueCount; ++iidx) {
                this.sortedindex[iidx] = iidx;
            }
            return;
        }
        boolean debugCheckSort = false;
        final Primitive[] localQueue = this.queue;
        // Detaching the array makes queue() calls during the sort take the rejection path instead
        // of growing the array under it.
        this.queue = null;
        // Counts start at zero; each pass below also zeroes them after copying out.
        for (int i = 0; i < this.sortbucket.length; ++i) {
            this.sortbucketcount[i] = 0;
        }
        // Radix sort on the state key, one byte per pass
        for (int iloop = 0; iloop < 4; ++iloop) {
            // bits is 0, 8, 16 and 24, selecting one byte per pass, least significant first.
            // Example with keys A=0x0201 and B=0x0102 queued in that order: pass 0 puts A in
            // bucket 1 and B in bucket 2, giving A,B; pass 1 buckets them by 2 and 1, giving B,A;
            // passes 2 and 3 see byte 0 for both and keep B,A.
            final int bits = 8 * iloop;
            for (int ip = 0; ip < this.queueCount; ++ip) {
                // The first pass reads queue positions directly. Later passes read the order
                // produced by the previous pass from sortedindex, which is what chains the passes
                // together.
                final int pidx = (iloop == 0) ? ip : this.sortedindex[ip];
                final Primitive p = localQueue[pidx];
                // Arithmetic shift plus the mask still yields 0 to 255, so negative keys sort by
                // their raw bit pattern, after all non-negative ones.
                final int bucket = (p.statesort >> bits) & 255;
                // A full bucket doubles, for example from 64 to 128, and keeps the larger size for
                // later frames.
                if (this.sortbucketcount[bucket] >= this.sortbucket[bucket].length) {
                    final int[] oldbucket = this.sortbucket[bucket];
                    this.sortbucket[bucket] = new int[oldbucket.length * 2];
                    System.arraycopy(oldbucket, 0, this.sortbucket[bucket], 0, oldbucket.length);
                }
                final int[] targetBucket = this.sortbucket[bucket];
                final int slot = this.sortbucketcount[bucket]++;
                targetBucket[slot] = pidx;
            }
            int isort = 0;
            // Concatenating buckets 0 to 255 in order writes this pass's result back into
            // sortedindex; isort is the running output position.
            for (int ibucket = 0; ibucket < 256; ++ibucket) {
                if (this.sortbucketcount[ibucket] > 0) {
                    System.arraycopy(this.sortbucket[ibucket], 0, this.sortedindex, isort, this.sortbucketcount[ibucket]);
                }
                isort += this.sortbucketcount[ibucket];
                this.sortbucketcount[ibucket] = 0;
            }
        }
        this.sorted = true;
        this.queue = localQueue;
    }
    
    /**
     * Appends q's primitives after this queue's own, growing both arrays to exactly the combined
     * length when needed. q is left unchanged, so its primitives are now referenced from both
     * queues. The copied sortedindex entries still refer to positions in q, so sort() must run
     * before drawing; resetting sorted ensures it does not skip.
     */
    public final void merge(final Queue q) {
        // An empty q leaves the sorted flag untouched.
        if (q.queueCount <= 0) {
            return;
        }
        if (this.queue.length < this.queueCount + q.queueCount) {
            final Primitive[] oldq = this.queue;
            final int[] olds = this.sortedindex;
            final int oldlen = this.queue.length;
            // Example: length 128 with 100 queued, merging 50, gives a new length of 178, enough
            // for the 150 entries.
            this.queue = new Primitive[oldlen + q.queueCount];
            this.sortedindex = new int[oldlen + q.queueCount];
            System.arraycopy(oldq, 0, this.queue, 0, this.queueCount);
            System.arraycopy(olds, 0, this.sortedindex, 0, this.queueCount);
        }
        System.arraycopy(q.queue, 0, this.queue, this.queueCount, q.queueCount);
        System.arraycopy(q.sortedindex, 0, this.sortedindex, this.queueCount, q.queueCount);
        this.queueCount += q.queueCount;
        this.sorted = false;
    }
    
    /**
     * Fixed-function draw of the whole pass in sortedindex order. Projection, view, lighting and
     * fog are set up once. Then, for each primitive, it loads the primitive's baked modelview,
     * applies only the GL state that differs from the caches, and draws. Texture environments
     * apply only to primitives without a program. Every visited primitive is unqueued, even one
     * that draws nothing.
     */
    public final void render() {
        final Primitive[] localQueue = this.queue;
        // While this is null, queue() rejects new primitives; the array is put back as the last
        // step.
        this.queue = null;
        this.initializeState();
        // The projection and texture stacks are loaded once here. The modelview stack gets the
        // view, but each primitive replaces it with its own modelview, which queue() has already
        // multiplied by the view.
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadMatrix(this.projection.getBuffer());
        GL11.glMatrixMode(GL11.GL_TEXTURE);
        GL11.glLoadIdentity();
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        if (this.view != null) {
            GL11.glLoadMatrix(this.view.getBuffer());
        }
        else {
            GL11.glLoadIdentity();
        }
        // Lighting is on for the pass only when a primary light manager is set; per-primitive
        // nolight flags switch it off and back on below.
        boolean useLighting = this.primaryLightManager != null;
        boolean noLighting = false;
        LightManager lightManager = null;
        int lightsFirstPass = 0;
        if (useLighting) {
            GL11.glEnable(GL11.GL_LIGHTING);
            this.primaryLightManager.setupDominantLight();
            LightManager.disableAllSecondaryLights(true);
            if (Options.useGLSL.disabled()) {
                GL11.glEnable(GL11.GL_COLOR_MATERIAL);
                GL11.glEnable(GL11.GL_NORMALIZE);
            }
        }
        else {
            GL11.glDisable(GL11.GL_LIGHTING);
            LightManager.disableAllLights();
        }
        boolean reinitPrimaryLight = false;
        boolean reinitSecondaryLight = false;
        boolean useFog;
        // Fog is configured once for the pass. fogMode 0 gives linear fog between fogNear and
        // fogFar; any other mode gives exponential fog using fogDensity. Where the NV fog distance
        // extension exists, distance is measured radially from the eye instead of along the view
        // axis.
        if (this.fogDensity > 0.0f) {
            GL11.glFogf(GL11.GL_FOG_START, this.fogNear);
            GL11.glFogf(GL11.GL_FOG_END, this.fogFar);
            GL11.glFogf(GL11.GL_FOG_DENSITY, this.fogDensity);
            GL11.glFogi(GL11.GL_FOG_MODE, (this.fogMode == 0) ? GL11.GL_LINEAR : GL11.GL_EXP);
            GL11.glFog(GL11.GL_FOG_COLOR, BufferUtil.wrap(this.fogColor.r, this.fogColor.g, this.fogColor.b, this.fogColor.a));
            if (WurmClientBase.isExtensionAvailable("GL_NV_fog_distance")) {
                GL11.glFogi(NVFogDistance.GL_FOG_DISTANCE_MODE_NV, NVFogDistance.GL_EYE_RADIAL_NV);
            }
            GL11.glEnable(GL11.GL_FOG);
            useFog = true;
        }
        else {
            // With fog off, the parameters are still reset to neutral values and fog is disabled,
            // so settings from an earlier pass do not carry over.
            GL11.glFogf(GL11.GL_FOG_START, 1.0f);
            GL11.glFogf(GL11.GL_FOG_END, 1.0f);
            GL11.glFogf(GL11.GL_FOG_DENSITY, 0.0f);
            GL11.glFogi(GL11.GL_FOG_MODE, GL11.GL_EXP);
            GL11.glFog(GL11.GL_FOG_COLOR, Color.BLACK_BUFFER);
            GL11.glDisable(GL11.GL_FOG);
            useFog = false;
        }
        // These per-pass locals track state that is not cached statically: scissor, fog suppressed
        // by nofog, current culling, the texture matrix, and the emission and specular colours.
        boolean noClip = true;
        boolean noFog = false;
        boolean twosided = !this.cullBackface;
        Matrix texturematrix = null;
        Color emissive = null;
        Color specular = null;
        // Black emission and specular match the null starting values of emissive and specular, so
        // the first primitive with null colours sends nothing.
        GL11.glMaterial(GL11.GL_FRONT_AND_BACK, GL11.GL_EMISSION, Color.BLACK_BUFFER);
        GL11.glMaterial(GL11.GL_FRONT_AND_BACK, GL11.GL_SPECULAR, Color.BLACK_BUFFER);
        for (int iidx = 0; iidx < this.queueCount; ++iidx) {
            // sortedindex maps draw position to queue position, which is why sort() must have run
            // first.
            final Primitive p = localQueue[this.sortedindex[iidx]];
            // Counters tick for every queued entry, including ones with num 0 or a failed vertex
            // bind.
            ++Backend.primitiveCount;
            ++Backend.primitiveCountQueue[this.order];
            // Clearing queued here allows the primitive to be queued again next frame.
            p.queued = false;
            if (p.num > 0) {
                int startLight = 0;
                int lightsPreviousPass = 0;
                int passCount = 0;
                if (useLighting) {
                    // An unlit primitive turns lighting and all lights off. The next lit one turns
                    // them back on and clears lightManager, which forces the secondary lights to
                    // be set up again.
                    if (p.nolight && !noLighting) {
                        GL11.glDisable(GL11.GL_LIGHTING);
                        LightManager.disableAllLights();
                        noLighting = true;
                    }
                    else if (!p.nolight && noLighting) {
                        GL11.glEnable(GL11.GL_LIGHTING);
                        this.primaryLightManager.setupDominantLight();
                        LightManager.disableAllSecondaryLights(true);
                        lightManager = null;
                        noLighting = false;
                    }
                    if (!noLighting && reinitPrimaryLight) {
                        reinitPrimaryLight = false;
                        this.primaryLightManager.setupDominantLight();
                    }
                    // lightManager starts null, so the first lit primitive always differs from the
                    // primary manager and triggers secondary-light setup. After that the two
                    // match, and nothing is repeated until a return from an unlit primitive clears
                    // lightManager.
                    reinitSecondaryLight |= (this.primaryLightManager != lightManager);
                    if (!noLighting && reinitSecondaryLight) {
                        reinitSecondaryLight = false;
                        lightManager = this.primaryLightManager;
                        if (lightManager != null) {
                            // lightsFirstPass records how many secondary lights were set up; it is
                            // later passed to the shader bindings plus one.
                            lightsFirstPass = LightManager.getMaxSecondaryLights(lightManager, 0, null);
                            lightManager.setupSecondaryLights(startLight, lightsFirstPass);
                        }
                        else {
                            lightsFirstPass = 0;
                            LightManager.disableAllSecondaryLights(false);
                        }
                    }
                }
                // Fog toggles only when the pass has fog at all: a nofog primitive disables it,
                // and the next fogged one enables it again.
                if (noFog && useFog && !p.nofog) {
                    noFog = false;
                    GL11.glEnable(GL11.GL_FOG);
                }
                else if (!noFog && useFog && p.nofog) {
                    noFog = true;
                    GL11.glDisable(GL11.GL_FOG);
                }
                // Push and pop keep the view matrix on the stack intact; each path through this
                // block pops exactly once.
                GL11.glPushMatrix();
                GL11.glLoadMatrix(p.modelview.getBuffer());
                // A vertex buffer that will not bind skips the primitive without touching any
                // other state.
                if (!p.vertex.bind(false)) {
                    GL11.glPopMatrix();
                }
                else {
                    final Texture primaryTexture = p.texture[0];
                    // Unit 0 has no cache entry and is bound for every primitive; the active unit
                    // is 0 at this point.
                    final int primaryTextureId = (primaryTexture != null) ? primaryTexture.getId() : Backend.defaultTextureId;
                    GL11.glBindTexture(GL11.GL_TEXTURE_2D, primaryTextureId);
                    if (primaryTexture != null) {
                        if (primaryTexture.needReinit()) {
                            primaryTexture.reinit();
                        }
                        if (primaryTexture.needMipmap()) {
                            primaryTexture.generateMipmap();
                        }
                    }
                    // Texture environments are fixed-function only, so they are skipped for shader
                    // primitives. The cache is not updated in that case, so the next
                    // fixed-function primitive still compares against what GL holds. DOT3 takes
                    // the per-pixel dot product of the texture colour and the previous stage's
                    // colour, with alpha modulated.
                    if (p.texenv[0] != Queue.stateTexenv[0] && p.program == null) {
                        switch (p.texenv[0]) {
                            case DOT3: {
                                GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL13.GL_COMBINE);
                                GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL13.GL_COMBINE_RGB, GL13.GL_DOT3_RGB);
                                GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL13.GL_COMBINE_ALPHA, GL11.GL_MODULATE);
                                GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE0_RGB, GL11.GL_TEXTURE);
                                GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL13.GL_OPERAND0_RGB, GL11.GL_SRC_COLOR);
                                GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE1_RGB, GL13.GL_PREVIOUS);
                                GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL13.GL_OPERAND1_RGB, GL11.GL_SRC_COLOR);
                                break;
                            }
                            case MODULATE: {
                                GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
                                break;
                            }
                            case REPLACE: {
                                GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_REPLACE);
                                break;
                            }
                            default: {}
                        }
                        Queue.stateTexenv[0] = p.texenv[0];
                    }
                    // Texture matrices are compared by reference. Switching to GL_TEXTURE and back
                    // is needed because the push, load and pop calls around this act on whatever
                    // matrix mode is current.
                    if (p.texturematrix != texturematrix) {
                        GL11.glMatrixMode(GL11.GL_TEXTURE);
                        if (p.texturematrix == null) {
                            GL11.glLoadIdentity();
                        }
                        else {
                            GL11.glLoadMatrix(p.texturematrix.getBuffer());
                        }
                        texturematrix = p.texturematrix;
                        GL11.glMatrixMode(GL11.GL_MODELVIEW);
                    }
                    // Units 1 up to texture.length-1 are rebound here on every primitive, unlike
                    // renderModern. GL_TEXTURE_2D is toggled only when a unit goes from empty to
                    // used or back, as recorded in stateTex.
                    for (int i = 1; i < p.texture.length; ++i) {
                        final Texture texture = p.texture[i];
                        final int textureId = (texture != null) ? texture.getId() : 0;
                        GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
                        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
                        if (Queue.stateTex[i] == 0 && textureId != 0) {
                            GL11.glEnable(GL11.GL_TEXTURE_2D);
                        }
                        else if (Queue.stateTex[i] != 0 && textureId == 0) {
                            GL11.glDisable(GL11.GL_TEXTURE_2D);
                        }
                        if (texture != null) {
                            if (texture.needReinit()) {
                                texture.reinit();
                            }
                            if (texture.needMipmap()) {
                                texture.generateMipmap();
                            }
                        }
                        // stateTex is updated even for empty slots, so the next primitive sees 0
                        // and enables the unit again if it needs it.
                        Queue.stateTex[i] = textureId;
                        // The environment is set only on a unit that has a texture, and it applies
                        // to the unit made active above.
                        if (textureId != 0 && p.texenv[i] != Queue.stateTexenv[i] && p.program == null) {
                            switch (p.texenv[i]) {
                                case DOT3: {
                                    GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL13.GL_COMBINE);
                                    GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL13.GL_COMBINE_RGB, GL13.GL_DOT3_RGB);
                                    GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL13.GL_COMBINE_ALPHA, GL11.GL_MODULATE);
                                    GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE0_RGB, GL11.GL_TEXTURE);
                                    GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL13.GL_OPERAND0_RGB, GL11.GL_SRC_COLOR);
                                    GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE1_RGB, GL13.GL_PREVIOUS);
                                    GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL13.GL_OPERAND1_RGB, GL11.GL_SRC_COLOR);
                                    break;
                                }
                                case MODULATE: {
                                    GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
                                    break;
                                }
                                case REPLACE: {
                                    GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_REPLACE);
                                    break;
                                }
                                default: {}
                            }
                            Queue.stateTexenv[i] = p.texenv[i];
                        }
                    }
                    // Unit 0 is made active again so the next primitive's primary bind and texenv
                    // calls target it.
                    GL13.glActiveTexture(GL13.GL_TEXTURE0);
                    // Material colours reach the shared uniform manager only when materialColor is
                    // set; a primitive without one leaves the previous values in place. The
                    // secondary colour falls back to white.
                    if (p.materialColor != null) {
                        StateUniformManager.get().setMaterialColor(p.materialColor.r, p.materialColor.g, p.materialColor.b, 1.0f);
                        if (p.secondaryColor != null) {
                            StateUniformManager.get().setSecondaryColor(p.secondaryColor.r, p.secondaryColor.g, p.secondaryColor.b, 1.0f);
                        }
                        else {
                            StateUniformManager.get().setSecondaryColor(1.0f, 1.0f, 1.0f, 1.0f);
                        }
                    }
                    // rarity is bound only for primitives with shader bindings and a positive
                    // value, and materialInstance must be set in that case.
                    if (p.rarity > 0 && p.bindings != null) {
                        p.materialInstance.bindUniformFloat("rarity", p.materialInstance.makeRarityBuffer(p.rarity));
                    }
                    // The vertex colour is sent for every primitive, with no caching.
                    GL11.glColor4f(p.r, p.g, p.b, p.a);
                    // Emission and specular are compared by reference, and their alpha is sent as
                    // 0.
                    if (p.emissive != emissive) {
                        if (p.emissive != null) {
                            GL11.glMaterial(GL11.GL_FRONT_AND_BACK, GL11.GL_EMISSION, BufferUtil.wrap(p.emissive.r, p.emissive.g, p.emissive.b, 0.0f));
                        }
                        else {
                            GL11.glMaterial(GL11.GL_FRONT_AND_BACK, GL11.GL_EMISSION, Color.BLACK_BUFFER);
                        }
                        emissive = p.emissive;
                    }
                    if (p.specular != specular) {
                        if (p.specular != null) {
                            GL11.glMaterial(GL11.GL_FRONT_AND_BACK, GL11.GL_SPECULAR, BufferUtil.wrap(p.specular.r, p.specular.g, p.specular.b, 0.0f));
                            // Shininess is scaled by 128 and clamped to 4 to 128: 0.5 gives 64,
                            // 0.01 gives 1.28 and becomes 4, 2 gives 256 and becomes 128. It is
                            // resent only when the specular Color object changes, so primitives
                            // sharing one specular Color keep the first one's shininess.
                            float clamped = p.shininess * 128.0f;
                            clamped = Math.max(4.0f, Math.min(clamped, 128.0f));
                            GL11.glMaterialf(GL11.GL_FRONT_AND_BACK, GL11.GL_SHININESS, clamped);
                        }
                        else {
                            GL11.glMaterial(GL11.GL_FRONT_AND_BACK, GL11.GL_SPECULAR, Color.BLACK_BUFFER);
                        }
                        specular = p.specular;
                    }
                    // Blend factors as source, destination: MODULATE multiplies by the framebuffer
                    // colour; ADD sums; ALPHABLEND is standard alpha blending; INVERT scales the
                    // framebuffer by one minus source colour; DSTINVERT writes the source times
                    // one minus the framebuffer colour. A mode with no case changes no GL state
                    // but is still cached.
                    if (p.blendmode != Queue.stateBlend) {
                        switch (p.blendmode) {
                            case OPAQUE: {
                                GL11.glDisable(GL11.GL_BLEND);
                                break;
                            }
                            case MODULATE: {
                                GL11.glBlendFunc(GL11.GL_DST_COLOR, GL11.GL_ZERO);
                                GL11.glEnable(GL11.GL_BLEND);
                                break;
                            }
                            case ADD: {
                                GL11.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE);
                                GL11.glEnable(GL11.GL_BLEND);
                                break;
                            }
                            case ALPHABLEND: {
                                GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
                                GL11.glEnable(GL11.GL_BLEND);
                                break;
                            }
                            case ALPHAADD: {
                                GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
                                GL11.glEnable(GL11.GL_BLEND);
                                break;
                            }
                            case INVERT: {
                                GL11.glBlendFunc(GL11.GL_ZERO, GL11.GL_ONE_MINUS_SRC_COLOR);
                                GL11.glEnable(GL11.GL_BLEND);
                                break;
                            }
                            case DSTINVERT: {
                                GL11.glBlendFunc(GL11.GL_ONE_MINUS_DST_COLOR, GL11.GL_ZERO);
                                GL11.glEnable(GL11.GL_BLEND);
                                break;
                            }
                            case SELFMODULATEADD: {
                                GL11.glBlendFunc(GL11.GL_ONE_MINUS_SRC_COLOR, GL11.GL_ONE);
                                GL11.glEnable(GL11.GL_BLEND);
                                break;
                            }
                            case SELFMULTADD: {
                                GL11.glBlendFunc(GL11.GL_SRC_COLOR, GL11.GL_ONE);
                                GL11.glEnable(GL11.GL_BLEND);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        Queue.stateBlend = p.blendmode;
                    }
                    // The alpha test is resent when the function changes or the reference value
                    // moves by more than 0.01. Example: a cached 0.5 and a primitive with 0.505
                    // differ by 0.005, so GL and the cache both keep 0.5.
                    if (p.alphatest != Queue.stateAlphaTest || Math.abs(p.alphaval - Queue.stateAlphaVal) > 0.01f) {
                        switch (p.alphatest) {
                            case ALWAYS: {
                                GL11.glDisable(GL11.GL_ALPHA_TEST);
                                break;
                            }
                            case EQUAL: {
                                GL11.glAlphaFunc(GL11.GL_EQUAL, p.alphaval);
                                GL11.glEnable(GL11.GL_ALPHA_TEST);
                                break;
                            }
                            case GREATER: {
                                GL11.glAlphaFunc(GL11.GL_GREATER, p.alphaval);
                                GL11.glEnable(GL11.GL_ALPHA_TEST);
                                break;
                            }
                            case GREATEREQUAL: {
                                GL11.glAlphaFunc(GL11.GL_GEQUAL, p.alphaval);
                                GL11.glEnable(GL11.GL_ALPHA_TEST);
                                break;
                            }
                            case LESS: {
                                GL11.glAlphaFunc(GL11.GL_LESS, p.alphaval);
                                GL11.glEnable(GL11.GL_ALPHA_TEST);
                                break;
                            }
                            case LESSEQUAL: {
                                GL11.glAlphaFunc(GL11.GL_LEQUAL, p.alphaval);
                                GL11.glEnable(GL11.GL_ALPHA_TEST);
                                break;
                            }
                            case NEVER: {
                                GL11.glAlphaFunc(GL11.GL_NEVER, p.alphaval);
                                GL11.glEnable(GL11.GL_ALPHA_TEST);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        Queue.stateAlphaTest = p.alphatest;
                        Queue.stateAlphaVal = p.alphaval;
                    }
                    // Every depth function, ALWAYS included, enables the depth test; depth testing
                    // is never disabled here.
                    if (p.depthtest != Queue.stateDepthTest) {
                        switch (p.depthtest) {
                            case ALWAYS: {
                                GL11.glDepthFunc(GL11.GL_ALWAYS);
                                GL11.glEnable(GL11.GL_DEPTH_TEST);
                                break;
                            }
                            case EQUAL: {
                                GL11.glDepthFunc(GL11.GL_EQUAL);
                                GL11.glEnable(GL11.GL_DEPTH_TEST);
                                break;
                            }
                            case GREATER: {
                                GL11.glDepthFunc(GL11.GL_GREATER);
                                GL11.glEnable(GL11.GL_DEPTH_TEST);
                                break;
                            }
                            case GREATEREQUAL: {
                                GL11.glDepthFunc(GL11.GL_GEQUAL);
                                GL11.glEnable(GL11.GL_DEPTH_TEST);
                                break;
                            }
                            case LESS: {
                                GL11.glDepthFunc(GL11.GL_LESS);
                                GL11.glEnable(GL11.GL_DEPTH_TEST);
                                break;
                            }
                            case LESSEQUAL: {
                                GL11.glDepthFunc(GL11.GL_LEQUAL);
                                GL11.glEnable(GL11.GL_DEPTH_TEST);
                                break;
                            }
                            case NEVER: {
                                GL11.glDepthFunc(GL11.GL_NEVER);
                                GL11.glEnable(GL11.GL_DEPTH_TEST);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        Queue.stateDepthTest = p.depthtest;
                    }
                    if (p.depthwrite != Queue.stateDepthWrite) {
                        GL11.glDepthMask(p.depthwrite);
                        Queue.stateDepthWrite = p.depthwrite;
                    }
                    // Polygon offset uses a slope factor of 1 for positive offsets and -1 for
                    // negative ones, with depthOffset as the units value; 0 turns it off.
                    // Differences of 0.01 or less are ignored: 0.005 against a cached 0 leaves
                    // offset disabled.
                    if (Math.abs(p.depthOffset - Queue.stateDepthOffset) > 0.01f) {
                        if (p.depthOffset > 0.0f) {
                            GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
                            GL11.glPolygonOffset(1.0f, p.depthOffset);
                        }
                        else if (p.depthOffset < 0.0f) {
                            GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
                            GL11.glPolygonOffset(-1.0f, p.depthOffset);
                        }
                        else {
                            GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
                        }
                        Queue.stateDepthOffset = p.depthOffset;
                    }
                    // twosided starts as !cullBackface, and the toggle fires only while
                    // cullBackface is true, so with culling off for the queue the per-primitive
                    // flag has no effect.
                    if (p.twosided != twosided && this.cullBackface) {
                        if (p.twosided) {
                            GL11.glDisable(GL11.GL_CULL_FACE);
                        }
                        else {
                            GL11.glEnable(GL11.GL_CULL_FACE);
                        }
                        twosided = p.twosided;
                    }
                    // Programs are swapped only on change, and the previous one is unbound first.
                    if (p.program != Queue.stateProgram) {
                        if (Queue.stateProgram != null) {
                            Queue.stateProgram.unbind();
                        }
                        Queue.stateProgram = p.program;
                        if (Queue.stateProgram != null) {
                            Queue.stateProgram.bind();
                        }
                    }
                    // Bindings are applied for every shader primitive, even when the program did
                    // not change.
                    if (Queue.stateProgram != null && p.bindings != null) {
                        p.bindings.bind(p, lightsFirstPass + 1);
                    }
                    // doClip runs for each clipped primitive. The scissor test is enabled on the
                    // first one and disabled again at the next unclipped one; restoreState turns
                    // it off at the end in any case.
                    if (p.clipRect != null) {
                        p.clipRect.doClip();
                        if (noClip) {
                            GL11.glEnable(GL11.GL_SCISSOR_TEST);
                            noClip = false;
                        }
                    }
                    else if (!noClip) {
                        GL11.glDisable(GL11.GL_SCISSOR_TEST);
                        noClip = true;
                    }
                    // Query sampling wraps the custom hooks and the draw, and postRender and
                    // endSamples run in reverse order of their begin calls.
                    if (p.query != null) {
                        p.query.beginSamples();
                    }
                    if (p.custom != null) {
                        p.custom.preRender(p);
                    }
                    lightsPreviousPass = lightsFirstPass;
                    boolean renderPass = true;
                    while (renderPass) {
                        renderPass = false;
                        // num counts primitives of the given type, and the vertex count is derived
                        // from it: 3 per triangle, 4 per quad, 2 per line. Strips and fans need 2
                        // extra vertices (num 10 gives 12); QUADSTRIP uses 2 per quad plus 2 (num
                        // 10 gives 22); LINESTRIP uses num+1; LINELOOP and POINTS use num.
                        if (p.index == null) {
                            switch (p.type) {
                                case TRIANGLES: {
                                    GL11.glDrawArrays(GL11.GL_TRIANGLES, p.offset, p.num * 3);
                                    break;
                                }
                                case QUADS: {
                                    GL11.glDrawArrays(GL11.GL_QUADS, p.offset, p.num * 4);
                                    break;
                                }
                                case QUADSTRIP: {
                                    GL11.glDrawArrays(GL11.GL_QUAD_STRIP, p.offset, p.num * 2 + 2);
                                    break;
                                }
                                case TRIANGLEFAN: {
                                    GL11.glDrawArrays(GL11.GL_TRIANGLE_FAN, p.offset, p.num + 2);
                                    break;
                                }
                                case TRIANGLESTRIP: {
                                    GL11.glDrawArrays(GL11.GL_TRIANGLE_STRIP, p.offset, p.num + 2);
                                    break;
                                }
                                case LINES: {
                                    GL11.glDrawArrays(GL11.GL_LINES, p.offset, p.num * 2);
                                    break;
                                }
                                case LINELOOP: {
                                    GL11.glDrawArrays(GL11.GL_LINE_LOOP, p.offset, p.num);
                                    break;
                                }
                                case LINESTRIP: {
                                    GL11.glDrawArrays(GL11.GL_LINE_STRIP, p.offset, p.num + 1);
                                    break;
                                }
                                case POINTS: {
                                    GL11.glDrawArrays(GL11.GL_POINTS, p.offset, p.num);
                                    break;
                                }
                            }
                        }
                        else if (p.index.inGPU()) {
                            p.index.bind();
                            switch (p.type) {
                                case TRIANGLES: {
                                    GL11.glDrawElements(GL11.GL_TRIANGLES, p.num * 3, GL11.GL_UNSIGNED_INT, p.offset);
                                    break;
                                }
                                case QUADS: {
                                    GL11.glDrawElements(GL11.GL_QUADS, p.num * 4, GL11.GL_UNSIGNED_INT, p.offset);
                                    break;
                                }
                                case QUADSTRIP: {
                                    GL11.glDrawElements(GL11.GL_QUAD_STRIP, p.num * 2 + 2, GL11.GL_UNSIGNED_INT, p.offset);
                                    break;
                                }
                                case TRIANGLEFAN: {
                                    GL11.glDrawElements(GL11.GL_TRIANGLE_FAN, p.num + 2, GL11.GL_UNSIGNED_INT, p.offset);
                                    break;
                                }
                                case TRIANGLESTRIP: {
                                    GL11.glDrawElements(GL11.GL_TRIANGLE_STRIP, p.num + 2, GL11.GL_UNSIGNED_INT, p.offset);
                                    break;
                                }
                                case LINES: {
                                    GL11.glDrawElements(GL11.GL_LINES, p.num * 2, GL11.GL_UNSIGNED_INT, p.offset);
                                    break;
                                }
                                case LINELOOP: {
                                    GL11.glDrawElements(GL11.GL_LINE_LOOP, p.num, GL11.GL_UNSIGNED_INT, p.offset);
                                    break;
                                }
                                case LINESTRIP: {
                                    GL11.glDrawElements(GL11.GL_LINE_STRIP, p.num + 1, GL11.GL_UNSIGNED_INT, p.offset);
                                    break;
                                }
                                case POINTS: {
                                    GL11.glDrawElements(GL11.GL_POINTS, p.num, GL11.GL_UNSIGNED_INT, p.offset);
                                    break;
                                }
                            }
                        }
                        else {
                            // The element buffer is unbound so GL reads indices from client
                            // memory. The shared IntBuffer's position and limit select the slice:
                            // offset 6 with 4 triangles gives position 6 and limit 18, that is 12
                            // indices. Position and limit stay set after the draw.
                            IndexBuffer.unbind();
                            final IntBuffer ibuffer = p.index.getSystemBuffer();
                            ibuffer.position(p.offset);
                            switch (p.type) {
                                case TRIANGLES: {
                                    ibuffer.limit(p.offset + p.num * 3);
                                    GL11.glDrawElements(GL11.GL_TRIANGLES, ibuffer);
                                    break;
                                }
                                case QUADS: {
                                    ibuffer.limit(p.offset + p.num * 4);
                                    GL11.glDrawElements(GL11.GL_QUADS, ibuffer);
                                    break;
                                }
                                case QUADSTRIP: {
                                    ibuffer.limit(p.offset + p.num * 2 + 2);
                                    GL11.glDrawElements(GL11.GL_QUAD_STRIP, ibuffer);
                                    break;
                                }
                                case TRIANGLEFAN: {
                                    ibuffer.limit(p.offset + p.num + 2);
                                    GL11.glDrawElements(GL11.GL_TRIANGLE_FAN, ibuffer);
                                    break;
                                }
                                case TRIANGLESTRIP: {
                                    ibuffer.limit(p.offset + p.num + 2);
                                    GL11.glDrawElements(GL11.GL_TRIANGLE_STRIP, ibuffer);
                                    break;
                                }
                                case LINES: {
                                    ibuffer.limit(p.offset + p.num * 2);
                                    GL11.glDrawElements(GL11.GL_LINES, ibuffer);
                                    break;
                                }
                                case LINELOOP: {
                                    ibuffer.limit(p.offset + p.num);
                                    GL11.glDrawElements(GL11.GL_LINE_LOOP, ibuffer);
                                    break;
                                }
                                case LINESTRIP: {
                                    ibuffer.limit(p.offset + p.num + 1);
                                    GL11.glDrawElements(GL11.GL_LINE_STRIP, ibuffer);
                                    break;
                                }
                                case POINTS: {
                                    ibuffer.limit(p.offset + p.num);
                                    GL11.glDrawElements(GL11.GL_POINTS, ibuffer);
                                    break;
                                }
                            }
                        }
                        // Statistics count num triangles for strips and fans and two per quad for
                        // quads and quad strips, so QUADS with num 5 adds 10.
                        switch (p.type) {
                            case LINES:
                            case LINELOOP:
                            case LINESTRIP: {
                                Backend.lineCount += p.num;
                                break;
                            }
                            case POINTS: {
                                Backend.pointCount += p.num;
                                break;
                            }
                            case TRIANGLEFAN:
                            case TRIANGLES:
                            case TRIANGLESTRIP: {
                                Backend.triangleCount += p.num;
                                Backend.triangleCountQueue[this.order] += p.num;
                                break;
                            }
                            case QUADS:
                            case QUADSTRIP: {
                                Backend.triangleCount += p.num * 2;
                                Backend.triangleCountQueue[this.order] += p.num * 2;
                                break;
                            }
                        }
                    }
                    if (p.custom != null) {
                        p.custom.postRender(p);
                    }
                    if (p.query != null) {
                        p.query.endSamples();
                    }
                    GL11.glPopMatrix();
                }
            }
        }
        // Errors are checked once for the whole pass, not per primitive.
        GLHelper.checkGlError("Queue render ", this);
        // Secondary lights are switched off so the next pass starts without this pass's lights.
        // The static caches, the bound program, and the lighting and fog enables are left as they
        // are.
        LightManager.disableAllSecondaryLights(true);
        this.restoreState();
        // Reattaching the array lets queue() accept primitives again.
        this.queue = localQueue;
    }
    
    /**
     * Shader-only draw of the pass in sortedindex order. Primitives without a program, or with num
     * 0, are skipped but still counted and unqueued. Unlike render, it sets no projection, view,
     * lighting or fog, loads no per-primitive modelview, and leaves alpha test and scissor state
     * alone. Shader bindings receive 0 where render passes a light count.
     */
    public final void renderModern() {
        final Primitive[] localQueue = this.queue;
        this.queue = null;
        this.initializeState();
        boolean twosided = !this.cullBackface;
        Matrix texturematrix = null;
        Color emissive = null;
        Color specular = null;
        // The vertex colour is fixed to opaque white for the whole pass; p.r to p.a are not sent
        // here.
        GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        for (int iidx = 0; iidx < this.queueCount; ++iidx) {
            final Primitive p = localQueue[this.sortedindex[iidx]];
            ++Backend.primitiveCount;
            ++Backend.primitiveCountQueue[this.order];
            p.queued = false;
            if (p.num > 0 && p.program != null) {
                // A failed vertex bind skips the primitive; no matrix was pushed, so nothing needs
                // undoing.
                if (p.vertex.bind(true)) {
                    final Texture primaryTexture = p.texture[0];
                    final int primaryTextureId = (primaryTexture != null) ? primaryTexture.getId() : Backend.defaultTextureId;
                    GL11.glBindTexture(GL11.GL_TEXTURE_2D, primaryTextureId);
                    if (primaryTexture != null) {
                        if (primaryTexture.needReinit()) {
                            primaryTexture.reinit();
                        }
                        if (primaryTexture.needMipmap()) {
                            primaryTexture.generateMipmap();
                        }
                    }
                    if (p.texenv[0] != Queue.stateTexenv[0] && p.program == null) {
                        switch (p.texenv[0]) {
                            case DOT3: {
                                GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL13.GL_COMBINE);
                                GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL13.GL_COMBINE_RGB, GL13.GL_DOT3_RGB);
                                GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL13.GL_COMBINE_ALPHA, GL11.GL_MODULATE);
                                GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE0_RGB, GL11.GL_TEXTURE);
                                GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL13.GL_OPERAND0_RGB, GL11.GL_SRC_COLOR);
                                GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE1_RGB, GL13.GL_PREVIOUS);
                                GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL13.GL_OPERAND1_RGB, GL11.GL_SRC_COLOR);
                                break;
                            }
                            case MODULATE: {
                                GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
                                break;
                            }
                            case REPLACE: {
                                GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_REPLACE);
                                break;
                            }
                            default: {}
                        }
                        Queue.stateTexenv[0] = p.texenv[0];
                    }
                    if (p.texturematrix != texturematrix) {
                        GL11.glMatrixMode(GL11.GL_TEXTURE);
                        if (p.texturematrix == null) {
                            GL11.glLoadIdentity();
                        }
                        else {
                            GL11.glLoadMatrix(p.texturematrix.getBuffer());
                        }
                        texturematrix = p.texturematrix;
                        GL11.glMatrixMode(GL11.GL_MODELVIEW);
                    }
                    // Here units 1 and up are rebound only when the id differs from stateTex, so a
                    // repeated texture costs no GL call.
                    for (int i = 1; i < p.texture.length; ++i) {
                        final Texture texture = p.texture[i];
                        final int textureId = (texture != null) ? texture.getId() : 0;
                        if (Queue.stateTex[i] != textureId) {
                            GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
                            GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
                            if (Queue.stateTex[i] == 0 && textureId != 0) {
                                GL11.glEnable(GL11.GL_TEXTURE_2D);
                            }
                            else if (Queue.stateTex[i] != 0 && textureId == 0) {
                                GL11.glDisable(GL11.GL_TEXTURE_2D);
                            }
                        }
                        if (texture != null) {
                            if (texture.needReinit()) {
                                texture.reinit();
                            }
                            if (texture.needMipmap()) {
                                texture.generateMipmap();
                            }
                        }
                        Queue.stateTex[i] = textureId;
                        if (textureId != 0 && p.texenv[i] != Queue.stateTexenv[i] && p.program == null) {
                            switch (p.texenv[1]) {
                                case DOT3: {
                                    GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL13.GL_COMBINE);
                                    GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL13.GL_COMBINE_RGB, GL13.GL_DOT3_RGB);
                                    GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL13.GL_COMBINE_ALPHA, GL11.GL_MODULATE);
                                    GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE0_RGB, GL11.GL_TEXTURE);
                                    GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL13.GL_OPERAND0_RGB, GL11.GL_SRC_COLOR);
                                    GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE1_RGB, GL13.GL_PREVIOUS);
                                    GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL13.GL_OPERAND1_RGB, GL11.GL_SRC_COLOR);
                                    break;
                                }
                                case MODULATE: {
                                    GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
                                    break;
                                }
                                case REPLACE: {
                                    GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_REPLACE);
                                    break;
                                }
                                default: {}
                            }
                            Queue.stateTexenv[i] = p.texenv[i];
                        }
                    }
                    GL13.glActiveTexture(GL13.GL_TEXTURE0);
                    if (p.materialColor != null) {
                        StateUniformManager.get().setMaterialColor(p.materialColor.r, p.materialColor.g, p.materialColor.b, 1.0f);
                        if (p.secondaryColor != null) {
                            StateUniformManager.get().setSecondaryColor(p.secondaryColor.r, p.secondaryColor.g, p.secondaryColor.b, 1.0f);
                        }
                        else {
                            StateUniformManager.get().setSecondaryColor(1.0f, 1.0f, 1.0f, 1.0f);
                        }
                    }
                    // Any primitive with a material instance gets the sse uniform, built from the
                    // red channels of specular and emissive plus shininess (a null colour counts
                    // as 0). It also gets a rarity uniform, even when rarity is 0.
                    if (p.materialInstance != null) {
                        StateUniformManager.get().setSSE((p.specular == null) ? 0.0f : p.specular.r, p.shininess, (p.emissive == null) ? 0.0f : p.emissive.r);
                        p.materialInstance.bindUniformFloat("sse", StateUniformManager.get().getSSE());
                        p.materialInstance.bindUniformFloat("rarity", p.materialInstance.makeRarityBuffer(p.rarity));
                    }
                    // Blend, depth, depth offset, culling and program switching follow the same
                    // rules as in render and share the same static caches, so state set by one
                    // path is seen by the other.
                    if (p.blendmode != Queue.stateBlend) {
                        switch (p.blendmode) {
                            case OPAQUE: {
                                GL11.glDisable(GL11.GL_BLEND);
                                break;
                            }
                            case MODULATE: {
                                GL11.glBlendFunc(GL11.GL_DST_COLOR, GL11.GL_ZERO);
                                GL11.glEnable(GL11.GL_BLEND);
                                break;
                            }
                            case ADD: {
                                GL11.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE);
                                GL11.glEnable(GL11.GL_BLEND);
                                break;
                            }
                            case ALPHABLEND: {
                                GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
                                GL11.glEnable(GL11.GL_BLEND);
                                break;
                            }
                            case ALPHAADD: {
                                GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
                                GL11.glEnable(GL11.GL_BLEND);
                                break;
                            }
                            case INVERT: {
                                GL11.glBlendFunc(GL11.GL_ZERO, GL11.GL_ONE_MINUS_SRC_COLOR);
                                GL11.glEnable(GL11.GL_BLEND);
                                break;
                            }
                            case DSTINVERT: {
                                GL11.glBlendFunc(GL11.GL_ONE_MINUS_DST_COLOR, GL11.GL_ZERO);
                                GL11.glEnable(GL11.GL_BLEND);
                                break;
                            }
                            case SELFMODULATEADD: {
                                GL11.glBlendFunc(GL11.GL_ONE_MINUS_SRC_COLOR, GL11.GL_ONE);
                                GL11.glEnable(GL11.GL_BLEND);
                                break;
                            }
                            case SELFMULTADD: {
                                GL11.glBlendFunc(GL11.GL_SRC_COLOR, GL11.GL_ONE);
                                GL11.glEnable(GL11.GL_BLEND);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        Queue.stateBlend = p.blendmode;
                    }
                    if (p.depthtest != Queue.stateDepthTest) {
                        switch (p.depthtest) {
                            case ALWAYS: {
                                GL11.glDepthFunc(GL11.GL_ALWAYS);
                                GL11.glEnable(GL11.GL_DEPTH_TEST);
                                break;
                            }
                            case EQUAL: {
                                GL11.glDepthFunc(GL11.GL_EQUAL);
                                GL11.glEnable(GL11.GL_DEPTH_TEST);
                                break;
                            }
                            case GREATER: {
                                GL11.glDepthFunc(GL11.GL_GREATER);
                                GL11.glEnable(GL11.GL_DEPTH_TEST);
                                break;
                            }
                            case GREATEREQUAL: {
                                GL11.glDepthFunc(GL11.GL_GEQUAL);
                                GL11.glEnable(GL11.GL_DEPTH_TEST);
                                break;
                            }
                            case LESS: {
                                GL11.glDepthFunc(GL11.GL_LESS);
                                GL11.glEnable(GL11.GL_DEPTH_TEST);
                                break;
                            }
                            case LESSEQUAL: {
                                GL11.glDepthFunc(GL11.GL_LEQUAL);
                                GL11.glEnable(GL11.GL_DEPTH_TEST);
                                break;
                            }
                            case NEVER: {
                                GL11.glDepthFunc(GL11.GL_NEVER);
                                GL11.glEnable(GL11.GL_DEPTH_TEST);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        Queue.stateDepthTest = p.depthtest;
                    }
                    if (p.depthwrite != Queue.stateDepthWrite) {
                        GL11.glDepthMask(p.depthwrite);
                        Queue.stateDepthWrite = p.depthwrite;
                    }
                    if (Math.abs(p.depthOffset - Queue.stateDepthOffset) > 0.01f) {
                        if (p.depthOffset > 0.0f) {
                            GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
                            GL11.glPolygonOffset(1.0f, p.depthOffset);
                        }
                        else if (p.depthOffset < 0.0f) {
                            GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
                            GL11.glPolygonOffset(-1.0f, p.depthOffset);
                        }
                        else {
                            GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
                        }
                        Queue.stateDepthOffset = p.depthOffset;
                    }
                    if (p.twosided != twosided && this.cullBackface) {
                        if (p.twosided) {
                            GL11.glDisable(GL11.GL_CULL_FACE);
                        }
                        else {
                            GL11.glEnable(GL11.GL_CULL_FACE);
                        }
                        twosided = p.twosided;
                    }
                    if (p.program != Queue.stateProgram) {
                        if (Queue.stateProgram != null) {
                            Queue.stateProgram.unbind();
                        }
                        Queue.stateProgram = p.program;
                        if (Queue.stateProgram != null) {
                            Queue.stateProgram.bind();
                        }
                    }
                    if (Queue.stateProgram != null && p.bindings != null) {
                        p.bindings.bind(p, 0);
                    }
                    if (p.query != null) {
                        p.query.beginSamples();
                    }
                    if (p.custom != null) {
                        p.custom.preRender(p);
                    }
                    // Draw calls and statistics match render(), including the vertex counts
                    // derived from num.
                    if (p.index == null) {
                        switch (p.type) {
                            case TRIANGLES: {
                                GL11.glDrawArrays(GL11.GL_TRIANGLES, p.offset, p.num * 3);
                                break;
                            }
                            case QUADS: {
                                GL11.glDrawArrays(GL11.GL_QUADS, p.offset, p.num * 4);
                                break;
                            }
                            case QUADSTRIP: {
                                GL11.glDrawArrays(GL11.GL_QUAD_STRIP, p.offset, p.num * 2 + 2);
                                break;
                            }
                            case TRIANGLEFAN: {
                                GL11.glDrawArrays(GL11.GL_TRIANGLE_FAN, p.offset, p.num + 2);
                                break;
                            }
                            case TRIANGLESTRIP: {
                                GL11.glDrawArrays(GL11.GL_TRIANGLE_STRIP, p.offset, p.num + 2);
                                break;
                            }
                            case LINES: {
                                GL11.glDrawArrays(GL11.GL_LINES, p.offset, p.num * 2);
                                break;
                            }
                            case LINELOOP: {
                                GL11.glDrawArrays(GL11.GL_LINE_LOOP, p.offset, p.num);
                                break;
                            }
                            case LINESTRIP: {
                                GL11.glDrawArrays(GL11.GL_LINE_STRIP, p.offset, p.num + 1);
                                break;
                            }
                            case POINTS: {
                                GL11.glDrawArrays(GL11.GL_POINTS, p.offset, p.num);
                                break;
                            }
                        }
                    }
                    else if (p.index.inGPU()) {
                        p.index.bind();
                        switch (p.type) {
                            case TRIANGLES: {
                                GL11.glDrawElements(GL11.GL_TRIANGLES, p.num * 3, GL11.GL_UNSIGNED_INT, p.offset);
                                break;
                            }
                            case QUADS: {
                                GL11.glDrawElements(GL11.GL_QUADS, p.num * 4, GL11.GL_UNSIGNED_INT, p.offset);
                                break;
                            }
                            case QUADSTRIP: {
                                GL11.glDrawElements(GL11.GL_QUAD_STRIP, p.num * 2 + 2, GL11.GL_UNSIGNED_INT, p.offset);
                                break;
                            }
                            case TRIANGLEFAN: {
                                GL11.glDrawElements(GL11.GL_TRIANGLE_FAN, p.num + 2, GL11.GL_UNSIGNED_INT, p.offset);
                                break;
                            }
                            case TRIANGLESTRIP: {
                                GL11.glDrawElements(GL11.GL_TRIANGLE_STRIP, p.num + 2, GL11.GL_UNSIGNED_INT, p.offset);
                                break;
                            }
                            case LINES: {
                                GL11.glDrawElements(GL11.GL_LINES, p.num * 2, GL11.GL_UNSIGNED_INT, p.offset);
                                break;
                            }
                            case LINELOOP: {
                                GL11.glDrawElements(GL11.GL_LINE_LOOP, p.num, GL11.GL_UNSIGNED_INT, p.offset);
                                break;
                            }
                            case LINESTRIP: {
                                GL11.glDrawElements(GL11.GL_LINE_STRIP, p.num + 1, GL11.GL_UNSIGNED_INT, p.offset);
                                break;
                            }
                            case POINTS: {
                                GL11.glDrawElements(GL11.GL_POINTS, p.num, GL11.GL_UNSIGNED_INT, p.offset);
                                break;
                            }
                        }
                    }
                    else {
                        IndexBuffer.unbind();
                        final IntBuffer ibuffer = p.index.getSystemBuffer();
                        ibuffer.position(p.offset);
                        switch (p.type) {
                            case TRIANGLES: {
                                ibuffer.limit(p.offset + p.num * 3);
                                GL11.glDrawElements(GL11.GL_TRIANGLES, ibuffer);
                                break;
                            }
                            case QUADS: {
                                ibuffer.limit(p.offset + p.num * 4);
                                GL11.glDrawElements(GL11.GL_QUADS, ibuffer);
                                break;
                            }
                            case QUADSTRIP: {
                                ibuffer.limit(p.offset + p.num * 2 + 2);
                                GL11.glDrawElements(GL11.GL_QUAD_STRIP, ibuffer);
                                break;
                            }
                            case TRIANGLEFAN: {
                                ibuffer.limit(p.offset + p.num + 2);
                                GL11.glDrawElements(GL11.GL_TRIANGLE_FAN, ibuffer);
                                break;
                            }
                            case TRIANGLESTRIP: {
                                ibuffer.limit(p.offset + p.num + 2);
                                GL11.glDrawElements(GL11.GL_TRIANGLE_STRIP, ibuffer);
                                break;
                            }
                            case LINES: {
                                ibuffer.limit(p.offset + p.num * 2);
                                GL11.glDrawElements(GL11.GL_LINES, ibuffer);
                                break;
                            }
                            case LINELOOP: {
                                ibuffer.limit(p.offset + p.num);
                                GL11.glDrawElements(GL11.GL_LINE_LOOP, ibuffer);
                                break;
                            }
                            case LINESTRIP: {
                                ibuffer.limit(p.offset + p.num + 1);
                                GL11.glDrawElements(GL11.GL_LINE_STRIP, ibuffer);
                                break;
                            }
                            case POINTS: {
                                ibuffer.limit(p.offset + p.num);
                                GL11.glDrawElements(GL11.GL_POINTS, ibuffer);
                                break;
                            }
                        }
                    }
                    switch (p.type) {
                        case LINES:
                        case LINELOOP:
                        case LINESTRIP: {
                            Backend.lineCount += p.num;
                            break;
                        }
                        case POINTS: {
                            Backend.pointCount += p.num;
                            break;
                        }
                        case TRIANGLEFAN:
                        case TRIANGLES:
                        case TRIANGLESTRIP: {
                            Backend.triangleCount += p.num;
                            Backend.triangleCountQueue[this.order] += p.num;
                            break;
                        }
                        case QUADS:
                        case QUADSTRIP: {
                            Backend.triangleCount += p.num * 2;
                            Backend.triangleCountQueue[this.order] += p.num * 2;
                            break;
                        }
                    }
                    if (p.custom != null) {
                        p.custom.postRender(p);
                    }
                    if (p.query != null) {
                        p.query.endSamples();
                    }
                }
            }
        }
        // Leaves no vertex array object bound for whatever draws after this pass.
        GL30.glBindVertexArray(0);
        GLHelper.checkGlError("Queue modern render ", this);
        this.restoreState();
        this.queue = localQueue;
    }
    
    /**
     * Flips wireframe for every queue. Call it between frames, not between a queue's
     * initializeState and restoreState.
     */
    public static void toggleDoLines() {
        Queue.doLines = !Queue.doLines;
    }
    
    /**
     * Applies per-pass state at the start of render and renderModern: culling follows
     * cullBackface, and doLines switches polygons to outlines.
     */
    public void initializeState() {
        if (this.cullBackface) {
            GL11.glEnable(GL11.GL_CULL_FACE);
        }
        else {
            GL11.glDisable(GL11.GL_CULL_FACE);
        }
        if (Queue.doLines) {
            GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_LINE);
        }
    }
    
    /**
     * Run at the end of each draw: scissor off, culling back on regardless of cullBackface, and
     * fill mode restored if doLines is set.
     */
    public void restoreState() {
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glEnable(GL11.GL_CULL_FACE);
        if (Queue.doLines) {
            GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
        }
    }
    
    /**
     * Returns the live array, which is longer than getQueueCount() and is null while sort, render
     * or renderModern runs. Entries are in insertion order, not draw order.
     */
    public final Primitive[] getQueue() {
        return this.queue;
    }
    
    public final int getQueueCount() {
        return this.queueCount;
    }
    
    public final boolean isDeferred() {
        return this.deferredShading;
    }
    
    public final void setDeferred(final boolean deferred) {
        this.deferredShading = deferred;
    }
}
