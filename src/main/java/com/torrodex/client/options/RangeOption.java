/*
 * Gives an IntOption a min and max, which RangeOptionWidget uses as its slider's ends; storing and
 * parsing are left to IntOption.
 */
package com.torrodex.client.options;

import java.util.Set;

/**
 * A whole number between min and max.
 */
public class RangeOption extends IntOption {
   public final int min;
   public final int max;

   public RangeOption(final String key, final Set<Option> category, final int defaultValue, final int min, final int max) {
      super(key, category, defaultValue);
      this.min = min;
      this.max = max;
   }
}
