/*
 * Holds an on/off setting that starts at its default. setString reads the stored text regardless
 * of case, and valueString writes back "true" or "false", so a saved value loads unchanged.
 */
package com.torrodex.client.options;

import java.util.Set;

public class BooleanOption extends Option {
   private final boolean defaultValue;
   private boolean value;

   public BooleanOption(final String key, final Set<Option> category, final boolean defaultValue) {
      super(key, category);
      this.defaultValue = defaultValue;
      this.value = defaultValue;
   }

   public boolean value() {
      return this.value;
   }

   public void set(final boolean value) {
      this.value = value;
   }

   /**
    * Anything other than "true" or "false" gives the default.
    */
   @Override
   public void setString(final String value) {
      // For example, "TRUE" counts as true, while "yes" falls through to the default.
      if ("true".equalsIgnoreCase(value)) {
         this.value = true;
      } else if ("false".equalsIgnoreCase(value)) {
         this.value = false;
      } else {
         this.value = this.defaultValue;
      }
   }

   @Override
   public String valueString() {
      return String.valueOf(this.value);
   }
}
