// Stands in for the jME COLLADA schema binding (com.jmex.model.collada.schema), which no registry serves.
package com.jmex.model.collada.schema;

import java.math.BigInteger;

/**
 * A {@code <float_array>} element: its whitespace-separated content and count.
 */
public class float_arrayType {
   public String getValue() {
      throw new UnsupportedOperationException("not written yet");
   }

   public BigInteger getcount() {
      throw new UnsupportedOperationException("not written yet");
   }
}
