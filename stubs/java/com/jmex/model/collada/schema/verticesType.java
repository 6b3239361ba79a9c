// Stands in for the jME COLLADA schema binding (com.jmex.model.collada.schema), which no registry serves.
package com.jmex.model.collada.schema;

import org.w3c.dom.Element;

/**
 * The {@code <vertices>} element of a mesh.
 */
public class verticesType extends ElementType {
   verticesType(Element element) {
      super(element);
   }

   public String getid() {
      return attr("id");
   }

   public boolean hasinput() {
      return has("input");
   }

   /** The first {@code <input>}. */
   public inputType getinput() {
      return new inputType(child("input"));
   }

   public int getinputCount() {
      return children("input").size();
   }

   public inputType getinputAt(int index) {
      return new inputType(childAt("input", index));
   }
}
