/*
 * Keeps interleaved float vertex data in a system-memory FloatBuffer and, when VBOs are not
 * disabled, mirrors it into an OpenGL buffer object for drawing. Callers write through lock() and
 * unlock(): lock allocates the system buffer lazily and marks it dirty, and unlock or the next
 * bind uploads dirty data, but only on the GL thread. bind() points either fixed-function client
 * arrays or a lazily built vertex array object at that data, using a static cache of enabled
 * states shared by all instances that unbind() resets. Deletion is reference counted, and GL
 * objects released off the GL thread are queued until deleteDeferred() runs. When debug stats are
 * on, static counters guarded by memoryStatLock track system and GPU bytes per Usage.
 */
package com.torrodex.client.renderer.backend;

import com.torrodex.client.GameCrashedException;
import com.torrodex.client.options.Options;
import com.torrodex.client.util.BufferUtil;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.lwjgl.opengl.ARBBufferObject;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class VertexBuffer
{
	// Buffer usage options
	public enum Usage {
		/**
		 * The ordinal of each constant indexes the per-usage statistic arrays below, which hold
		 * exactly 13 slots, so adding a constant without growing them makes that indexing throw.
		 */
		CORE,
		DEBUG,
		TERRAIN,
		CAVE,
		SKY,
		WATER,
		VEGETATION,
		DECORATION,
		MODEL,
		STRUCTURE,
		EFFECT,
		GUI,
		PICK
	}
	
	/**
	 * States held in isLocked; the in-progress value makes a second lock() or unlock() that
	 * overlaps one already running fail its compare-and-set.
	 */
	private static int LOCK_STATUS_UNLOCKED = 0;
	private static int LOCK_STATUS_INPROGRESS = 1;
	private static int LOCK_STATUS_LOCKED = 2;
	
	/**
	 * Read at class load and re-read only by resetRunningCounters().
	 */
	public static boolean useMemoryStat = Options.debugsEnabled.value();
	public static final Object memoryStatLock = new Object();
	/**
	 * Byte totals and peaks, changed only while holding memoryStatLock.
	 */
	public static long memoryAllocatedSystem = 0;
	public static long memoryPeakSystem = 0;
	public static long memoryAllocatedGPU = 0;
	public static long[] memoryAllocatedGPUUsage = new long[]{0,0,0,0,0,0,0,0,0,0,0,0,0};
	public static long memoryPeakGPU = 0;

	
	/**
	 * Running counters cleared by resetRunningCounters(); the system one adds the buffer's
	 * capacity, counted in floats, on each unlock, and the GPU ones add the bytes sent by each
	 * upload.
	 */
	public static AtomicLong memorySysModified = new AtomicLong(0);
	public static AtomicLong[] memorySysModifiedUsage = new AtomicLong[]{new AtomicLong(0),new AtomicLong(0),new AtomicLong(0),new AtomicLong(0),new AtomicLong(0),
																		 new AtomicLong(0),new AtomicLong(0),new AtomicLong(0),new AtomicLong(0),new AtomicLong(0),
																		 new AtomicLong(0),new AtomicLong(0),new AtomicLong(0)};
	public static AtomicLong memoryGPUModified = new AtomicLong(0);
	public static AtomicLong[] memoryGPUModifiedUsage = new AtomicLong[]{new AtomicLong(0),new AtomicLong(0),new AtomicLong(0),new AtomicLong(0),new AtomicLong(0),
			 															 new AtomicLong(0),new AtomicLong(0),new AtomicLong(0),new AtomicLong(0),new AtomicLong(0),
			 															 new AtomicLong(0),new AtomicLong(0),new AtomicLong(0)};

	
	private final Usage usage;
	/**
	 * OpenGL buffer and vertex array names; 0 means none exists yet.
	 */
	private int bufferObject;
	private int arrayObject;
	/**
	 * Bytes per vertex, numElements times 4 bytes per float.
	 */
	private final int bufferStride;
	private final int numElements;
	private int numVertex;
	private final boolean hasCoords;
	private final boolean hasWeight;
	private final boolean hasNorm;
	private final boolean hasColor;
	private final boolean hasIndex;
	private final int texCount0;
	private final int texCount1;
	private final boolean isDynamic;
	private final boolean allowGPU;
	private FloatBuffer systemBuffer;
	/**
	 * Starts at 1 for the creator; each reference() needs a matching delete().
	 */
	private int refCount;
	/**
	 * True while the system buffer holds data not yet sent to the GPU.
	 */
	private boolean systemDirty;
	/**
	 * Set by the last bind: true means pointers are byte offsets into the buffer object, false
	 * means they point into system memory.
	 */
	private boolean boundBufferObject;
	/**
	 * Bytes this instance added to the global totals, so freeing subtracts exactly that amount.
	 */
	private long allocatedSystem = 0;
	private long allocatedGPU = 0;


	private final AtomicInteger isLocked = new AtomicInteger(0);
	
	private static final AtomicInteger lockedBufferCount = new AtomicInteger(0);	

	public static long memoryLimit = 0;

	/**
	 * Mirrors seven enable states so bind() only toggles what changes: slots 0, 2 and 3 are the
	 * vertex, normal and color arrays, 1 and 4 are generic attributes 1 and 7, 5 and 6 are the
	 * texture-coordinate arrays of units 0 and 1.
	 */
	private static boolean[] attributeEnabled;
	
	/**
	 * Holds the handles and tracked byte size of GL objects that must be freed later on the GL
	 * thread.
	 */
	private class DeferDeleteBuffer
	{
		int buffer;
		long size;
		Usage usage;
		int arrayObject;
		DeferDeleteBuffer(int vertexBufferObject, long sizeParam, Usage usageParam, int arrayObjectParam) {
			this.buffer = vertexBufferObject;
			this.size = sizeParam;
			this.usage = usageParam;
			this.arrayObject = arrayObjectParam;
		}
	}

	/**
	 * Guarded by synchronizing on the list itself.
	 */
	private static List<DeferDeleteBuffer> deferredDelete;
	
	static {
		attributeEnabled = new boolean[7];
		deferredDelete = new ArrayList<DeferDeleteBuffer>();
	}

	/**
	 * No memory is allocated here; the system buffer appears on the first lock().
	 */
	public static VertexBuffer create(Usage usage, int numVertex, boolean hasCoords, boolean hasWeight, boolean hasNorm, boolean hasColor, boolean hasIndex, int texCoords0,
			int texCoords1, boolean isDynamic, boolean allowGPU) {
		final VertexBuffer buffer = new VertexBuffer(usage, numVertex, hasCoords, hasWeight, hasNorm, hasColor, hasIndex, texCoords0, texCoords1, isDynamic, allowGPU);
		return buffer;
	}

	private VertexBuffer(Usage memoryTag, int numVert, boolean coords, boolean weight, boolean norm, boolean color, boolean hasIndex, int tex0, int tex1, boolean dynamic, boolean allowGPU) {
		this.usage = memoryTag;
		this.numVertex = numVert;
		this.hasCoords = coords;
		this.hasWeight = weight;
		this.hasNorm = norm;
		this.hasColor = color;
		this.hasIndex = hasIndex;
		this.texCount0 = tex0;
		this.texCount1 = tex1;
		this.isDynamic = dynamic;
		// GPU storage is used only if VBOs are not disabled globally and the caller allows it.
		this.allowGPU = useGPU() && allowGPU;
		this.refCount = 1;
		this.systemDirty = false;
		this.boundBufferObject = false;
		// For example coords, normals, colors and two texture floats give 3+3+4+2 = 12 floats, so
		// the stride is 48 bytes.
		this.numElements = (hasCoords ? 3 : 0) + (hasWeight ? 4 : 0) + (hasNorm ? 3 : 0) + (hasColor ? 4 : 0) + (hasIndex ? 4 : 0) + tex0 + tex1;
		this.bufferStride = this.numElements * 4;
	}

	private void allocate() {
		final long memoryNeeded = this.bufferStride * this.numVertex;
		// Frees the old storage first so the totals drop by the old sizes before the new size is
		// added.
		deleteBuffers(true, true);
		this.systemBuffer = BufferUtil.newFloatBuffer(this.numElements * this.numVertex);
		// Marked dirty so the fresh buffer is uploaded on the next unlock or bind.
		this.systemDirty = true;
		
		if (useMemoryStat)
			synchronized(memoryStatLock)
			{
				this.allocatedSystem = memoryNeeded;
				memoryAllocatedSystem += memoryNeeded;
				if (memoryAllocatedSystem > memoryPeakSystem)
					memoryPeakSystem = memoryAllocatedSystem;
			}

	}

	public boolean canRender() {
		return this.systemBuffer != null;
	}

	/**
	 * Returns false only when there is neither a buffer object nor system data. With useArray and
	 * a buffer object it binds the vertex array object, building it on first use, and returns
	 * without touching the shared enable cache.
	 */
	public boolean bind(boolean useArray) {
		if (this.allowGPU && this.systemDirty) {
			this.uploadToGPU();
		}
		if (this.bufferObject != 0) {
			if (useArray) {
				// The buffer must be bound before bindAttribs(), because each attribute pointer
				// captures the buffer bound to GL_ARRAY_BUFFER at that moment.
				if (this.arrayObject == 0) {
					if (Options.useVBO.inCore())
						GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, this.bufferObject);
					else
						ARBBufferObject.glBindBufferARB(GL15.GL_ARRAY_BUFFER, this.bufferObject);
					this.bindAttribs();
				}
				GL30.glBindVertexArray(this.arrayObject);
				return true;
			}
			if (Options.useVBO.inCore())
				GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, this.bufferObject);
			else
				ARBBufferObject.glBindBufferARB(GL15.GL_ARRAY_BUFFER, this.bufferObject);
			this.boundBufferObject = true;
		} else {

			// Clearing the array-buffer binding makes the pointer calls below read client memory
			// rather than offsets into a stale buffer.
			if (useGPU()) {
				if (Options.useVBO.inCore())
					GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
				else
					ARBBufferObject.glBindBufferARB(GL15.GL_ARRAY_BUFFER, 0);
			}

			if (this.systemBuffer == null) {
				return false;
			}
			this.boundBufferObject = false;
		}
		// Counts bytes on the buffer-object path and float indices on the system path; with coords
		// and normals the normals start at byte 12 or float 3.
		int position = 0;
		if (this.hasCoords) {
			if (this.boundBufferObject) {
				GL11.glVertexPointer(3, GL11.GL_FLOAT, this.bufferStride, 0L);
				position += 12;
			} else {
				// Coordinates start at float 0, relying on the rewind at the end of this method
				// and in unlock() to leave the position there.
				GL11.glVertexPointer(3, this.bufferStride, this.systemBuffer);
				position += 3;
			}
			if (!attributeEnabled[0]) {
				GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
				attributeEnabled[0] = true;
			}
		} else if (attributeEnabled[0]) {
			GL11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
			attributeEnabled[0] = false;
		}
		if (this.hasWeight) {
			if (this.boundBufferObject) {
				// Weights are only fed through the buffer object; the system path just steps over
				// their 4 floats.
				GL20.glVertexAttribPointer(1, 4, GL11.GL_FLOAT, false, this.bufferStride, position);
				if (!attributeEnabled[1]) {
					GL20.glEnableVertexAttribArray(1);
					attributeEnabled[1] = true;
				}
				position += 16;
			} else {
				position += 4;
			}
		}
		// Attribute 1 is disabled whenever weights are not supplied from a buffer object.
		if ((!this.hasWeight || !this.boundBufferObject) && attributeEnabled[1]) {
			GL20.glDisableVertexAttribArray(1);
			attributeEnabled[1] = false;
		}
		if (this.hasNorm) {
			if (this.boundBufferObject) {
				GL11.glNormalPointer(GL11.GL_FLOAT, this.bufferStride, position);
				position += 12;
			} else {
				GL11.glNormalPointer(this.bufferStride, this.systemBuffer.position(position));
				position += 3;
			}
			if (!attributeEnabled[2]) {
				GL11.glEnableClientState(GL11.GL_NORMAL_ARRAY);
				attributeEnabled[2] = true;
			}
		} else if (attributeEnabled[2]) {
			GL11.glDisableClientState(GL11.GL_NORMAL_ARRAY);
			attributeEnabled[2] = false;
		}
		if (this.hasColor) {
			if (this.boundBufferObject) {
				GL11.glColorPointer(4, GL11.GL_FLOAT, this.bufferStride, position);
				position += 16;
			} else {
				GL11.glColorPointer(4, this.bufferStride, this.systemBuffer.position(position));
				position += 4;
			}
			if (!attributeEnabled[3]) {
				GL11.glEnableClientState(GL11.GL_COLOR_ARRAY);
				attributeEnabled[3] = true;
			}
		} else if (attributeEnabled[3]) {
			GL11.glDisableClientState(GL11.GL_COLOR_ARRAY);
			attributeEnabled[3] = false;
		}
		if (this.hasIndex) {
			if (this.boundBufferObject) {
				// The per-vertex index data goes to generic attribute 7, and only from a buffer
				// object.
				GL20.glVertexAttribPointer(7, 4, GL11.GL_FLOAT, false, this.bufferStride, position);
				if (!attributeEnabled[4]) {
					GL20.glEnableVertexAttribArray(7);
					attributeEnabled[4] = true;
				}
				position += 16;
			} else {
				position += 4;
			}
		}
		if ((!this.hasIndex || !this.boundBufferObject) && attributeEnabled[4]) {
			GL20.glDisableVertexAttribArray(7);
			attributeEnabled[4] = false;
		}
		if (this.texCount0 > 0) {
			if (this.boundBufferObject) {
				GL11.glTexCoordPointer(this.texCount0, GL11.GL_FLOAT, this.bufferStride, position);
				position += this.texCount0 * 4;
			} else {
				GL11.glTexCoordPointer(this.texCount0, this.bufferStride, this.systemBuffer.position(position));
				position += this.texCount0;
			}
			if (!attributeEnabled[5]) {
				GL11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
				attributeEnabled[5] = true;
			}
		} else if (attributeEnabled[5]) {
			GL11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
			attributeEnabled[5] = false;
		}
		if (this.texCount1 > 0) {
			// The second coordinate set goes to texture unit 1; switching back to unit 0
			// afterwards keeps later client-state calls aimed at unit 0.
			GL13.glClientActiveTexture(GL13.GL_TEXTURE1);
			if (this.boundBufferObject) {
				GL11.glTexCoordPointer(this.texCount1, GL11.GL_FLOAT, this.bufferStride, position);
				position += this.texCount1 * 4;
			} else {
				GL11.glTexCoordPointer(this.texCount1, this.bufferStride, this.systemBuffer.position(position));
				position += this.texCount1;
			}
			if (!attributeEnabled[6]) {
				GL11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
				attributeEnabled[6] = true;
			}
			GL13.glClientActiveTexture(GL13.GL_TEXTURE0);
		} else if (attributeEnabled[6]) {
			GL13.glClientActiveTexture(GL13.GL_TEXTURE1);
			GL11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
			GL13.glClientActiveTexture(GL13.GL_TEXTURE0);
			attributeEnabled[6] = false;
		}
		if (!this.boundBufferObject) {
			// The position() calls above moved the buffer; rewinding resets it to 0 for the next
			// bind or upload.
			this.systemBuffer.rewind();
		}
		return true;
	}

	/**
	 * Creates a vertex array object and records generic attributes 0, 1, 2, 3, 7, 8 and 9 plus the
	 * fixed vertex pointer, with byte offsets in the same order as bind(). It needs this buffer
	 * bound to GL_ARRAY_BUFFER, and it unbinds the array object at the end so later state changes
	 * do not alter it.
	 */
	public void bindAttribs() {
		this.arrayObject = GL30.glGenVertexArrays();
		GL30.glBindVertexArray(this.arrayObject);
		int position = 0;
		if (this.hasCoords) {
			GL20.glEnableVertexAttribArray(0);
			GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, this.bufferStride, 0L);
			GL11.glVertexPointer(3, GL11.GL_FLOAT, this.bufferStride, 0L);
			position += 12;
		}
		if (this.hasWeight) {
			GL20.glEnableVertexAttribArray(1);
			GL20.glVertexAttribPointer(1, 4, GL11.GL_FLOAT, false, this.bufferStride, position);
			position += 16;
		}
		if (this.hasNorm) {
			GL20.glEnableVertexAttribArray(2);
			GL20.glVertexAttribPointer(2, 3, GL11.GL_FLOAT, false, this.bufferStride, position);
			position += 12;
		}
		if (this.hasColor) {
			GL20.glEnableVertexAttribArray(3);
			GL20.glVertexAttribPointer(3, 4, GL11.GL_FLOAT, false, this.bufferStride, position);
			position += 16;
		}
		if (this.hasIndex) {
			GL20.glEnableVertexAttribArray(7);
			GL20.glVertexAttribPointer(7, 4, GL11.GL_FLOAT, false, this.bufferStride, position);
			position += 16;
		}
		if (this.texCount0 > 0) {
			GL20.glEnableVertexAttribArray(8);
			GL20.glVertexAttribPointer(8, this.texCount0, GL11.GL_FLOAT, false, this.bufferStride, position);
			position += this.texCount0 * 4;
		}
		if (this.texCount1 > 0) {
			GL20.glEnableVertexAttribArray(9);
			GL20.glVertexAttribPointer(9, this.texCount1, GL11.GL_FLOAT, false, this.bufferStride, position);
			position += this.texCount1 * 4;
		}
		GL30.glBindVertexArray(0);
	}

	/**
	 * Does nothing off the GL thread. Otherwise it disables every array bind() may have enabled
	 * and clears the cache, so the next bind() enables everything it needs again.
	 */
	public static void unbind() {
		if (!Backend.isGLThread())
			return;
		if (Options.useVBO.inCore())
			GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
		else
			ARBBufferObject.glBindBufferARB(GL15.GL_ARRAY_BUFFER, 0);
		GL11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
		if (useGPU())
			GL20.glDisableVertexAttribArray(1);
		GL11.glDisableClientState(GL11.GL_NORMAL_ARRAY);
		GL11.glDisableClientState(GL11.GL_COLOR_ARRAY);
		if (useGPU())
			GL20.glDisableVertexAttribArray(7);
		GL11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		GL13.glClientActiveTexture(GL13.GL_TEXTURE1);
		GL11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		GL13.glClientActiveTexture(GL13.GL_TEXTURE0);

		for (int i=0; i<attributeEnabled.length; i++) {
			attributeEnabled[i] = false;
		}
	}

	/**
	 * Throws if the buffer is already locked or a lock is in progress. The returned buffer is the
	 * instance's own system buffer, so writes go straight into it, and marking it dirty makes
	 * unlock() upload them.
	 */
	public FloatBuffer lock() {
		if (!this.isLocked.compareAndSet(LOCK_STATUS_UNLOCKED, LOCK_STATUS_INPROGRESS))
			throw GameCrashedException.forFailure("VertexBuffer double locked");
		lockedBufferCount.incrementAndGet();
		
		if (this.systemBuffer == null)
			this.allocate();
		if (this.systemBuffer == null)
			throw GameCrashedException.forFailure("VertexBuffer system buffer failed to allocate in lock");
		
		this.systemDirty = true;
		
		this.isLocked.set(LOCK_STATUS_LOCKED);
		return this.systemBuffer;
	}

	public final FloatBuffer getSystemBuffer() {
		return this.systemBuffer;
	}

	/**
	 * Throws unless locked. If the upload is skipped because this is not the GL thread, the dirty
	 * flag stays set and the next bind() on the GL thread uploads instead. Rewinding leaves the
	 * buffer at float 0 for binding.
	 */
	public void unlock() {

		if (!this.isLocked.compareAndSet(LOCK_STATUS_LOCKED, LOCK_STATUS_INPROGRESS))
			throw GameCrashedException.forFailure("VertexBuffer unlocked without lock");
		if (this.allowGPU && this.systemDirty) {
			this.uploadToGPU();
		}
		this.systemBuffer.rewind();
		
		if (useMemoryStat)
		{
			memorySysModified.addAndGet(systemBuffer.capacity());
			memorySysModifiedUsage[usage.ordinal()].addAndGet(systemBuffer.capacity());
		}
		
		lockedBufferCount.decrementAndGet();
		this.isLocked.set(LOCK_STATUS_UNLOCKED);
	}

	/**
	 * Sends the whole system buffer with glBufferData each time, creating the buffer name only
	 * once. The dirty flag is cleared before the upload. The GPU total moves only by the change in
	 * size: growing from 4800 to 9600 bytes adds 4800.
	 */
	private void uploadToGPU() {
		if (!Backend.isGLThread())
			return;
		if (this.systemBuffer == null)
			return;

		systemDirty = false;
		if (this.bufferObject == 0) {
			if (Options.useVBO.inCore())
				this.bufferObject = GL15.glGenBuffers();
			else
				this.bufferObject = ARBBufferObject.glGenBuffersARB();
		}

		if (this.bufferObject != 0) {
			final long memoryNeeded = this.bufferStride * this.numVertex;
			this.systemBuffer.rewind();
			if (Options.useVBO.inCore()) {
				GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, this.bufferObject);
				GL15.glBufferData(GL15.GL_ARRAY_BUFFER, this.systemBuffer, this.isDynamic ? GL15.GL_DYNAMIC_DRAW : GL15.GL_STATIC_DRAW);
				GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
			} else {
				ARBBufferObject.glBindBufferARB(GL15.GL_ARRAY_BUFFER, this.bufferObject);
				ARBBufferObject.glBufferDataARB(GL15.GL_ARRAY_BUFFER, this.systemBuffer, this.isDynamic ? GL15.GL_DYNAMIC_DRAW : GL15.GL_STATIC_DRAW);
				ARBBufferObject.glBindBufferARB(GL15.GL_ARRAY_BUFFER, 0);
			}
			
			if (useMemoryStat)
				synchronized(memoryStatLock)
				{
					if (memoryNeeded != allocatedGPU)
					{
						memoryAllocatedGPU += (memoryNeeded - allocatedGPU);
						memoryAllocatedGPUUsage[usage.ordinal()] += (memoryNeeded - allocatedGPU);
						if (memoryAllocatedGPU > memoryPeakGPU)
							memoryPeakGPU = memoryAllocatedGPU;
						allocatedGPU = memoryNeeded;
					}
					memoryGPUModified.addAndGet(memoryNeeded);
					memoryGPUModifiedUsage[usage.ordinal()].addAndGet(memoryNeeded);
				}
		}

	}

	/**
	 * Does nothing if the count is unchanged and throws while locked. A count of zero or less
	 * becomes 1. Old contents are discarded, and the GPU copy is rebuilt on the next upload.
	 */
	public void resize(int num) {
		if (num == this.numVertex) {
			return;
		}
		if (this.isLocked.get() != LOCK_STATUS_UNLOCKED)
			throw GameCrashedException.forFailure("VertexBuffer resized during lock");
		deleteBuffers(true, true);
		this.numVertex = ((num > 0) ? num : 1);
		allocate();
	}

	public final int getNumVertex() {
		return this.numVertex;
	}

	public final int getNumComponents() {
		return this.numElements;
	}

	public final boolean hasCoords() {
		return this.hasCoords;
	}

	public final boolean hasWeights() {
		return this.hasWeight;
	}

	public final boolean hasNormals() {
		return this.hasNorm;
	}

	public final boolean hasColors() {
		return this.hasColor;
	}

	public final boolean hasIndex() {
		return this.hasIndex;
	}

	/**
	 * Only sets 0 and 1 exist; any other index yields 0.
	 */
	public final int getTexCount(int n) {
		if (n == 0) {
			return this.texCount0;
		}
		if (n == 1) {
			return this.texCount1;
		}
		return 0;
	}

	public final VertexBuffer reference() {
		++this.refCount;
		return this;
	}

	/**
	 * Frees storage only when the count reaches zero; later calls find nothing left to free.
	 */
	public void delete() {
		--this.refCount;
		if (this.refCount > 0) {
			return;
		}
		deleteBuffers(true, true);
		this.systemDirty = false;
	}

	/**
	 * Finalizers run off the GL thread, so GL objects freed here go to the deferred queue.
	 */
	@Override
	public void finalize() throws Throwable {
		deleteBuffers(true, true);
		super.finalize();
	}

	/**
	 * On the GL thread it deletes GL objects immediately and subtracts their bytes. Elsewhere it
	 * queues them with their byte size so deleteDeferred() subtracts it later. Either way the
	 * handles are cleared, so a second call does nothing.
	 */
	private void deleteBuffers(boolean deleteSystem, boolean deleteGPU) {
		
		if (deleteGPU && this.bufferObject != 0) {
			if (Backend.isGLThread())
			{
				if (Options.useVBO.inCore()) {
					GL15.glDeleteBuffers(bufferObject);
				} else {
					ARBBufferObject.glDeleteBuffersARB(bufferObject);
				}
				if (this.arrayObject != 0) {
					GL30.glDeleteVertexArrays(this.arrayObject);
				}
				
				this.bufferObject = 0;
				this.arrayObject = 0;
				if (useMemoryStat)
					synchronized(memoryStatLock)
					{
						memoryAllocatedGPU -= allocatedGPU;
						memoryAllocatedGPUUsage[usage.ordinal()] -= allocatedGPU;
						allocatedGPU = 0;
					}
			}
			else
			{
				// GL objects can only be deleted on the GL thread; queue them for deleteDeferred()
				synchronized(deferredDelete)
				{
					deferredDelete.add(new DeferDeleteBuffer(this.bufferObject, this.allocatedGPU, this.usage, this.arrayObject));
				}
			}
			this.bufferObject = 0;
			this.arrayObject = 0;
			this.allocatedGPU = 0;
		}
		
		if (deleteSystem && this.systemBuffer != null) {
			BufferUtil.deallocate(this.systemBuffer);
			this.systemBuffer = null;
			if (useMemoryStat)
				synchronized(memoryStatLock)
				{
					memoryAllocatedSystem -= allocatedSystem;
					allocatedSystem = 0;
				}
		}
		
	}
	
	
	/**
	 * Issues GL deletes without checking the thread, so it must run on the GL thread. The queue is
	 * copied and cleared under its lock, and the GL calls run after the lock is released.
	 */
	public static void deleteDeferred()
	{
		List<DeferDeleteBuffer> toDelete = null;
		synchronized(deferredDelete)
		{
			if (deferredDelete.size() > 0)
			{
				toDelete = new ArrayList<DeferDeleteBuffer>();
				toDelete.addAll(deferredDelete);
				deferredDelete.clear();
			}
		}
		if (toDelete == null)
			return;

		for (DeferDeleteBuffer buffer : toDelete)
		{
			if (Options.useVBO.inCore()) {
				GL15.glDeleteBuffers(buffer.buffer);
			} else {
				ARBBufferObject.glDeleteBuffersARB(buffer.buffer);
			}
			if (buffer.arrayObject != 0) {
				GL30.glDeleteVertexArrays(buffer.arrayObject);
			}

			
			if (useMemoryStat)
				synchronized(memoryStatLock)
				{
					memoryAllocatedGPU -= buffer.size;
					memoryAllocatedGPUUsage[buffer.usage.ordinal()] -= buffer.size;
				}
		}
	}

	private static boolean useGPU() {
		return !Options.useVBO.disabled();
	}
	
	/**
	 * Clears only the running modified counters; allocated totals and peaks are left as they are.
	 */
	public static void resetRunningCounters()
	{
		useMemoryStat = Options.debugsEnabled.value();
		memorySysModified.set(0);
		memoryGPUModified.set(0);
		for (int i = 0; i < memorySysModifiedUsage.length; i++)
		{
			memorySysModifiedUsage[i].set(0);
			memoryGPUModifiedUsage[i].set(0);
		}
	}
}
