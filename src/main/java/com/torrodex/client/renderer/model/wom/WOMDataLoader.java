package com.torrodex.client.renderer.model.wom;

/**
 * Reads .wom models on its own thread; the finished models are handed over in {@link #synch}.
 */
public final class WOMDataLoader {
   private static final WOMDataLoader INSTANCE = new WOMDataLoader();

   private WOMDataLoader() {
   }

   public static WOMDataLoader getInstance() {
      return INSTANCE;
   }

   public void start() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** On the GL thread: finishes the loaded models. */
   public void synch() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void shutdown() {
      throw new UnsupportedOperationException("not written yet");
   }
}
