// Stands in for the jME COLLADA schema binding (com.jmex.model.collada.schema), which no registry serves.
package com.jmex.model.collada.schema;

/**
 * The {@code <vertices>} element of a mesh.
 */
public class verticesType {
   public String getid() {
      throw new UnsupportedOperationException("not written yet");
   }

   public boolean hasinput() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** The first {@code <input>}. */
   public inputType getinput() {
      throw new UnsupportedOperationException("not written yet");
   }

   public int getinputCount() {
      throw new UnsupportedOperationException("not written yet");
   }

   public inputType getinputAt(int index) {
      throw new UnsupportedOperationException("not written yet");
   }
}
