package com.torrodex.client.resources.textures;

/**
 * Textures made in code rather than read from a pack.
 */
public final class BuiltinTexture {
   private BuiltinTexture() {
   }

   /** Opaque white. */
   public static Texture getWhite() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** A normal map of normals straight up. */
   public static Texture getFlatNormalMap() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** A mask that lets the full colour through. */
   public static Texture getFullColorMask() {
      throw new UnsupportedOperationException("not written yet");
   }
}
