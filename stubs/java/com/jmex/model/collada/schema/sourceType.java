// Stands in for the jME COLLADA schema binding (com.jmex.model.collada.schema), which no registry serves.
package com.jmex.model.collada.schema;

/**
 * A {@code <source>} element.
 */
public class sourceType {
   public String getid() {
      throw new UnsupportedOperationException("not written yet");
   }

   public boolean hasfloat_array() {
      throw new UnsupportedOperationException("not written yet");
   }

   public float_arrayType getfloat_array() {
      throw new UnsupportedOperationException("not written yet");
   }

   public boolean hastechnique_common() {
      throw new UnsupportedOperationException("not written yet");
   }

   public technique_commonType gettechnique_common() {
      throw new UnsupportedOperationException("not written yet");
   }
}
