// Stands in for the jME COLLADA schema binding (com.jmex.model.collada.schema), which no registry serves.
package com.jmex.model.collada.schema;

import java.math.BigInteger;

import org.w3c.dom.Element;

/**
 * A {@code <float_array>} element: its whitespace-separated content and count.
 */
public class float_arrayType extends ElementType {
   float_arrayType(Element element) {
      super(element);
   }

   public String getValue() {
      return text();
   }

   public BigInteger getcount() {
      return number("count", 0);
   }
}
