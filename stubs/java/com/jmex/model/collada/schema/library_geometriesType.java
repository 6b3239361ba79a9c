// Stands in for the jME COLLADA schema binding (com.jmex.model.collada.schema), which no registry serves.
package com.jmex.model.collada.schema;

/**
 * The {@code <library_geometries>} element.
 */
public class library_geometriesType {
   public int getgeometryCount() {
      throw new UnsupportedOperationException("not written yet");
   }

   public geometryType getgeometryAt(int index) {
      throw new UnsupportedOperationException("not written yet");
   }
}
