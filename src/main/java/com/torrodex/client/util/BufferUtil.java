package com.torrodex.client.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * Direct buffers in native byte order, as OpenGL needs them. The new*Buffer methods and clone
 * count the bytes they hand out, and deallocate takes them off again: memoryAllocated is what is
 * held now, memoryPeak the most ever held, memoryRunning all bytes ever handed out. floatBuffer
 * and wrap make short-lived buffers that are not counted.
 */
public final class BufferUtil {
   public static long memoryAllocated;
   public static long memoryPeak;
   public static long memoryRunning;

   private BufferUtil() {
   }

   private static ByteBuffer allocate(final int bytes) {
      return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
   }

   private static synchronized void allocated(final long bytes) {
      memoryAllocated += bytes;
      memoryRunning += bytes;
      if (memoryAllocated > memoryPeak) {
         memoryPeak = memoryAllocated;
      }
   }

   private static synchronized void released(final long bytes) {
      memoryAllocated -= bytes;
   }

   public static ByteBuffer newByteBuffer(final int size) {
      allocated(size);
      return allocate(size);
   }

   public static ShortBuffer newShortBuffer(final int size) {
      allocated(size * 2L);
      return allocate(size * 2).asShortBuffer();
   }

   public static IntBuffer newIntBuffer(final int size) {
      allocated(size * 4L);
      return allocate(size * 4).asIntBuffer();
   }

   public static FloatBuffer newFloatBuffer(final int size) {
      allocated(size * 4L);
      return allocate(size * 4).asFloatBuffer();
   }

   public static void deallocate(final ByteBuffer buffer) {
      released(buffer.capacity());
   }

   public static void deallocate(final ShortBuffer buffer) {
      released(buffer.capacity() * 2L);
   }

   public static void deallocate(final IntBuffer buffer) {
      released(buffer.capacity() * 4L);
   }

   public static void deallocate(final FloatBuffer buffer) {
      released(buffer.capacity() * 4L);
   }

   /**
    * A counted copy of the whole buffer, with the same position and limit.
    */
   public static FloatBuffer clone(final FloatBuffer source) {
      final FloatBuffer copy = newFloatBuffer(source.capacity());
      final FloatBuffer all = source.duplicate();
      all.clear();
      copy.put(all);
      copy.limit(source.limit());
      copy.position(source.position());
      return copy;
   }

   public static FloatBuffer floatBuffer(final int size) {
      return allocate(size * 4).asFloatBuffer();
   }

   /**
    * @return the values in a buffer ready to read
    */
   public static FloatBuffer wrap(final float... values) {
      final FloatBuffer buffer = floatBuffer(values.length);
      buffer.put(values);
      buffer.flip();
      return buffer;
   }

   public static DoubleBuffer wrap(final double... values) {
      final DoubleBuffer buffer = allocate(values.length * 8).asDoubleBuffer();
      buffer.put(values);
      buffer.flip();
      return buffer;
   }

   public static IntBuffer wrap(final int[] values) {
      final IntBuffer buffer = allocate(values.length * 4).asIntBuffer();
      buffer.put(values);
      buffer.flip();
      return buffer;
   }

   /**
    * Clears the values to 0.
    */
   public static void unwrap(final float[] values) {
      Arrays.fill(values, 0.0f);
   }
}
