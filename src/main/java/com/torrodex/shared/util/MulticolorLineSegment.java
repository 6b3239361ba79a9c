package com.torrodex.shared.util;

/**
 * A piece of a chat line in one colour; the colour is a ColorDefinitions code.
 */
public final class MulticolorLineSegment {
   private final String text;
   private final byte color;

   public MulticolorLineSegment(final String text, final byte color) {
      this.text = text;
      this.color = color;
   }

   public String getText() {
      return this.text;
   }

   public byte getColor() {
      return this.color;
   }
}
