package com.torrodex.client.renderer.model.wom;

import com.torrodex.client.renderer.model.collada.animation.ColladaAnimation;
import com.torrodex.client.renderer.model.collada.importer.ColladaModel;
import com.torrodex.client.resources.ResourceUrl;

/**
 * Reads an animation file of a .wom model.
 */
public final class WOMAnimationLoader {
   /**
    * The animation {@code name} read from {@code url} for {@code model}; null when it cannot be read.
    */
   public ColladaAnimation load(String name, ResourceUrl url, ColladaModel model, boolean animateCamera) {
      throw new UnsupportedOperationException("not written yet");
   }
}
