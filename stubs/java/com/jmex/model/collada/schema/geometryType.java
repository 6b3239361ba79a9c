// Stands in for the jME COLLADA schema binding (com.jmex.model.collada.schema), which no registry serves.
package com.jmex.model.collada.schema;

import org.w3c.dom.Element;

/**
 * A {@code <geometry>} element.
 */
public class geometryType extends ElementType {
   geometryType(Element element) {
      super(element);
   }

   public String getid() {
      return attr("id");
   }

   public boolean hasmesh() {
      return has("mesh");
   }

   public int getmeshCount() {
      return children("mesh").size();
   }

   public meshType getmeshAt(int index) {
      return new meshType(childAt("mesh", index));
   }
}
