package com.torrodex.client.renderer.model.collada;

/**
 * Reads .dae models on its own thread; the finished models are handed over in {@link #synch}.
 */
public final class ColladaDataLoader {
   private static final ColladaDataLoader INSTANCE = new ColladaDataLoader();

   private ColladaDataLoader() {
   }

   public static ColladaDataLoader getInstance() {
      return INSTANCE;
   }

   public void start() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** On the GL thread: finishes at most {@code maxModels} loaded models. */
   public void synch(int maxModels) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void shutdown() {
      throw new UnsupportedOperationException("not written yet");
   }
}
