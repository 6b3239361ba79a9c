package com.torrodex.client.renderer.backend;

import com.torrodex.client.resources.textures.Texture;

/**
 * Framebuffer object rendering into a colour texture and optionally a depth texture.
 */
public final class FBO extends Target {
   private final int width;
   private final int height;
   private final boolean depth;
   private final boolean color;
   private final boolean linear;
   private final boolean mipmap;
   private final boolean anisotropic;
   private final int format;
   private final int internalFormat;

   private Texture texture;
   private Texture depthTexture;

   /**
    * The two flags after depth are passed as true/true by Offscreen and TextQuad and as true/false
    * by the deferred, shadow and sky-occlusion targets; their exact meaning is inferred from the
    * names only.
    *
    * @param format GL pixel format of the colour texture (e.g. GL_RGBA)
    * @param internalFormat GL internal format of the colour texture (e.g. GL_RGBA8)
    */
   public FBO(int width, int height, boolean depth, boolean color, boolean linear, boolean mipmap, boolean anisotropic, int format,
         int internalFormat) {
      this.width = width;
      this.height = height;
      this.depth = depth;
      this.color = color;
      this.linear = linear;
      this.mipmap = mipmap;
      this.anisotropic = anisotropic;
      this.format = format;
      this.internalFormat = internalFormat;
   }

   /**
    * Creates the GL objects.
    *
    * @return false when the framebuffer is not complete
    */
   public boolean init() {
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

   public Texture getTexture() {
      return texture;
   }

   public Texture getDepthTexture() {
      return depthTexture;
   }

   /**
    * Shares an existing depth texture; call before init().
    */
   public void setDepthTexture(Texture depthTexture) {
      this.depthTexture = depthTexture;
   }
}
