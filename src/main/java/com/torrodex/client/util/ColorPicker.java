package com.torrodex.client.util;

import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.backend.Pipeline;
import com.torrodex.client.renderer.backend.Queue;

import java.nio.IntBuffer;

/**
 * Picking by colour: between colorBegin and colorEnd each pickable is drawn in a colour made from
 * the current name (pushName/popName), and colorAnalyze reads back which names were hit.
 */
public final class ColorPicker {
   private ColorPicker() {
   }

   public static void init() {
      throw new UnsupportedOperationException("not written yet");
   }

   public static Pipeline getPipeline() {
      throw new UnsupportedOperationException("not written yet");
   }

   public static Queue getQueue() {
      throw new UnsupportedOperationException("not written yet");
   }

   public static void colorBegin() {
      throw new UnsupportedOperationException("not written yet");
   }

   public static void colorEnd() {
      throw new UnsupportedOperationException("not written yet");
   }

   public static void pushName(final int name) {
      throw new UnsupportedOperationException("not written yet");
   }

   public static void popName() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * @return the colour that encodes the current name
    */
   public static Color colorCurrent() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * @return the number of hits found in the picked area
    */
   public static int colorAnalyze() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * @return the hit records filled by colorAnalyze
    */
   public static IntBuffer getSelectBuffer() {
      throw new UnsupportedOperationException("not written yet");
   }
}
