package com.torrodex.client.renderer.model.collada.importer;

import com.jmex.model.collada.schema.library_materialsType;

/**
 * Reads the {@code <library_materials>} of a COLLADA file into the importer's resource library and
 * model.
 */
final class ColladaImportMaterial {
   private ColladaImportMaterial() {
   }

   static void processMaterialLibrary(library_materialsType library) {
      throw new UnsupportedOperationException("not written yet");
   }
}
