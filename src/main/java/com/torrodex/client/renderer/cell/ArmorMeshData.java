package com.torrodex.client.renderer.cell;

/**
 * One armour entry: which meshes to show at which places and which textures to paint at which
 * places. The three flags depend on the item: for a helmet they are show hair, remove head and
 * show mask; for the misc slot the first means "is a belt", for hand items and skirts it is the
 * item's own switch.
 */
public final class ArmorMeshData {
   private final String[] meshPlaces;
   private final String[] meshNames;
   private final String[] texturePlaces;
   private final String[] textureNames;
   private final boolean[] textureHasAlpha;
   private final boolean boolean1;
   private final boolean boolean2;
   private final boolean boolean3;

   public ArmorMeshData(String[] meshPlaces, String[] meshNames, String[] texturePlaces, String[] textureNames,
         boolean[] textureHasAlpha, boolean boolean1, boolean boolean2, boolean boolean3) {
      this.meshPlaces = meshPlaces;
      this.meshNames = meshNames;
      this.texturePlaces = texturePlaces;
      this.textureNames = textureNames;
      this.textureHasAlpha = textureHasAlpha;
      this.boolean1 = boolean1;
      this.boolean2 = boolean2;
      this.boolean3 = boolean3;
   }

   public String[] getMeshPlaces() {
      return meshPlaces;
   }

   public String[] getMeshNames() {
      return meshNames;
   }

   public String[] getTexturePlaces() {
      return texturePlaces;
   }

   public String[] getTextureNames() {
      return textureNames;
   }

   public boolean[] getTextureHasAlpha() {
      return textureHasAlpha;
   }

   public boolean getBoolean1() {
      return boolean1;
   }

   public boolean getBoolean2() {
      return boolean2;
   }

   public boolean getBoolean3() {
      return boolean3;
   }
}
