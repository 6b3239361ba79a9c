package com.torrodex.client.resources.textures;

import com.torrodex.client.resources.ResourceUrl;

/**
 * A texture read from an image of a resource pack.
 */
public class ResourceTexture extends Texture {
   private final ResourceUrl url;

   ResourceTexture(ResourceUrl url) {
      this.url = url;
   }

   public ResourceUrl getUrl() {
      return url;
   }
}
