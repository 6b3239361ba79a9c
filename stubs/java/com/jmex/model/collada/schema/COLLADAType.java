// Stands in for the jME COLLADA schema binding (com.jmex.model.collada.schema), which no registry serves.
package com.jmex.model.collada.schema;

import org.w3c.dom.Node;

/**
 * The root element {@code <COLLADA>} and its libraries.
 */
public class COLLADAType {
   private final Node node;

   public COLLADAType(Node node) {
      this.node = node;
   }

   /** The {@code version} attribute. */
   public SchemaString getversion() {
      throw new UnsupportedOperationException("not written yet");
   }

   public boolean haslibrary_images() {
      throw new UnsupportedOperationException("not written yet");
   }

   public library_imagesType getlibrary_images() {
      throw new UnsupportedOperationException("not written yet");
   }

   public boolean haslibrary_materials() {
      throw new UnsupportedOperationException("not written yet");
   }

   public library_materialsType getlibrary_materials() {
      throw new UnsupportedOperationException("not written yet");
   }

   public boolean haslibrary_effects() {
      throw new UnsupportedOperationException("not written yet");
   }

   public library_effectsType getlibrary_effects() {
      throw new UnsupportedOperationException("not written yet");
   }

   public boolean haslibrary_geometries() {
      throw new UnsupportedOperationException("not written yet");
   }

   public library_geometriesType getlibrary_geometries() {
      throw new UnsupportedOperationException("not written yet");
   }

   public boolean haslibrary_controllers() {
      throw new UnsupportedOperationException("not written yet");
   }

   public library_controllersType getlibrary_controllers() {
      throw new UnsupportedOperationException("not written yet");
   }

   public boolean haslibrary_visual_scenes() {
      throw new UnsupportedOperationException("not written yet");
   }

   public library_visual_scenesType getlibrary_visual_scenes() {
      throw new UnsupportedOperationException("not written yet");
   }

   public boolean haslibrary_animations() {
      throw new UnsupportedOperationException("not written yet");
   }

   public library_animationsType getlibrary_animations() {
      throw new UnsupportedOperationException("not written yet");
   }
}
