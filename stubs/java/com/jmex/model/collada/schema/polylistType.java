// Stands in for the jME COLLADA schema binding (com.jmex.model.collada.schema), which no registry serves.
package com.jmex.model.collada.schema;

import org.w3c.dom.Element;

/**
 * A {@code <polylist>} element.
 */
public class polylistType extends PrimitiveElementType {
   polylistType(Element element) {
      super(element);
   }
}
