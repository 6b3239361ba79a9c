package com.torrodex.client.resources.textures;

/**
 * A GL texture: its name (id), size and whether it has alpha.
 */
public abstract class Texture {
   protected int id;
   protected int width;
   protected int height;
   protected boolean alpha;

   protected Texture() {
   }

   /** The GL texture name. */
   public int getId() {
      return id;
   }

   public int getWidth() {
      return width;
   }

   public int getHeight() {
      return height;
   }

   public boolean hasAlpha() {
      return alpha;
   }

   /** True when the GL texture must be uploaded again before it is bound. */
   public boolean needReinit() {
      return false;
   }

   /** Uploads the texture again; called on the GL thread with the texture bound. */
   public void reinit() {
   }

   /** True when the mipmaps must be generated before the texture is used. */
   public boolean needMipmap() {
      return false;
   }

   /** Generates the mipmaps; called on the GL thread with the texture bound. */
   public void generateMipmap() {
   }
}
