// Stands in for the jME COLLADA schema binding (com.jmex.model.collada.schema), which no registry serves.
package com.jmex.model.collada.schema;

import org.w3c.dom.Element;

/**
 * A {@code <source>} element.
 */
public class sourceType extends ElementType {
   sourceType(Element element) {
      super(element);
   }

   public String getid() {
      return attr("id");
   }

   public boolean hasfloat_array() {
      return has("float_array");
   }

   public float_arrayType getfloat_array() {
      return new float_arrayType(child("float_array"));
   }

   public boolean hastechnique_common() {
      return has("technique_common");
   }

   public technique_commonType gettechnique_common() {
      return new technique_commonType(child("technique_common"));
   }
}
