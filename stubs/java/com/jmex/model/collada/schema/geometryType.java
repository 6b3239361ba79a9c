// Stands in for the jME COLLADA schema binding (com.jmex.model.collada.schema), which no registry serves.
package com.jmex.model.collada.schema;

/**
 * A {@code <geometry>} element.
 */
public class geometryType {
   public String getid() {
      throw new UnsupportedOperationException("not written yet");
   }

   public boolean hasmesh() {
      throw new UnsupportedOperationException("not written yet");
   }

   public int getmeshCount() {
      throw new UnsupportedOperationException("not written yet");
   }

   public meshType getmeshAt(int index) {
      throw new UnsupportedOperationException("not written yet");
   }
}
