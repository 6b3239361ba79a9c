package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;

/**
 * Paints a tile with another tile type's texture (tileType is a Tiles.Tile id, e.g. lava or
 * snow) until stopEffect is called, the way a looping fire pillar shows its tile as lava.
 */
public class TextureGroundEffect extends Effect {
   private final int tileX;
   private final int tileY;
   private boolean stopped;

   public TextureGroundEffect(World world, int tileX, int tileY, int layer, byte tileType) {
      super(world);
      this.tileX = tileX;
      this.tileY = tileY;
      setLayer(layer);
      setTempType(tileType);
   }

   /**
    * Gives the tile its own texture back; the effect then removes itself.
    */
   public void stopEffect() {
      if (!stopped) {
         stopped = true;
         setTempType((byte) -1);
      }
   }

   @Override
   public boolean gameTick() {
      return !stopped;
   }

   /**
    * Layer 0 uses the surface buffer, any other layer the cave buffer; -1 clears the type.
    */
   private void setTempType(byte type) {
      if (getLayer() == 0) {
         getWorld().getNearTerrainBuffer().putTempType(tileX, tileY, type);
         getWorld().getNearTerrainBuffer().tileChanged(tileX, tileY);
      } else {
         getWorld().getCaveBuffer().putTempType(tileX, tileY, type);
         getWorld().getCaveBuffer().setTempTypesChanged(tileX, tileY, true);
      }
   }
}
