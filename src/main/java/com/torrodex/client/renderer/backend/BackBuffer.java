package com.torrodex.client.renderer.backend;

/**
 * The window's back buffer (framebuffer 0) as a render target.
 */
public final class BackBuffer extends Target {
   @Override
   public boolean activate() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void deactivate() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public int getWidth() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public int getHeight() {
      throw new UnsupportedOperationException("not written yet");
   }
}
