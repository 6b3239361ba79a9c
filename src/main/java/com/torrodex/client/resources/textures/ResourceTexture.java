package com.torrodex.client.resources.textures;

import com.torrodex.client.renderer.backend.Backend;
import com.torrodex.client.resources.ResourceUrl;

import java.util.concurrent.Future;

import org.lwjgl.opengl.GL11;

/**
 * A texture read from an image of a resource pack. The image is read in the background
 * ({@link ResourceTextureLoader}) and uploaded on the GL thread the first time the texture is
 * bound once the image is ready; until then it draws blank.
 */
public class ResourceTexture extends Texture {
   private volatile ResourceUrl url;
   final TextureLoader.Filter filter;
   final boolean compress;
   final boolean wrap;
   final boolean scaling;
   final boolean resident;

   /** The read of the image; null before the first read and after unloading. */
   Future<PreProcessedTextureData> load;
   private boolean uploaded;
   long lastUsed;

   ResourceTexture(ResourceUrl url, TextureLoader.Filter filter, boolean compress, boolean wrap, boolean scaling, boolean resident) {
      this.url = url;
      this.filter = filter;
      this.compress = compress;
      this.wrap = wrap;
      this.scaling = scaling;
      this.resident = resident;
   }

   public ResourceUrl getUrl() {
      return url;
   }

   /**
    * The GL name is made on the first call on the GL thread.
    */
   @Override
   public int getId() {
      if (id == 0 && Backend.isGLThread()) {
         id = GL11.glGenTextures();
      }
      return id;
   }

   /**
    * True once the image is read and not yet uploaded, or when no read is running (the texture was
    * unloaded).
    */
   @Override
   public synchronized boolean needReinit() {
      lastUsed = System.currentTimeMillis();
      return !uploaded && (load == null || load.isDone());
   }

   /**
    * Uploads the image, waiting for its read if needed; nothing happens once uploaded.
    */
   @Override
   public synchronized void reinit() {
      if (uploaded) {
         return;
      }
      if (load == null) {
         ResourceTextureLoader.startLoad(this);
      }
      PreProcessedTextureData data = ResourceTextureLoader.await(this);
      uploaded = true;
      if (data != null) {
         width = data.getWidth();
         height = data.getHeight();
         alpha = data.hasAlpha();
         TextureLoader.initTexture(this, data, filter, compress, wrap, filter == TextureLoader.Filter.MIPMAP);
      }
   }

   /** Sizes known as soon as the image is read (called on the reading thread). */
   void setData(PreProcessedTextureData data) {
      width = data.getWidth();
      height = data.getHeight();
      alpha = data.hasAlpha();
   }

   /** Reads the image again, from newUrl. */
   synchronized void reload(ResourceUrl newUrl) {
      url = newUrl;
      uploaded = false;
      ResourceTextureLoader.startLoad(this);
   }

   /** Drops the GL texture; the image is read again when the texture is next used. */
   synchronized void unload() {
      if (id != 0) {
         GL11.glDeleteTextures(id);
         id = 0;
      }
      uploaded = false;
      load = null;
   }

   synchronized boolean isUploaded() {
      return uploaded;
   }
}
