/*
 * Holds a block of 32-bit indices in a system-memory IntBuffer and, when VBOs are enabled, mirrors
 * it into a GL element array buffer object. Callers lock() to get the buffer and write indices,
 * then unlock(), which uploads on the GL thread; bind() uploads any data still pending and binds
 * the buffer object. Instances are reference counted through reference() and delete(). A GL buffer
 * freed off the GL thread is queued and later released by deleteDeferred() on the GL thread. Each
 * GL call chooses core GL15 or the ARB entry points from Options.useVBO.inCore(), and byte
 * counters are kept only when debugs are enabled.
 */
package com.torrodex.client.renderer.backend;

import com.torrodex.client.GameCrashedException;
import com.torrodex.client.options.Options;
import com.torrodex.client.util.BufferUtil;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.lwjgl.opengl.ARBBufferObject;
import org.lwjgl.opengl.GL15;

import static org.lwjgl.opengl.ARBBufferObject.GL_DYNAMIC_DRAW_ARB;
import static org.lwjgl.opengl.ARBBufferObject.GL_STATIC_DRAW_ARB;
import static org.lwjgl.opengl.ARBVertexBufferObject.GL_ELEMENT_ARRAY_BUFFER_ARB;
import static org.lwjgl.opengl.GL15.GL_DYNAMIC_DRAW;
import static org.lwjgl.opengl.GL15.GL_ELEMENT_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15.GL_STATIC_DRAW;

public final class IndexBuffer {

    // Static variables
    public static final boolean useMemoryStat = Options.debugsEnabled.value();
    /**
     * Guards the four static counters and the per-instance allocatedSystem and allocatedGPU
     * updates.
     */
    public static final Object memoryStatLock = new Object();
    public static long memoryAllocatedSystem = 0;
    public static long memoryPeakSystem = 0;
    public static long memoryAllocatedGPU = 0;
    public static long memoryPeakGPU = 0;
    /**
     * INPROGRESS is a transient state while lock() or unlock() runs, so a second lock or unlock in
     * that window fails its compareAndSet and throws.
     */
    private static int LOCK_STATUS_UNLOCKED = 0;
    private static int LOCK_STATUS_INPROGRESS = 1;
    private static int LOCK_STATUS_LOCKED = 2;

    // Private non-static variables
    private int bufferObject;
    /**
     * Count of 32-bit indices; byte sizes are 4 * numIndex.
     */
    private int numIndex;
    private final boolean isDynamic;
    /**
     * False whenever VBOs are disabled in options, whatever the caller asked for.
     */
    private final boolean allowGPU;
    private IntBuffer systemBuffer;
    private int refCount;
    /**
     * Set when the system copy may differ from the GPU copy; cleared only by uploadToGPU once it
     * actually runs.
     */
    private boolean systemDirty;
    
    /**
     * Bytes this instance last added to the global counters, so removal subtracts exactly that
     * amount.
     */
    private long allocatedSystem = 0;
    private long allocatedGPU = 0;
    private final AtomicInteger isLocked = new AtomicInteger(0);
    /**
     * Number of buffers, across all instances, currently between lock() and unlock().
     */
    private static final AtomicInteger lockedBufferCount = new AtomicInteger(0);

    /**
     * A GL buffer name and its byte size, waiting to be deleted on the GL thread.
     */
    private class DeferDeleteBuffer {
        int buffer;
        long size;

        DeferDeleteBuffer(int buffer, long size) {
            this.buffer = buffer;
            this.size = size;
        }
    }
    /**
     * Shared between threads; every access synchronizes on the list itself.
     */
    private static List<DeferDeleteBuffer> deferredDelete = new ArrayList<>();

    public static IndexBuffer create(int numIndex, boolean isDynamic, boolean allowGPU) {
        return new IndexBuffer(numIndex, isDynamic, allowGPU);
    }

    /**
     * Allocates nothing, so systemBuffer stays null until the first lock() or resize(); refCount
     * starts at 1, so one delete() frees the buffers.
     */
    private IndexBuffer(int numIndex, boolean isDynamic, boolean allowGPU) {
        this.numIndex = numIndex;
        this.isDynamic = isDynamic;
        this.refCount = 1;
        this.allowGPU = useGPU() && allowGPU;
        this.systemDirty = false;
    }

