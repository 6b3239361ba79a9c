// Stands in for the jME COLLADA schema binding (com.jmex.model.collada.schema), which no registry serves.
package com.jmex.model.collada.schema;

import java.math.BigInteger;

/**
 * An {@code <accessor>} element.
 */
public class accessorType {
   public BigInteger getcount() {
      throw new UnsupportedOperationException("not written yet");
   }

   public BigInteger getstride() {
      throw new UnsupportedOperationException("not written yet");
   }
}
