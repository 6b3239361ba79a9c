// Stands in for the jME COLLADA schema binding (com.jmex.model.collada.schema), which no registry serves.
package com.jmex.model.collada.schema;

import org.w3c.dom.Element;

/**
 * The {@code <library_visual_scenes>} element; its {@code <visual_scene>} children are read through {@link #getElement()}.
 */
public class library_visual_scenesType extends ElementType {
   library_visual_scenesType(Element element) {
      super(element);
   }
}
