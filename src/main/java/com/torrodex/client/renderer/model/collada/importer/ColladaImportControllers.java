package com.torrodex.client.renderer.model.collada.importer;

import com.jmex.model.collada.schema.library_controllersType;

/**
 * Reads the {@code <library_controllers>} of a COLLADA file into the importer's resource library and
 * model.
 */
final class ColladaImportControllers {
   private ColladaImportControllers() {
   }

   static void processControllerLibrary(library_controllersType library) {
      throw new UnsupportedOperationException("not written yet");
   }
}
