/*
 * Holds a 64-bit whole-number setting with a default. setString parses the stored text, and
 * valueString writes it back as decimal text.
 */
package com.torrodex.client.options;

import java.util.Set;

public class LongOption extends Option {
   private final long defaultValue;
   private long value;

   public LongOption(final String key, final Set<Option> category, final long defaultValue) {
      super(key, category);
      this.defaultValue = defaultValue;
      this.value = defaultValue;
   }

   public long value() {
      return this.value;
   }

   /**
    * A value that is not a number gives the default (Options.checkOptionsVersion relies on this).
    */
   @Override
   public void setString(final String value) {
      try {
         // The text is trimmed first. Text such as "12a", or a number past the long range, falls
         // back to the default.
         this.value = Long.parseLong(value.trim());
      } catch (NumberFormatException e) {
         this.value = this.defaultValue;
      }
   }

   @Override
   public String valueString() {
      return String.valueOf(this.value);
   }
}
