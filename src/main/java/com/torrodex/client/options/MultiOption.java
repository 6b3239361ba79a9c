package com.torrodex.client.options;

import java.util.Set;

/**
 * A choice among labels; the value is the label index.
 */
public class MultiOption extends IntOption {
   /**
    * The labels, in index order.
    */
   public final String[] options;
   /**
    * The highest index.
    */
   public final int high;

   public MultiOption(final String key, final Set<Option> category, final int defaultValue, final String... options) {
      super(key, category, defaultValue);
      this.options = options;
      this.high = options.length - 1;
   }
}
