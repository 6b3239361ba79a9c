// Stands in for the jME COLLADA schema binding (com.jmex.model.collada.schema), which no registry serves.
package com.jmex.model.collada.schema;

import java.math.BigInteger;

/**
 * A {@code <polylist>} element.
 */
public class polylistType {
   public boolean hasmaterial() {
      throw new UnsupportedOperationException("not written yet");
   }

   public String getmaterial() {
      throw new UnsupportedOperationException("not written yet");
   }

   public int getinputCount() {
      throw new UnsupportedOperationException("not written yet");
   }

   public inputType getinputAt(int index) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** The {@code <p>} index list. */
   public SchemaString getp() {
      throw new UnsupportedOperationException("not written yet");
   }

   public BigInteger getcount() {
      throw new UnsupportedOperationException("not written yet");
   }
}
