// Stands in for the jME COLLADA schema binding (com.jmex.model.collada.schema), which no registry serves.
package com.jmex.model.collada.schema;

import org.w3c.dom.Element;

/**
 * The {@code <library_geometries>} element.
 */
public class library_geometriesType extends ElementType {
   library_geometriesType(Element element) {
      super(element);
   }

   public int getgeometryCount() {
      return children("geometry").size();
   }

   public geometryType getgeometryAt(int index) {
      return new geometryType(childAt("geometry", index));
   }
}
