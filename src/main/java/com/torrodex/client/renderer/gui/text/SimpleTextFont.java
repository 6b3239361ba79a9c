package com.torrodex.client.renderer.gui.text;

import com.torrodex.client.renderer.backend.Queue;

import java.awt.Font;

/**
 * The text font of the GUI: glyphs of an AWT font drawn as textured quads.
 */
public class SimpleTextFont extends TextFont {
   private final Font font;
   /** Whether this is the "default" font of the registry. */
   private final boolean isDefault;

   public SimpleTextFont(Font font, boolean isDefault) {
      this.font = font;
      this.isDefault = isDefault;
   }

   @Override
   public void moveTo(int x, int y) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public int paint(Queue queue, String text, float r, float g, float b, float alpha) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public int getWidth(String text) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public int getWidth(char[] chars, int offset, int length) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public int getHeight() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public int getDescent() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public int getAscent() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public int getLeading() {
      throw new UnsupportedOperationException("not written yet");
   }
}
