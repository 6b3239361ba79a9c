/*
 * Holds a decimal setting with its default and its min and max bounds. setString parses the stored
 * text, and valueString writes it with String.valueOf, which Float.parseFloat reads back to the
 * same float.
 */
package com.torrodex.client.options;

import java.util.Set;

/**
 * A decimal number between min and max.
 */
public class FloatRangeOption extends Option {
   private final float defaultValue;
   private final float min;
   private final float max;
   private float value;

   public FloatRangeOption(final String key, final Set<Option> category, final float defaultValue, final float min, final float max) {
      super(key, category);
      this.defaultValue = defaultValue;
      this.min = min;
      this.max = max;
      this.value = defaultValue;
   }

   public float value() {
      return this.value;
   }

   /**
    * A value that is not a number gives the default.
    */
   @Override
   public void setString(final String value) {
      try {
         // Surrounding spaces are trimmed first, so " 0.5 " parses as 0.5.
         this.value = Float.parseFloat(value.trim());
      } catch (NumberFormatException e) {
         this.value = this.defaultValue;
      }
   }

   @Override
   public String valueString() {
      return String.valueOf(this.value);
   }
}
