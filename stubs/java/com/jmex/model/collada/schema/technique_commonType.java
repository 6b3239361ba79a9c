// Stands in for the jME COLLADA schema binding (com.jmex.model.collada.schema), which no registry serves.
package com.jmex.model.collada.schema;

/**
 * The {@code <technique_common>} element of a source.
 */
public class technique_commonType {
   public accessorType getaccessor() {
      throw new UnsupportedOperationException("not written yet");
   }
}
