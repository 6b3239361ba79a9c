// Stands in for the jME COLLADA schema binding (com.jmex.model.collada.schema), which no registry serves.
package com.jmex.model.collada.schema;

/**
 * A {@code <mesh>} element.
 */
public class meshType {
   public int getsourceCount() {
      throw new UnsupportedOperationException("not written yet");
   }

   public sourceType getsourceAt(int index) {
      throw new UnsupportedOperationException("not written yet");
   }

   public boolean hasvertices() {
      throw new UnsupportedOperationException("not written yet");
   }

   public verticesType getvertices() {
      throw new UnsupportedOperationException("not written yet");
   }

   public boolean hastriangles() {
      throw new UnsupportedOperationException("not written yet");
   }

   public int gettrianglesCount() {
      throw new UnsupportedOperationException("not written yet");
   }

   public trianglesType gettrianglesAt(int index) {
      throw new UnsupportedOperationException("not written yet");
   }

   public boolean haspolylist() {
      throw new UnsupportedOperationException("not written yet");
   }

   public int getpolylistCount() {
      throw new UnsupportedOperationException("not written yet");
   }

   public polylistType getpolylistAt(int index) {
      throw new UnsupportedOperationException("not written yet");
   }

   public boolean haspolygons() {
      throw new UnsupportedOperationException("not written yet");
   }

   public boolean haslines() {
      throw new UnsupportedOperationException("not written yet");
   }
}
