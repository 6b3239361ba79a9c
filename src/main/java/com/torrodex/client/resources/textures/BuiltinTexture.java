package com.torrodex.client.resources.textures;

import org.lwjgl.opengl.GL11;

/**
 * Textures made in code rather than read from a pack: 1x1 textures made on first use, which
 * must be on the GL thread.
 */
public final class BuiltinTexture {
   private static Texture white;
   private static Texture flatNormalMap;
   private static Texture fullColorMask;

   private BuiltinTexture() {
   }

   /** Opaque white. */
   public static Texture getWhite() {
      if (white == null) {
         white = make(255, 255, 255);
      }
      return white;
   }

   /** A normal map of normals straight up. */
   public static Texture getFlatNormalMap() {
      if (flatNormalMap == null) {
         flatNormalMap = make(128, 128, 255);
      }
      return flatNormalMap;
   }

   /** A mask that lets the full colour through. */
   public static Texture getFullColorMask() {
      if (fullColorMask == null) {
         fullColorMask = make(255, 255, 255);
      }
      return fullColorMask;
   }

   private static Texture make(int r, int g, int b) {
      PreProcessedTextureData data = new PreProcessedTextureData(new byte[] { (byte) r, (byte) g, (byte) b, -1 }, 1, 1, true);
      Texture texture = new RawTexture(GL11.glGenTextures(), data);
      TextureLoader.initTexture(texture, data, TextureLoader.Filter.NEAREST, false, true, false);
      return texture;
   }
}
