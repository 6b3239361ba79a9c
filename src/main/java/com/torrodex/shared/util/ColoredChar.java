package com.torrodex.shared.util;

/**
 * One character with a ColorDefinitions colour code.
 */
public final class ColoredChar {
   public final char chr;
   public final byte color;

   public ColoredChar(final char chr, final byte color) {
      this.chr = chr;
      this.color = color;
   }
}
