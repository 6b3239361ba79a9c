package com.torrodex.client.resources.textures;

import java.awt.image.BufferedImage;

/**
 * Makes textures from images in memory.
 */
public final class ImageTextureLoader {
   private ImageTextureLoader() {
   }

   /**
    * A texture with linear filtering from an image of any size.
    */
   public static ImageTexture loadLinearMegaTexture(BufferedImage image, boolean useWrap) {
      throw new UnsupportedOperationException("not written yet");
   }

   public static void deleteTexture(ImageTexture texture) {
      throw new UnsupportedOperationException("not written yet");
   }
}
