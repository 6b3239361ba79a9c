/*
 * Base for the whole-number settings RangeOption and MultiOption. It keeps a default and a current
 * value, and setString and valueString convert between the value and its decimal text.
 */
package com.torrodex.client.options;

import java.util.Set;

/**
 * A whole-number setting.
 */
public abstract class IntOption extends Option {
   public final int defaultValue;
   private int value;

   IntOption(final String key, final Set<Option> category, final int defaultValue) {
      super(key, category);
      this.defaultValue = defaultValue;
      this.value = defaultValue;
   }

   public int value() {
      return this.value;
   }

   public void set(final int value) {
      this.value = value;
   }

   /**
    * A value that is not a number gives the default.
    */
   @Override
   public void setString(final String value) {
      try {
         // The text is trimmed first, so " 42" gives 42. Text such as "4.5", or a number beyond
         // the int range, throws and gives the default.
         this.value = Integer.parseInt(value.trim());
      } catch (NumberFormatException e) {
         this.value = this.defaultValue;
      }
   }

   @Override
   public String valueString() {
      return String.valueOf(this.value);
   }
}
