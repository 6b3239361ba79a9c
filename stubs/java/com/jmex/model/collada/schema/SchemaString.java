// Stands in for the jME COLLADA schema binding (com.jmex.model.collada.schema), which no registry serves.
package com.jmex.model.collada.schema;

/**
 * A text value of the document (an attribute or an element's content).
 */
public class SchemaString {
   private final String value;

   public SchemaString(String value) {
      this.value = value;
   }

   public String getValue() {
      return value;
   }

   @Override
   public String toString() {
      return value;
   }
}
