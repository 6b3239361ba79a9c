// Stands in for the jME COLLADA schema binding (com.jmex.model.collada.schema), which no registry serves.
package com.jmex.model.collada.schema;

import org.w3c.dom.Element;

/**
 * The {@code <library_controllers>} element; its {@code <controller>} children are read through {@link #getElement()}.
 */
public class library_controllersType extends ElementType {
   library_controllersType(Element element) {
      super(element);
   }
}
