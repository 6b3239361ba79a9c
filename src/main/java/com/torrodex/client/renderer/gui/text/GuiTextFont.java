package com.torrodex.client.renderer.gui.text;

import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.backend.Queue;

import java.awt.Font;

/**
 * Font for registry names that have no SimpleTextFont of their own. It draws through a
 * SimpleTextFont of its font; a name without a font ("hugeheader") gets a bold font twice the
 * header size.
 */
public class GuiTextFont extends TextFont {
   private final SimpleTextFont font;

   public GuiTextFont(Font font) {
      this.font = new SimpleTextFont(font != null ? font : new Font("SansSerif", Font.BOLD, 2 * Options.fontSizeHeader.value()), false);
   }

   @Override
   public void moveTo(int x, int y) {
      font.moveTo(x, y);
   }

   @Override
   public int paint(Queue queue, String text, float r, float g, float b, float alpha) {
      return font.paint(queue, text, r, g, b, alpha);
   }

   @Override
   public int getWidth(String text) {
      return font.getWidth(text);
   }

   @Override
   public int getWidth(char[] chars, int offset, int length) {
      return font.getWidth(chars, offset, length);
   }

   @Override
   public int getHeight() {
      return font.getHeight();
   }

   @Override
   public int getDescent() {
      return font.getDescent();
   }

   @Override
   public int getAscent() {
      return font.getAscent();
   }

   @Override
   public int getLeading() {
      return font.getLeading();
   }
}
