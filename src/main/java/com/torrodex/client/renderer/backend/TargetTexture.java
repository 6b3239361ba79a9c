/*
 * Allocates an empty 2D GL texture of the given size and format as a framebuffer attachment,
 * clamped at the edges and filtered by the nearest texel or linearly. When it has mipmaps,
 * FBO.deactivate calls drawn after rendering. needMipmap then reports true until generateMipmap
 * rebuilds the levels. The FBO option chooses between core GL 3.0 and EXT mipmap calls, as it does
 * when the framebuffers are made.
 */
package com.torrodex.client.renderer.backend;

import com.torrodex.client.options.Options;
import com.torrodex.client.resources.textures.Texture;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.EXTFramebufferObject;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

/**
 * A texture that a framebuffer draws into. With mipmaps, the levels are made again the first time
 * the texture is used after each drawing.
 */
final class TargetTexture extends Texture {
   private final boolean mipmap;
   private boolean mipmapDirty;

   TargetTexture(int width, int height, int format, int internalFormat, int type, boolean linear, boolean mipmap) {
      this.id = GL11.glGenTextures();
      this.width = width;
      this.height = height;
      // Only the GL_RGBA format counts as having alpha; depth and RGB textures do not.
      this.alpha = format == GL11.GL_RGBA;
      this.mipmap = mipmap;
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
      GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
      GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
      GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, linear ? GL11.GL_LINEAR : GL11.GL_NEAREST);
      // When the texture has mipmaps, minification uses trilinear filtering whatever linear says;
      // magnification never uses mip levels.
      GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, mipmap ? GL11.GL_LINEAR_MIPMAP_LINEAR : (linear ? GL11.GL_LINEAR : GL11.GL_NEAREST));
      // A null pixel buffer allocates the storage without uploading data, so the contents are
      // undefined until something draws into the texture.
      GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, (ByteBuffer) null);
      // The levels are made once here, so the texture is complete under the mipmap minification
      // filter before its first draw.
      if (mipmap) {
         makeMipmaps();
      }
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
   }

   /** Called after drawing into the texture. */
   void drawn() {
      // Sets the flag only for textures with mipmaps, so the others never report needMipmap.
      mipmapDirty = mipmap;
   }

   @Override
   public boolean needMipmap() {
      return mipmapDirty;
   }

   @Override
   public void generateMipmap() {
      // Acts on the texture bound to GL_TEXTURE_2D, so the caller must bind this texture first.
      makeMipmaps();
      mipmapDirty = false;
   }

   private static void makeMipmaps() {
      if (Options.useFBO.inCore()) {
         GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
      } else {
         EXTFramebufferObject.glGenerateMipmapEXT(GL11.GL_TEXTURE_2D);
      }
   }

   void delete() {
      GL11.glDeleteTextures(id);
      // An id of 0 marks the texture as deleted.
      id = 0;
   }
}
