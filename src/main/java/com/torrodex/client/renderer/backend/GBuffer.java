package com.torrodex.client.renderer.backend;

import com.torrodex.client.resources.textures.Texture;

/**
 * Deferred-shading target: diffuse, normal and SSE colour textures plus a depth texture.
 */
public final class GBuffer extends Target {
   private final int width;
   private final int height;
   private final int flags;

   private Texture diffuseTexture;
   private Texture normalTexture;
   private Texture sseTexture;
   private Texture depthTexture;

   /**
    * @param flags always 0 from DeferredRenderer; meaning unclear
    */
   public GBuffer(int width, int height, int flags) {
      this.width = width;
      this.height = height;
      this.flags = flags;
   }

   public void init() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void delete() {
      throw new UnsupportedOperationException("not written yet");
   }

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
      return width;
   }

   @Override
   public int getHeight() {
      return height;
   }

   public Texture getDiffuseTexture() {
      return diffuseTexture;
   }

   public Texture getNormalTexture() {
      return normalTexture;
   }

   public Texture getSSETexture() {
      return sseTexture;
   }

   public Texture getDepthTexture() {
      return depthTexture;
   }
}
