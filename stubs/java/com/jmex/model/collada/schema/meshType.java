// Stands in for the jME COLLADA schema binding (com.jmex.model.collada.schema), which no registry serves.
package com.jmex.model.collada.schema;

import org.w3c.dom.Element;

/**
 * A {@code <mesh>} element.
 */
public class meshType extends ElementType {
   meshType(Element element) {
      super(element);
   }

   public int getsourceCount() {
      return children("source").size();
   }

   public sourceType getsourceAt(int index) {
      return new sourceType(childAt("source", index));
   }

   public boolean hasvertices() {
      return has("vertices");
   }

   public verticesType getvertices() {
      return new verticesType(child("vertices"));
   }

   public boolean hastriangles() {
      return has("triangles");
   }

   public int gettrianglesCount() {
      return children("triangles").size();
   }

   public trianglesType gettrianglesAt(int index) {
      return new trianglesType(childAt("triangles", index));
   }

   public boolean haspolylist() {
      return has("polylist");
   }

   public int getpolylistCount() {
      return children("polylist").size();
   }

   public polylistType getpolylistAt(int index) {
      return new polylistType(childAt("polylist", index));
   }

   /**
    * Polygons and lines are only tested for presence here, while the jME binding also gives their
    * count and each element.
    */
   public boolean haspolygons() {
      return has("polygons");
   }

   public boolean haslines() {
      return has("lines");
   }
}
