/*
 * Writes vectors and colours into flat float buffers and reads Vector3f back, using absolute get
 * and put calls that leave the buffer's position alone. Element i of a type with n components sits
 * at floats i*n to i*n+n-1.
 */
package com.torrodex.client.renderer.model.collada.util;

import com.torrodex.client.renderer.model.collada.importer.ColorRGBA;
import com.torrodex.math.Vector2f;
import com.torrodex.math.Vector3f;

import java.nio.FloatBuffer;

/**
 * Reads and writes vectors at an index of a float buffer (index * components).
 */
public final class BufferUtils {
   private BufferUtils() {
   }

   /**
    * Vertex 5 fills floats 15, 16 and 17; the buffer must hold at least index*3+3 floats, or put
    * throws IndexOutOfBoundsException.
    */
   public static void setInBuffer(Vector3f vector, FloatBuffer buffer, int index) {
      buffer.put(index * 3, vector.x);
      buffer.put(index * 3 + 1, vector.y);
      buffer.put(index * 3 + 2, vector.z);
   }

   public static void setInBuffer(Vector2f vector, FloatBuffer buffer, int index) {
      buffer.put(index * 2, vector.x);
      buffer.put(index * 2 + 1, vector.y);
   }

   /**
    * Colour 2 fills floats 8 to 11 in r, g, b, a order.
    */
   public static void setInBuffer(ColorRGBA color, FloatBuffer buffer, int index) {
      buffer.put(index * 4, color.r);
      buffer.put(index * 4 + 1, color.g);
      buffer.put(index * 4 + 2, color.b);
      buffer.put(index * 4 + 3, color.a);
   }

   /**
    * Reads the same three floats that the Vector3f setInBuffer writes and overwrites the vector's
    * x, y and z.
    */
   public static void populateFromBuffer(Vector3f vector, FloatBuffer buffer, int index) {
      vector.x = buffer.get(index * 3);
      vector.y = buffer.get(index * 3 + 1);
      vector.z = buffer.get(index * 3 + 2);
   }
}
