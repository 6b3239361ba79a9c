/*
 * Creates and owns one framebuffer with three RGBA8 colour textures and a 24-bit depth texture,
 * all of the given size, filtered to the nearest texel and without mipmaps. init attaches the
 * colour textures to attachments 0, 1 and 2 and enables all three as draw buffers, so fragment
 * outputs 0, 1 and 2 fill diffuse, normal and SSE in that order. activate and deactivate switch
 * between this framebuffer and framebuffer 0. delete frees everything, after which activate
 * returns false. Only the GL 3.0 entry points are called, with no EXT path, so init must run
 * before activate.
 */
package com.torrodex.client.renderer.backend;

import com.torrodex.client.resources.textures.Texture;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

import java.nio.IntBuffer;

/**
 * Deferred-shading target: diffuse, normal and SSE colour textures plus a depth texture. Only made
 * when deferred shading is on, which needs FBOs in core.
 */
public final class GBuffer extends Target {
   private final int width;
   private final int height;
   private final int flags;

   private int framebuffer;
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
      framebuffer = GL30.glGenFramebuffers();
      // Binding comes first because the attach calls below act on the currently bound framebuffer.
      GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
      diffuseTexture = new TargetTexture(width, height, GL11.GL_RGBA, GL11.GL_RGBA8, GL11.GL_UNSIGNED_BYTE, false, false);
      normalTexture = new TargetTexture(width, height, GL11.GL_RGBA, GL11.GL_RGBA8, GL11.GL_UNSIGNED_BYTE, false, false);
      sseTexture = new TargetTexture(width, height, GL11.GL_RGBA, GL11.GL_RGBA8, GL11.GL_UNSIGNED_BYTE, false, false);
      depthTexture = new TargetTexture(width, height, GL11.GL_DEPTH_COMPONENT, GL14.GL_DEPTH_COMPONENT24, GL11.GL_UNSIGNED_INT, false, false);
      GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, diffuseTexture.getId(), 0);
      GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT1, GL11.GL_TEXTURE_2D, normalTexture.getId(), 0);
      GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT2, GL11.GL_TEXTURE_2D, sseTexture.getId(), 0);
      GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depthTexture.getId(), 0);
      // LWJGL takes the draw-buffer count from the elements remaining in the buffer. After three
      // puts the position is 3 and the limit is 3, so 0 remain; flip sets the position back to 0
      // and leaves 3 remaining.
      IntBuffer buffers = BufferUtils.createIntBuffer(3);
      buffers.put(GL30.GL_COLOR_ATTACHMENT0).put(GL30.GL_COLOR_ATTACHMENT1).put(GL30.GL_COLOR_ATTACHMENT2).flip();
      GL20.glDrawBuffers(buffers);
      // An incomplete framebuffer is only printed to standard output. init still returns normally,
      // and activate will still bind it.
      if (GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
         System.out.println("G-buffer " + width + "x" + height + " is not complete");
      }
      // Unbinding sends later drawing back to the window until activate is called.
      GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
   }

   public void delete() {
      if (framebuffer != 0) {
         GL30.glDeleteFramebuffers(framebuffer);
         framebuffer = 0;
      }
      // The temporary array lets each texture be checked for null on its own, so a partial init is
      // also freed. A second call finds every field null and deletes nothing.
      for (Texture texture : new Texture[] { diffuseTexture, normalTexture, sseTexture, depthTexture }) {
         if (texture != null) {
            ((TargetTexture) texture).delete();
         }
      }
      diffuseTexture = null;
      normalTexture = null;
      sseTexture = null;
      depthTexture = null;
   }

   @Override
   public boolean activate() {
      // Before init or after delete there is no framebuffer to bind.
      if (framebuffer == 0) {
         return false;
      }
      GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
      return true;
   }

   @Override
   public void deactivate() {
      // Unlike FBO, no mipmap refresh is flagged here, since none of these textures has mipmaps.
      GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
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
