// Stands in for the jME COLLADA schema binding (com.jmex.model.collada.schema), which no registry serves.
package com.jmex.model.collada.schema;

import org.w3c.dom.Element;

/**
 * The {@code <library_materials>} element; its {@code <material>} children are read through {@link #getElement()}.
 */
public class library_materialsType extends ElementType {
   library_materialsType(Element element) {
      super(element);
   }
}
