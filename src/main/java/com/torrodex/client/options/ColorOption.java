package com.torrodex.client.options;

import java.util.Set;

/**
 * An RGB colour, components 0 to 1. Stored as the components separated by commas.
 */
public class ColorOption extends Option {
   private final float[] defaultValue;
   private float[] value;

   public ColorOption(final String key, final Set<Option> category, final float[] defaultValue) {
      super(key, category);
      this.defaultValue = defaultValue.clone();
      this.value = defaultValue.clone();
   }

   /**
    * Returns a copy of the components.
    */
   public float[] value() {
      return this.value.clone();
   }

   /**
    * Text that does not hold as many numbers as the default gives the default.
    */
   @Override
   public void setString(final String value) {
      final String[] parts = value.split(",");
      if (parts.length != this.defaultValue.length) {
         this.value = this.defaultValue.clone();
         return;
      }
      final float[] parsed = new float[parts.length];
      try {
         for (int i = 0; i < parts.length; i++) {
            parsed[i] = Float.parseFloat(parts[i].trim());
         }
      } catch (NumberFormatException e) {
         this.value = this.defaultValue.clone();
         return;
      }
      this.value = parsed;
   }

   @Override
   public String valueString() {
      final StringBuilder sb = new StringBuilder();
      for (int i = 0; i < this.value.length; i++) {
         if (i > 0) {
            sb.append(',');
         }
         sb.append(this.value[i]);
      }
      return sb.toString();
   }
}
