package com.torrodex.client.renderer.model.collada.importer;

import com.jmex.model.collada.schema.library_materialsType;

import org.w3c.dom.Element;

/**
 * Reads the {@code <library_materials>} of a COLLADA file into the importer's resource library: each
 * material id (the symbol the triangles name) maps to the key of its effect, under which
 * {@link ColladaImportEffect} stores the {@link com.torrodex.client.renderer.model.collada.material.ColladaMaterial}.
 */
final class ColladaImportMaterial {
   private ColladaImportMaterial() {
   }

   static void processMaterialLibrary(library_materialsType library) {
      for (Element material : ColladaDom.children(library.getElement(), "material")) {
         Element effect = ColladaDom.child(material, "instance_effect");
         if (effect != null && material.hasAttribute("id")) {
            ColladaImporter.put(material.getAttribute("id"), ColladaDom.ref(effect, "url"));
         }
      }
   }
}
