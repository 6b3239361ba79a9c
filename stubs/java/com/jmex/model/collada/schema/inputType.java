// Stands in for the jME COLLADA schema binding (com.jmex.model.collada.schema), which no registry serves.
package com.jmex.model.collada.schema;

import java.math.BigInteger;

/**
 * An {@code <input>} element: semantic, source reference ("#id"), offset and set.
 */
public class inputType {
   public boolean hassemantic() {
      throw new UnsupportedOperationException("not written yet");
   }

   public String getsemantic() {
      throw new UnsupportedOperationException("not written yet");
   }

   public SchemaString getsource() {
      throw new UnsupportedOperationException("not written yet");
   }

   public BigInteger getoffset() {
      throw new UnsupportedOperationException("not written yet");
   }

   public BigInteger getset() {
      throw new UnsupportedOperationException("not written yet");
   }
}
