package com.torrodex.client.renderer.terrain;

/**
 * Per tile texture properties, read from an XML resource.
 */
public final class TilePropertiesXml {
   /**
    * Specular response of a tile texture.
    */
   public static final class TileProperties {
      public float specularLowest;
      public float specularRange;
   }

   private TilePropertiesXml() {
   }

   /**
    * @param textureName the tile's texture resource name
    */
   public static TileProperties findTile(String textureName) {
      throw new UnsupportedOperationException("not written yet");
   }

   public static void reloadTiles() {
      throw new UnsupportedOperationException("not written yet");
   }
}
