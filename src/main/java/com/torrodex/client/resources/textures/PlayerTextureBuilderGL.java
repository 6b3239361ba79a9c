package com.torrodex.client.resources.textures;

import com.torrodex.client.renderer.cell.PlayerArmorBuilderComponent;
import com.torrodex.client.resources.ResourceUrl;

import java.util.Map;

/**
 * Draws a player's body texture on the GPU from the prepared layer textures: base, cloth, skin
 * colour and armour.
 */
public final class PlayerTextureBuilderGL {
   public PlayerTextureBuilderGL(Map<String, Texture> textures, ResourceUrl modelPath, String baseTextureName, String baseClothTextureName,
         String skinColourName, Map<String, PlayerArmorBuilderComponent> armorTextures, byte kingdomId, boolean lowRes, boolean compress) {
      throw new UnsupportedOperationException("not written yet");
   }

   public Texture getTexture() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Releases the texture. */
   public void delete() {
      throw new UnsupportedOperationException("not written yet");
   }
}
