package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;

/**
 * A spell effect standing on a tile, lifted by heightOffset, until remove is called; each game
 * tick until then it lets its particles well up from the tile.
 */
public abstract class TileSpellEffect extends Effect {
   protected final float x;
   protected final float y;
   protected final float h;
   private boolean removed;

   protected TileSpellEffect(World world, int tileX, int tileY, int layer, int heightOffset) {
      super(world);
      this.x = tileX * 4 + 2;
      this.y = tileY * 4 + 2;
      setLayer(layer);
      // As for the fire pillar, a positive heightOffset is in tenths, else the ground height is used.
      if (layer == 0) {
         this.h = heightOffset > 0 ? heightOffset / 10.0f : world.getNearTerrainBuffer().getHeight(tileX, tileY);
      } else {
         this.h = world.getCaveBuffer().getAdjustedFloor(tileX, tileY);
      }
   }

   /**
    * Ends the effect; it then removes itself.
    */
   public void remove() {
      removed = true;
   }

   @Override
   public boolean gameTick() {
      if (removed) {
         return false;
      }
      emitParticles();
      return true;
   }

   /** Adds this tick's particles. */
   protected abstract void emitParticles();
}
