// Stands in for the jME COLLADA schema binding (com.jmex.model.collada.schema), which no registry serves.
package com.jmex.model.collada.schema;

import java.math.BigInteger;

import org.w3c.dom.Element;

/**
 * An {@code <accessor>} element; the stride is 1 when the attribute is left out.
 */
public class accessorType extends ElementType {
   accessorType(Element element) {
      super(element);
   }

   public BigInteger getcount() {
      return number("count", 0);
   }

   public BigInteger getstride() {
      return number("stride", 1);
   }
}
