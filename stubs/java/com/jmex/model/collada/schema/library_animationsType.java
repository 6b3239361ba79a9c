// Stands in for the jME COLLADA schema binding (com.jmex.model.collada.schema), which no registry serves.
package com.jmex.model.collada.schema;

import org.w3c.dom.Element;

/**
 * The {@code <library_animations>} element; its {@code <animation>} children are read through {@link #getElement()}.
 */
public class library_animationsType extends ElementType {
   library_animationsType(Element element) {
      super(element);
   }
}
