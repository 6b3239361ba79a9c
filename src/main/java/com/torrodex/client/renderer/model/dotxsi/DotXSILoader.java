/*
 * Parses a dotXSI scene from a resource URL, closes the stream, then wraps the scene in model data
 * and preloads it before returning it. Read failures propagate as IOException.
 */
package com.torrodex.client.renderer.model.dotxsi;

import com.mojang.joxsi.Scene;
import com.torrodex.client.resources.ResourceUrl;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a dotXSI file (the missing-model bag) into {@link DotXSIModelData}.
 */
public final class DotXSILoader {
   private DotXSILoader() {
   }

   public static DotXSIModelData load(ResourceUrl url) throws IOException {
      Scene scene;
      try (InputStream in = url.openStream()) {
         scene = Scene.load(in);
      }
      DotXSIModelData data = new DotXSIModelData(url, scene);
      data.preload();
      return data;
   }
}
