package com.torrodex.client.renderer.model.collada.importer;

import com.jmex.model.collada.schema.library_imagesType;

/**
 * Reads the {@code <library_images>} of a COLLADA file into the importer's resource library and
 * model.
 */
final class ColladaImportImage {
   private ColladaImportImage() {
   }

   static void processImageLibrary(library_imagesType library) {
      throw new UnsupportedOperationException("not written yet");
   }
}
