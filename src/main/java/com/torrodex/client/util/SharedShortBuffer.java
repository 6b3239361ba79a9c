/*
 * Reference-counts a short buffer: the constructor holds the first reference, reference() adds
 * one, and release() deallocates the buffer when the count reaches zero.
 */
package com.torrodex.client.util;

import java.nio.ShortBuffer;

public class SharedShortBuffer
{
    public ShortBuffer buffer;
    private int refCount;
    
    public SharedShortBuffer(final ShortBuffer buffer) {
        this.refCount = 0;
        this.buffer = buffer;
        this.refCount = 1;
    }
    
    public final void reference() {
        if (this.refCount > 0) {
            ++this.refCount;
        }
    }
    
    /**
     * Frees only on the transition to zero; later calls make the count negative without freeing
     * again.
     */
    public final void release() {
        if (--this.refCount == 0) {
            if (this.buffer != null) {
                BufferUtil.deallocate(this.buffer);
            }
            this.buffer = null;
        }
    }
    
    public final int getRefCount() {
        return this.refCount;
    }
}
