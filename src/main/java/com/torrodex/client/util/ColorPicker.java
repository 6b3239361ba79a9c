package com.torrodex.client.util;

import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.backend.Offscreen;
import com.torrodex.client.renderer.backend.Pipeline;
import com.torrodex.client.renderer.backend.Queue;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.opengl.GL11;

/**
 * Picking by colour: between colorBegin and colorEnd each pickable is drawn in a colour made from
 * the current name (pushName/popName), and colorAnalyze reads back which names were hit. The pick
 * is drawn into a 4x4 offscreen target; colour 0 (black) is nothing. Names are recorded per
 * distinct name stack, numbered from 1 in the colour's red, green and blue bytes.
 */
public final class ColorPicker {
   private static final int SIZE = 4;

   private static Offscreen target;
   private static Pipeline pipeline;
   private static Queue queue;
   private static final int[] stack = new int[64];
   private static int depth;
   /** Name stacks by colour id - 1. */
   private static final List<int[]> records = new ArrayList<>();
   private static boolean stackChanged = true;
   private static final Color current = new Color();
   private static IntBuffer selectBuffer = BufferUtil.newIntBuffer(1024);
   private static final ByteBuffer pixels = BufferUtil.newByteBuffer(SIZE * SIZE * 4);

   private ColorPicker() {
   }

   /** Creates the pick target, pipeline and queue; on the GL thread. */
   public static void init() {
      target = new Offscreen();
      target.init(SIZE, SIZE, true, false, false, false, false);
      pipeline = new Pipeline(target);
      queue = new Queue(1024, false);
      pipeline.addQueue(Queue.QUEUE_TERRAIN, queue);
   }

   public static Pipeline getPipeline() {
      return pipeline;
   }

   public static Queue getQueue() {
      return queue;
   }

   /** Starts a pick: no names recorded, empty name stack. */
   public static void colorBegin() {
      records.clear();
      depth = 0;
      stackChanged = true;
   }

   public static void colorEnd() {
      depth = 0;
   }

   public static void pushName(final int name) {
      stack[depth++] = name;
      stackChanged = true;
   }

   public static void popName() {
      depth--;
      stackChanged = true;
   }

   /**
    * @return the colour that encodes the current name stack
    */
   public static Color colorCurrent() {
      if (stackChanged) {
         int[] names = new int[depth];
         System.arraycopy(stack, 0, names, 0, depth);
         int id = 0;
         for (int i = 0; i < records.size() && id == 0; i++) {
            if (Arrays.equals(records.get(i), names)) {
               id = i + 1;
            }
         }
         if (id == 0) {
            records.add(names);
            id = records.size();
         }
         current.set((id & 255) / 255.0f, (id >> 8 & 255) / 255.0f, (id >> 16 & 255) / 255.0f, 1.0f);
         stackChanged = false;
      }
      return new Color(current);
   }

   /**
    * Reads the pick target and fills the select buffer with one chunk (name count, then names)
    * per name stack seen, the most covered first.
    *
    * @return the number of hits found in the picked area
    */
   public static int colorAnalyze() {
      pixels.clear();
      target.activate();
      GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
      target.readPixels(0, 0, SIZE, SIZE, pixels);
      target.deactivate();
      Map<Integer, Integer> coverage = new LinkedHashMap<>();
      for (int i = 0; i < SIZE * SIZE; i++) {
         int id = (pixels.get(i * 3) & 255) | (pixels.get(i * 3 + 1) & 255) << 8 | (pixels.get(i * 3 + 2) & 255) << 16;
         if (id > 0 && id <= records.size()) {
            coverage.merge(id, 1, Integer::sum);
         }
      }
      List<Integer> hits = new ArrayList<>(coverage.keySet());
      hits.sort((a, b) -> coverage.get(b) - coverage.get(a));
      int size = 0;
      for (int id : hits) {
         size += 1 + records.get(id - 1).length;
      }
      if (size > selectBuffer.capacity()) {
         BufferUtil.deallocate(selectBuffer);
         selectBuffer = BufferUtil.newIntBuffer(size);
      }
      selectBuffer.clear();
      for (int id : hits) {
         int[] names = records.get(id - 1);
         selectBuffer.put(names.length);
         selectBuffer.put(names);
      }
      selectBuffer.flip();
      return hits.size();
   }

   /**
    * @return the hit records filled by colorAnalyze
    */
   public static IntBuffer getSelectBuffer() {
      return selectBuffer;
   }
}
