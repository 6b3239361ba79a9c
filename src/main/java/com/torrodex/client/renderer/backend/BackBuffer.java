/*
 * Makes the default framebuffer the render target and takes its size from the current window size.
 */
package com.torrodex.client.renderer.backend;

import com.torrodex.client.options.Options;

import org.lwjgl.opengl.Display;

/**
 * The window's back buffer (framebuffer 0) as a render target.
 */
public final class BackBuffer extends Target {
   @Override
   public boolean activate() {
      // With FBO use disabled, no bind call is made; activate returns true in every case.
      if (!Options.useFBO.disabled()) {
         FBO.bindFramebuffer(0);
      }
      return true;
   }

   @Override
   public void deactivate() {
   }

   @Override
   public int getWidth() {
      return Display.getWidth();
   }

   @Override
   public int getHeight() {
      return Display.getHeight();
   }
}
