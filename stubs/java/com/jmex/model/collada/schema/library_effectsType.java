// Stands in for the jME COLLADA schema binding (com.jmex.model.collada.schema), which no registry serves.
package com.jmex.model.collada.schema;

import org.w3c.dom.Element;

/**
 * The {@code <library_effects>} element; its {@code <effect>} children are read through {@link #getElement()}.
 */
public class library_effectsType extends ElementType {
   library_effectsType(Element element) {
      super(element);
   }
}
