package com.torrodex.client.options;

import java.util.Set;

/**
 * A choice among labels; the value is the label index.
 */
public class MultiOption extends Option {
   private final int defaultValue;
   /**
    * The labels, in index order.
    */
   public final String[] options;
   /**
    * The highest index.
    */
   public final int high;
   private int value;

   public MultiOption(final String key, final Set<Option> category, final int defaultValue, final String... options) {
      super(key, category);
      this.defaultValue = defaultValue;
      this.options = options;
      this.high = options.length - 1;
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
