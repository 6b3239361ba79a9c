package com.torrodex.client.resources.textures;

/**
 * Runs texture tasks off the GL thread and uploads their results in {@link #sync()}.
 */
public final class ComputedTextureLoader {
   public ComputedTextureLoader() {
   }

   /** Runs the task; the listener gets the texture once it is uploaded. */
   public void submitTask(ComputeTextureTask task, TextureLoadListener listener) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** On the GL thread: uploads the finished results and tells their listeners. */
   public void sync() {
      throw new UnsupportedOperationException("not written yet");
   }
}
