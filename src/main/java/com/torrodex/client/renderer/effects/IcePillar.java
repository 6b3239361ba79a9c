package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.particles.IcePillarParticle;

import java.util.Random;

/**
 * Ice pillar standing on a tile until removeIcePillar is called: like the fire pillar it bursts on
 * its first tick, here with 200 ice fragments, and then keeps throwing up a column of fragments.
 */
public class IcePillar extends Effect {
   private static final Random random = new Random();

   private final float x;
   private final float y;
   private final float h;
   private boolean once = true;
   private boolean removed;

   public IcePillar(World world, int tileX, int tileY, int layer) {
      super(world);
      this.x = tileX * 4 + 2;
      this.y = tileY * 4 + 2;
      setLayer(layer);
      if (layer == 0) {
         this.h = world.getNearTerrainBuffer().getHeight(tileX, tileY);
      } else {
         this.h = world.getCaveBuffer().getAdjustedFloor(tileX, tileY);
      }
   }

   /**
    * Ends the pillar; the effect then removes itself.
    */
   public void removeIcePillar() {
      removed = true;
   }

   @Override
   public boolean gameTick() {
      if (removed) {
         return false;
      }
      if (Options.useAlphaParticles.value()) {
         int count = once ? 200 : 3;
         once = false;
         for (int i = 0; i < count; i++) {
            IcePillarParticle particle = new IcePillarParticle(getWorld(), x + (random.nextFloat() - 0.5f) * 1.5f,
                  y + (random.nextFloat() - 0.5f) * 1.5f, h, 1, random, 0, 1.0f);
            particle.setTexture("img.sprite.ice");
            particle.setLayer(getLayer());
            getWorld().getWorldRenderer().addParticle(particle);
         }
      }
      return true;
   }
}
