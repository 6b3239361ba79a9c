package com.torrodex.client.renderer.gui.text;

import com.torrodex.client.renderer.backend.Queue;

import java.awt.Font;

/**
 * Font for registry names that have no SimpleTextFont of their own.
 */
public class GuiTextFont extends TextFont {
   private final Font font;

   public GuiTextFont(Font font) {
      this.font = font;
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
