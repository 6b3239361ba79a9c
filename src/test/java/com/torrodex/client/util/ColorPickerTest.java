/*
 * Opens a GL window once, then draws two rectangles into a 4×4 pick area. Each rectangle takes the
 * colour that ColorPicker gives for the names pushed when it is queued. colorAnalyze reads the
 * area back and returns the number of hits, and HitNamesData reads the select buffer one chunk per
 * hit.
 */
package com.torrodex.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrodex.client.GLWindow;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.HitNamesData;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ColorPickerTest {
   @BeforeAll
   static void window() throws Exception {
      GLWindow.open();
      ColorPicker.init();
   }

   @Test
   void namesDrawnInThePickAreaAreReadBackAsChunks() {
      // The viewport and the orthographic projection both span 4 units, so one model unit is one
      // pixel.
      ColorPicker.getPipeline().setViewport(0, 0, 4, 4);
      ColorPicker.getPipeline().clear(true, true, Color.BLACK, 1.0f);
      Queue queue = ColorPicker.getQueue();
      queue.clear();
      queue.getProjectionMatrix().orthoProjection(0.0f, 4.0f, 0.0f, 4.0f, -1.0f, 1.0f);
      Matrix model = new Matrix();

      ColorPicker.colorBegin();
      ColorPicker.pushName(1);
      ColorPicker.pushName(7);
      ColorPicker.pushName(9);
      model.scaleAndTranslate2D(0.0f, 0.0f, 3.0f, 4.0f);
      // colorCurrent is read while 1, 7 and 9 are pushed, so this rectangle's colour stands for
      // that name stack.
      queue.queue(Primitive.createColoredSquare2D(ColorPicker.colorCurrent()), model);
      ColorPicker.popName();
      ColorPicker.popName();
      // Each push is matched by a pop before the next set of names is pushed.
      ColorPicker.popName();
      ColorPicker.pushName(3);
      ColorPicker.pushName(99);
      // This 1×4 strip and the 3×4 rectangle together cover all 16 pixels: 12 for the first and 4
      // for the second.
      model.scaleAndTranslate2D(3.0f, 0.0f, 1.0f, 4.0f);
      queue.queue(Primitive.createColoredSquare2D(ColorPicker.colorCurrent()), model);
      ColorPicker.popName();
      ColorPicker.popName();
      ColorPicker.colorEnd();
      assertTrue(ColorPicker.getPipeline().flush());

      int hits = ColorPicker.colorAnalyze();
      assertEquals(2, hits);
      HitNamesData names = new HitNamesData(ColorPicker.getSelectBuffer(), hits);
      // The tile (1, x 7, y 9) covers most of the area, so it comes first.
      names.nextChunk();
      assertEquals(1, names.next());
      assertEquals(7, names.next());
      assertEquals(9, names.next());
      // next returns -1 once the current chunk's names run out.
      assertEquals(-1, names.next());
      assertTrue(names.hasNextChunk());
      names.nextChunk();
      assertEquals(3, names.next());
      assertEquals(99, names.next());
      assertFalse(names.hasNextChunk());
   }
}
