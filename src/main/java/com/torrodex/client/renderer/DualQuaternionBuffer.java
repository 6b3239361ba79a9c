package com.torrodex.client.renderer;

import com.torrodex.client.util.BufferUtil;

import java.nio.FloatBuffer;

/**
 * Bone transforms for GPU skinning as dual quaternions, 8 floats per node.
 */
public final class DualQuaternionBuffer {
   private static final int FLOATS_PER_NODE = 8;

   public FloatBuffer buffer;
   private int numNodes;

   public DualQuaternionBuffer(int numNodes) {
      this.numNodes = numNodes;
      this.buffer = BufferUtil.newFloatBuffer(numNodes * FLOATS_PER_NODE);
   }

   /**
    * The buffer is replaced by a larger one when it cannot hold numNodes nodes.
    */
   public void setNumNodes(int numNodes) {
      if (numNodes * FLOATS_PER_NODE > buffer.capacity()) {
         BufferUtil.deallocate(buffer);
         buffer = BufferUtil.newFloatBuffer(numNodes * FLOATS_PER_NODE);
      }
      this.numNodes = numNodes;
   }

   /**
    * Stores the node's rotation (qx, qy, qz, qw) and translation (tx, ty, tz) as a dual quaternion.
    */
   public void setNodeTransform(int node, float qx, float qy, float qz, float qw, float tx, float ty, float tz) {
      int i = node * FLOATS_PER_NODE;
      buffer.put(i, qx);
      buffer.put(i + 1, qy);
      buffer.put(i + 2, qz);
      buffer.put(i + 3, qw);
      // Dual part: half the translation quaternion (t, 0) times the rotation.
      buffer.put(i + 4, 0.5f * (qw * tx + ty * qz - tz * qy));
      buffer.put(i + 5, 0.5f * (qw * ty + tz * qx - tx * qz));
      buffer.put(i + 6, 0.5f * (qw * tz + tx * qy - ty * qx));
      buffer.put(i + 7, -0.5f * (tx * qx + ty * qy + tz * qz));
   }

   public void destroy() {
      if (buffer != null) {
         BufferUtil.deallocate(buffer);
         buffer = null;
      }
   }
}
