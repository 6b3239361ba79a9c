package com.torrodex.client.renderer.backend;

import com.torrodex.client.options.Options;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.GLHelper;

import org.lwjgl.opengl.EXTFramebufferObject;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

/**
 * Framebuffer object rendering into a colour texture and optionally a depth texture. Uses the
 * GL 3.0 entry points when FBOs are in core, else EXT_framebuffer_object.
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

   private int framebuffer;
   private Texture texture;
   private Texture depthTexture;
   private boolean ownDepthTexture;

   /**
    * @param color whether the FBO has a colour texture (all callers pass true)
    * @param linear linear filtering of the colour texture; false samples the nearest texel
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
      boolean core = Options.useFBO.inCore();
      framebuffer = core ? GL30.glGenFramebuffers() : EXTFramebufferObject.glGenFramebuffersEXT();
      bindFramebuffer(framebuffer);
      if (color) {
         texture = new TargetTexture(width, height, format, internalFormat, GL11.GL_UNSIGNED_BYTE, linear, mipmap);
         if (anisotropic) {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture.getId());
            GLHelper.setAnisotropicTextureFiltering();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
         }
         attach(GL30.GL_COLOR_ATTACHMENT0, texture);
      } else {
         GL11.glDrawBuffer(GL11.GL_NONE);
         GL11.glReadBuffer(GL11.GL_NONE);
      }
      if (depth) {
         if (depthTexture == null) {
            depthTexture = new TargetTexture(width, height, GL11.GL_DEPTH_COMPONENT, GL14.GL_DEPTH_COMPONENT24, GL11.GL_UNSIGNED_INT, false, false);
            ownDepthTexture = true;
         }
         attach(GL30.GL_DEPTH_ATTACHMENT, depthTexture);
      }
      int status = core ? GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER)
            : EXTFramebufferObject.glCheckFramebufferStatusEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT);
      bindFramebuffer(0);
      return status == GL30.GL_FRAMEBUFFER_COMPLETE;
   }

   private static void attach(int attachment, Texture target) {
      if (Options.useFBO.inCore()) {
         GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, attachment, GL11.GL_TEXTURE_2D, target.getId(), 0);
      } else {
         EXTFramebufferObject.glFramebufferTexture2DEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, attachment, GL11.GL_TEXTURE_2D, target.getId(), 0);
      }
   }

   static void bindFramebuffer(int framebuffer) {
      if (Options.useFBO.inCore()) {
         GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
      } else {
         EXTFramebufferObject.glBindFramebufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, framebuffer);
      }
   }

   /**
    * Deletes the framebuffer and its textures; a shared depth texture is left to its owner.
    */
   public void delete() {
      if (framebuffer != 0) {
         if (Options.useFBO.inCore()) {
            GL30.glDeleteFramebuffers(framebuffer);
         } else {
            EXTFramebufferObject.glDeleteFramebuffersEXT(framebuffer);
         }
         framebuffer = 0;
      }
      if (texture != null) {
         ((TargetTexture) texture).delete();
         texture = null;
      }
      if (ownDepthTexture) {
         ((TargetTexture) depthTexture).delete();
         depthTexture = null;
         ownDepthTexture = false;
      }
   }

   @Override
   public boolean activate() {
      if (framebuffer == 0) {
         return false;
      }
      bindFramebuffer(framebuffer);
      return true;
   }

   @Override
   public void deactivate() {
      bindFramebuffer(0);
      if (texture != null) {
         ((TargetTexture) texture).drawn();
      }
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
