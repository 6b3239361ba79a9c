package com.torrodex.client.renderer.model.collada.importer;

import com.jmex.model.collada.schema.library_visual_scenesType;

/**
 * Reads the {@code <library_visual_scenes>} of a COLLADA file into the importer's resource library and
 * model.
 */
final class ColladaImportVisualScene {
   private ColladaImportVisualScene() {
   }

   static void processVisualSceneLibrary(library_visual_scenesType library) {
      throw new UnsupportedOperationException("not written yet");
   }
}
