// Stands in for the jME COLLADA schema binding (com.jmex.model.collada.schema), which no registry serves.
package com.jmex.model.collada.schema;

import java.math.BigInteger;

import org.w3c.dom.Element;

/**
 * An {@code <input>} element: semantic, source reference ("#id"), offset and set (both 0 when
 * left out).
 */
public class inputType extends ElementType {
   inputType(Element element) {
      super(element);
   }

   public boolean hassemantic() {
      return attr("semantic") != null;
   }

   public String getsemantic() {
      return attr("semantic");
   }

   public SchemaString getsource() {
      return new SchemaString(attr("source"));
   }

   public BigInteger getoffset() {
      return number("offset", 0);
   }

   public BigInteger getset() {
      return number("set", 0);
   }
}