    private final void allocate() {
        // For example, 1000 indices give 4000 bytes.
        long dataSize = 4 * numIndex;

        // Frees any earlier system and GPU buffers first, so their bytes leave the counters before
        // the new size is added.
        deleteBuffers(true, true);
                
        systemBuffer = BufferUtil.newIntBuffer(numIndex);
        // A fresh buffer is marked dirty so the next unlock() or bind() uploads it.
        systemDirty = true;

        if (useMemoryStat) {
            synchronized(memoryStatLock) {
                // Plain assignment is enough because deleteBuffers has just reset allocatedSystem
                // to zero.
                allocatedSystem = dataSize;
                memoryAllocatedSystem += dataSize;
                if (memoryAllocatedSystem > memoryPeakSystem) {
                    memoryPeakSystem = memoryAllocatedSystem;
                }
            }
        }
    }

    public final boolean canRender() {
        return (systemBuffer != null);
    }

    /**
     * Returns true only when a buffer object is bound; otherwise, with VBOs enabled, it binds 0 so
     * no other element buffer stays bound.
     */
    public final boolean bind() {
        boolean ret = false;

        // An unlock() off the GL thread skips the upload but leaves systemDirty set, so the data
        // is uploaded here.
        if (allowGPU && systemDirty) {
            uploadToGPU();
        }

        if (bufferObject != 0) {
            if (Options.useVBO.inCore()) {
                GL15.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, bufferObject);
            } else {
                ARBBufferObject.glBindBufferARB(GL_ELEMENT_ARRAY_BUFFER_ARB, bufferObject);
            }
            ret = true;
        } else {
            if (useGPU()) {
                if (Options.useVBO.inCore()) {
                    GL15.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
                } else {
                    ARBBufferObject.glBindBufferARB(GL_ELEMENT_ARRAY_BUFFER_ARB, 0);
                }
            }
        }
        return ret;
    }

    public static void unbind() {
        if (!Backend.isGLThread()) {
            return;
        }

        if (useGPU()) {
            if (Options.useVBO.inCore()) {
                GL15.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
            } else {
                ARBBufferObject.glBindBufferARB(GL_ELEMENT_ARRAY_BUFFER_ARB, 0);
            }
        }
    }

    public final IntBuffer lock() {
        // Only the UNLOCKED to INPROGRESS change succeeds, so a buffer that is already locked, or
        // is mid-lock or mid-unlock, throws.
        if (!isLocked.compareAndSet(LOCK_STATUS_UNLOCKED, LOCK_STATUS_INPROGRESS)) {
            throw GameCrashedException.forFailure("IndexBuffer double locked");
        }

        lockedBufferCount.incrementAndGet();
        if (systemBuffer == null) allocate();
        if (systemBuffer == null) {
            throw GameCrashedException.forFailure("VertexBuffer system buffer failed to allocate in lock");
        }
        systemDirty = true;

        // Resets position to 0 and limit to capacity so the caller writes from the start; the
        // contents are kept.
        systemBuffer.clear();

        // Becomes LOCKED only after the buffer is allocated and reset.
        isLocked.set(LOCK_STATUS_LOCKED);

        return systemBuffer;
    }

    /**
     * Null before the first lock and after the buffers are deleted.
     */
    public final IntBuffer getSystemBuffer() {
        return systemBuffer;
    }

    public final void unlock() {
        // Throws unless the buffer is currently LOCKED.
        if (!isLocked.compareAndSet(LOCK_STATUS_LOCKED, LOCK_STATUS_INPROGRESS)) {
            throw GameCrashedException.forFailure("IndexBuffer unlocked without lock");
        }

        if (allowGPU && systemDirty) {
            uploadToGPU();
        }

        systemBuffer.clear();

        lockedBufferCount.decrementAndGet();

        isLocked.set(LOCK_STATUS_UNLOCKED);
    }

    private void uploadToGPU() {
        // Returns with systemDirty unchanged, so a later bind() on the GL thread retries.
        if (!Backend.isGLThread() || systemBuffer == null) {
            return;  // Not ready
        }

        // Cleared before the upload; if no buffer name can be generated, the data stays in system
        // memory until the buffer is marked dirty again.
        systemDirty = false;

        if (bufferObject == 0) {
            if (Options.useVBO.inCore()) {
                bufferObject = GL15.glGenBuffers();
            } else {
                bufferObject = ARBBufferObject.glGenBuffersARB();
            }
        }

        if (bufferObject != 0) {
            long dataSize = 4 * numIndex;
            // LWJGL uploads the buffer's remaining elements, so position 0 and limit at capacity
            // send all numIndex indices.
            systemBuffer.clear();

            if (Options.useVBO.inCore()) {
                GL15.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, bufferObject);
                GL15.glBufferData(GL_ELEMENT_ARRAY_BUFFER, systemBuffer, isDynamic ? GL_DYNAMIC_DRAW : GL_STATIC_DRAW);
                GL15.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
            } else {
                ARBBufferObject.glBindBufferARB(GL_ELEMENT_ARRAY_BUFFER_ARB, bufferObject);
                ARBBufferObject.glBufferDataARB(GL_ELEMENT_ARRAY_BUFFER_ARB, systemBuffer, isDynamic ? GL_DYNAMIC_DRAW_ARB : GL_STATIC_DRAW_ARB);
                ARBBufferObject.glBindBufferARB(GL_ELEMENT_ARRAY_BUFFER_ARB, 0);
            }

            if (useMemoryStat) {
                synchronized(memoryStatLock) {
                    // Adds only the change in size: re-uploading 4000 bytes over 4000 bytes leaves
                    // the total unchanged.
                    memoryAllocatedGPU += dataSize - allocatedGPU;
                    allocatedGPU = dataSize;
                    if (memoryAllocatedGPU > memoryPeakGPU) {
                        memoryPeakGPU = memoryAllocatedGPU;
                    }
                }
            }
        }
    }

    /**
     * Same count returns at once; otherwise both copies are dropped and a fresh, dirty system
     * buffer is allocated, with a count below 1 stored as 1. Throws unless unlocked.
     */
    public void resize(int num) {
        if (num == numIndex) {
            return;
        }

        if (isLocked.get() != LOCK_STATUS_UNLOCKED) {
            throw GameCrashedException.forFailure("IndexBuffer resized during lock");
        }

        deleteBuffers(true, true);

        numIndex = (num > 0 ? num : 1);

        allocate();
    }

    public final int getNumIndex() {
        return numIndex;
    }

    /**
     * Each call needs a matching delete() before the buffers are freed.
     */
    public final IndexBuffer reference() {
        refCount++;
        return this;
    }

    /**
     * Frees only when the count drops to zero or below; clearing systemDirty stops any later
     * upload attempt.
     */
    public void delete() {
        if (--refCount > 0) {
            return;
        }

        deleteBuffers(true, true);
        systemDirty = false;
    }

    @Override
    public void finalize() throws Throwable {
        deleteBuffers(true, true);
        super.finalize();
    }

    /**
     * On the GL thread the GL buffer is deleted at once; elsewhere the name and size are queued
     * for deleteDeferred, and memoryAllocatedGPU keeps those bytes until then. In both cases this
     * instance forgets the name.
     */
    private void deleteBuffers(boolean deleteSystem, boolean deleteGPU) {
        if (deleteGPU && bufferObject != 0) {
            if (Backend.isGLThread()) {
                if (Options.useVBO.inCore()) {
                    GL15.glDeleteBuffers(bufferObject);
                } else {
                    ARBBufferObject.glDeleteBuffersARB(bufferObject);
                }
                bufferObject = 0;

                if (useMemoryStat) {
                    synchronized(memoryStatLock) {
                        memoryAllocatedGPU -= allocatedGPU;
                        allocatedGPU = 0;
                    }
                }
            } else {
                synchronized(deferredDelete) {
                    deferredDelete.add(new DeferDeleteBuffer(bufferObject, allocatedGPU));
                }
            }

            bufferObject = 0;
            allocatedGPU = 0;
        }

        if (deleteSystem && systemBuffer != null) {
            BufferUtil.deallocate(systemBuffer);
            systemBuffer = null;

            if (useMemoryStat) {
                synchronized(memoryStatLock) {
                    memoryAllocatedSystem -= allocatedSystem;
                    allocatedSystem = 0;
                }
            }
        }
    }

    /**
     * Must run on the GL thread. It copies and empties the shared list under its lock, then issues
     * the GL deletes outside that lock so other threads can keep queuing.
     */
    public static void deleteDeferred() {
        List<DeferDeleteBuffer> todelete = null;
        synchronized(deferredDelete) {
            if (deferredDelete.size() > 0) {
                todelete = new ArrayList<>();
                todelete.addAll(deferredDelete);
                deferredDelete.clear();
            }
        }

        if (todelete == null) {
            return;
        }

        for (DeferDeleteBuffer b : todelete) {
            if (Options.useVBO.inCore()) {
                GL15.glDeleteBuffers(b.buffer);
            } else {
                ARBBufferObject.glDeleteBuffersARB(b.buffer);
            }
            if (useMemoryStat) {
                synchronized(memoryStatLock) {
                    memoryAllocatedGPU -= b.size;
                }
            }
        }
    }

    public final boolean inGPU() {
        return (bufferObject != 0);
    }

    private static boolean useGPU() {
        return !Options.useVBO.disabled();
    }

}
