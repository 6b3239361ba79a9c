/*
 * While the trap is active, each emitParticles call has an even chance of releasing one green
 * spore near the tile's lifted position. The spore fades through three keyframes over a random
 * life and is then handed to the world renderer.
 */
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.particles.KeyframeAlphaParticle;
import com.torrodex.client.renderer.particles.ParticleKeyFrame;

import java.util.Random;

/**
 * Fungus trap growing on a tile, lifted by heightOffset, until remove is called: clouds of green
 * spores keep welling up from the tile.
 */
public class FungusTrap extends TileSpellEffect {
   private static final Random random = new Random();

   public FungusTrap(World world, int tileX, int tileY, int layer, int heightOffset) {
      super(world, tileX, tileY, layer, heightOffset);
   }

   @Override
   protected void emitParticles() {
      // No spores at all when alpha particles are switched off; otherwise one spore about every
      // second call.
      if (Options.useAlphaParticles.value() && random.nextFloat() < 0.5f) {
         // Each horizontal offset is (r - 0.5) * 3, so spores start within 1.5 of the centre on x
         // and y, at the effect's height.
         KeyframeAlphaParticle spore = new KeyframeAlphaParticle(getWorld(), x + (random.nextFloat() - 0.5f) * 3.0f,
               y + (random.nextFloat() - 0.5f) * 3.0f, h, 1, random, 0);
         spore.setTexture("img.sprite.poisongas");
         spore.setLayer(getLayer());
         spore.setXFlip(random.nextBoolean());
         // Life is 30 to 59, and the middle keyframe falls at life / 3 with integer division, so a
         // life of 50 gives 16.
         int life = random.nextInt(30) + 30;
         spore.addKeyFrame(new ParticleKeyFrame(0, 0.4f, 0.7f, 0.2f, 0.0f, 0.5f, 0.0f, 0.0f, 0.02f));
         spore.addKeyFrame(new ParticleKeyFrame(life / 3, 0.4f, 0.7f, 0.2f, 0.6f, 1.2f, 0.0f, 0.0f, 0.02f, 20.0f));
         spore.addKeyFrame(new ParticleKeyFrame(life, 0.3f, 0.5f, 0.1f, 0.0f, 1.8f, 0.0f, 0.0f, 0.01f, 40.0f));
         getWorld().getWorldRenderer().addParticle(spore);
      }
   }
}
