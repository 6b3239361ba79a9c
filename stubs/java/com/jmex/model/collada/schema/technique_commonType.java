// Stands in for the jME COLLADA schema binding (com.jmex.model.collada.schema), which no registry serves.
package com.jmex.model.collada.schema;

import org.w3c.dom.Element;

/**
 * The {@code <technique_common>} element of a source.
 */
public class technique_commonType extends ElementType {
   technique_commonType(Element element) {
      super(element);
   }

   public accessorType getaccessor() {
      return new accessorType(child("accessor"));
   }
}
