package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;

/**
 * Paints a tile with another tile type's texture (tileType is a Tiles.Tile id, e.g. lava or
 * snow) until stopEffect is called.
 */
public class TextureGroundEffect extends Effect {

   public TextureGroundEffect(World world, int tileX, int tileY, int layer, byte tileType) {
      super(world);
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Gives the tile its own texture back; the effect then removes itself.
    */
   public void stopEffect() {
      throw new UnsupportedOperationException("not written yet");
   }
}
