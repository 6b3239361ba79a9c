package com.torrodex.client.resources.textures;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Fetches an image from an http address as a texture.
 */
public final class HttpTextureBuilder implements ComputeTextureTask {
   private final String url;

   public HttpTextureBuilder(String url) {
      this.url = url;
   }

   @Override
   public String getKey() {
      return url;
   }

   /**
    * @return null when the image cannot be fetched
    */
   @Override
   public PreProcessedTextureData call() {
      try {
         BufferedImage image = ImageIO.read(new URL(url));
         if (image == null) {
            System.out.println("Not an image: " + url);
            return null;
         }
         return TextureLoader.preprocessImage(image, true);
      } catch (IOException e) {
         System.out.println("Cannot fetch image " + url + ": " + e);
         return null;
      }
   }
}
