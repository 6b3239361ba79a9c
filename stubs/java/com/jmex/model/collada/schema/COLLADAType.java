// Stands in for the jME COLLADA schema binding (com.jmex.model.collada.schema), which no registry serves.
package com.jmex.model.collada.schema;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The root element {@code <COLLADA>} and its libraries (the first library of each kind).
 */
public class COLLADAType extends ElementType {
   public COLLADAType(Node node) {
      super(node instanceof Document ? ((Document) node).getDocumentElement() : (Element) node);
   }

   /** The {@code version} attribute. */
   public SchemaString getversion() {
      return new SchemaString(attr("version"));
   }

   /**
    * Only these seven library kinds are reachable, and each getter wraps just the first element of
    * its kind; the jME binding also has count and indexed getters and the root's other children,
    * such as asset and scene.
    */
   public boolean haslibrary_images() {
      return has("library_images");
   }

   public library_imagesType getlibrary_images() {
      return new library_imagesType(child("library_images"));
   }

   public boolean haslibrary_materials() {
      return has("library_materials");
   }

   public library_materialsType getlibrary_materials() {
      return new library_materialsType(child("library_materials"));
   }

   public boolean haslibrary_effects() {
      return has("library_effects");
   }

   public library_effectsType getlibrary_effects() {
      return new library_effectsType(child("library_effects"));
   }

   public boolean haslibrary_geometries() {
      return has("library_geometries");
   }

   public library_geometriesType getlibrary_geometries() {
      return new library_geometriesType(child("library_geometries"));
   }

   public boolean haslibrary_controllers() {
      return has("library_controllers");
   }

   public library_controllersType getlibrary_controllers() {
      return new library_controllersType(child("library_controllers"));
   }

   public boolean haslibrary_visual_scenes() {
      return has("library_visual_scenes");
   }

   public library_visual_scenesType getlibrary_visual_scenes() {
      return new library_visual_scenesType(child("library_visual_scenes"));
   }

   public boolean haslibrary_animations() {
      return has("library_animations");
   }

   public library_animationsType getlibrary_animations() {
      return new library_animationsType(child("library_animations"));
   }
}
