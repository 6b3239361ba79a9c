/*
 * Holds a text setting. setString and valueString pass the text through unchanged, so value()
 * returns exactly what was stored, with no default to fall back to.
 */
package com.torrodex.client.options;

import java.util.Set;

public class StringOption extends Option {
   private String value;

   public StringOption(final String key, final Set<Option> category, final String defaultValue) {
      super(key, category);
      this.value = defaultValue;
   }

   public String value() {
      return this.value;
   }

   @Override
   public void setString(final String value) {
      this.value = value;
   }

   @Override
   public String valueString() {
      return this.value;
   }
}
