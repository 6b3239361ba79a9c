package com.torrodex.client.renderer.model;

/**
 * Turns model names into {@link ModelResourceWrapper}s, loading each file once in the background.
 */
public final class ModelResourceLoader {
   private ModelResourceLoader() {
   }

   /**
    * The wrapper for a model name ("model.creature.horse"); it loads in the background.
    */
   public static ModelResourceWrapper getModel(String name) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** The model shown for a model that cannot be found or read. */
   public static ModelResourceWrapper getBrokenModel() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Unloads every loaded model. */
   public static void unload() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Prints the loaded models. */
   public static void showModelDebug() {
      throw new UnsupportedOperationException("not written yet");
   }
}
