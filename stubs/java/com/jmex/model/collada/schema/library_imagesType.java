// Stands in for the jME COLLADA schema binding (com.jmex.model.collada.schema), which no registry serves.
package com.jmex.model.collada.schema;

import org.w3c.dom.Element;

/**
 * The {@code <library_images>} element; its {@code <image>} children are read through {@link #getElement()}.
 */
public class library_imagesType extends ElementType {
   library_imagesType(Element element) {
      super(element);
   }
}
