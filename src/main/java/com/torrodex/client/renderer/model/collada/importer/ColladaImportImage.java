package com.torrodex.client.renderer.model.collada.importer;

import com.jmex.model.collada.schema.library_imagesType;

import org.w3c.dom.Element;

/**
 * Reads the {@code <library_images>} of a COLLADA file into the importer's resource library: each
 * image id maps to its file name (the last part of {@code <init_from>}), which is resolved later
 * relative to the model file.
 */
final class ColladaImportImage {
   private ColladaImportImage() {
   }

   static void processImageLibrary(library_imagesType library) {
      for (Element image : ColladaDom.children(library.getElement(), "image")) {
         Element initFrom = ColladaDom.child(image, "init_from");
         if (initFrom != null && image.hasAttribute("id")) {
            String file = initFrom.getTextContent().trim();
            file = file.substring(Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\')) + 1);
            ColladaImporter.put(image.getAttribute("id"), file);
         }
      }
   }
}
