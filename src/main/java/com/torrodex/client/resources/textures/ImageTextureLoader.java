package com.torrodex.client.resources.textures;

import java.awt.image.BufferedImage;

import org.lwjgl.opengl.GL11;

/**
 * Makes textures from images in memory.
 */
public final class ImageTextureLoader {
   private ImageTextureLoader() {
   }

   /**
    * A texture with linear filtering from an image of any size, not scaled down.
    */
   public static ImageTexture loadLinearMegaTexture(BufferedImage image, boolean useWrap) {
      PreProcessedTextureData data = TextureLoader.preprocessImage(image, false);
      ImageTexture texture = new ImageTexture();
      texture.id = GL11.glGenTextures();
      texture.width = data.getWidth();
      texture.height = data.getHeight();
      texture.alpha = data.hasAlpha();
      TextureLoader.initTexture(texture, data, TextureLoader.Filter.LINEAR, false, useWrap, false);
      return texture;
   }

   public static void deleteTexture(ImageTexture texture) {
      GL11.glDeleteTextures(texture.getId());
      texture.id = 0;
   }
}
