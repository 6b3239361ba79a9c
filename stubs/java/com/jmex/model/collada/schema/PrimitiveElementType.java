// Stands in for the jME COLLADA schema binding (com.jmex.model.collada.schema), which no registry serves.
package com.jmex.model.collada.schema;

import java.math.BigInteger;

import org.w3c.dom.Element;

/**
 * What {@code <triangles>} and {@code <polylist>} elements share: a material, inputs and the
 * {@code <p>} index list.
 */
public abstract class PrimitiveElementType extends ElementType {
   PrimitiveElementType(Element element) {
      super(element);
   }

   public boolean hasmaterial() {
      return attr("material") != null;
   }

   public String getmaterial() {
      return attr("material");
   }

   public int getinputCount() {
      return children("input").size();
   }

   public inputType getinputAt(int index) {
      return new inputType(childAt("input", index));
   }

   /** The {@code <p>} index list. */
   public SchemaString getp() {
      return new SchemaString(child("p").getTextContent());
   }

   public BigInteger getcount() {
      return number("count", 0);
   }
}
