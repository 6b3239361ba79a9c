package com.torrodex.client.renderer.model.collada.importer;

import com.jmex.model.collada.schema.library_animationsType;

/**
 * Reads the {@code <library_animations>} of a COLLADA file.
 */
final class ColladaImportAnimation {
   private ColladaImportAnimation() {
   }

   /** The animations of the model file itself. */
   static void processAnimationLibrary(library_animationsType library) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** An animation file of the model: adds the animation {@code name} to {@code model}. */
   static void loadAnimation(ColladaModel model, String name, String url, library_animationsType library, boolean animateCamera) {
      throw new UnsupportedOperationException("not written yet");
   }
}
