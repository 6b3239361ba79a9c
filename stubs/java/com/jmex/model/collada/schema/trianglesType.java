// Stands in for the jME COLLADA schema binding (com.jmex.model.collada.schema), which no registry serves.
package com.jmex.model.collada.schema;

import org.w3c.dom.Element;

/**
 * A {@code <triangles>} element.
 */
public class trianglesType extends PrimitiveElementType {
   trianglesType(Element element) {
      super(element);
   }
}
