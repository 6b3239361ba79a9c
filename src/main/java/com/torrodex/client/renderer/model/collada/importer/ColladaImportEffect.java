package com.torrodex.client.renderer.model.collada.importer;

import com.jmex.model.collada.schema.library_effectsType;

/**
 * Reads the {@code <library_effects>} of a COLLADA file into the importer's resource library and
 * model.
 */
final class ColladaImportEffect {
   private ColladaImportEffect() {
   }

   static void processEffects(library_effectsType library) {
      throw new UnsupportedOperationException("not written yet");
   }
}
