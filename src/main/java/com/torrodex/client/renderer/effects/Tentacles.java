package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.particles.KeyframeAlphaParticle;
import com.torrodex.client.renderer.particles.ParticleKeyFrame;

import java.util.Random;

/**
 * Tentacles rising from a tile, lifted by heightOffset, until remove is called: four dark arms
 * of smoke writhe up from the tile.
 */
public class Tentacles extends TileSpellEffect {
   private static final Random random = new Random();

   private int time;

   public Tentacles(World world, int tileX, int tileY, int layer, int heightOffset) {
      super(world, tileX, tileY, layer, heightOffset);
   }

   @Override
   protected void emitParticles() {
      time++;
      if (Options.useAlphaParticles.value()) {
         for (int arm = 0; arm < 4; arm++) {
            // Each arm sways around its own root on the tile.
            double root = arm * Math.PI / 2.0;
            float sway = (float) Math.sin(time * 0.15 + arm) * 0.03f;
            KeyframeAlphaParticle particle = new KeyframeAlphaParticle(getWorld(), x + (float) Math.sin(root) * 1.2f,
                  y + (float) Math.cos(root) * 1.2f, h, 1, random, 0);
            particle.setTexture("img.sprite.smoke");
            particle.setLayer(getLayer());
            particle.addKeyFrame(new ParticleKeyFrame(0, 0.15f, 0.05f, 0.2f, 0.9f, 0.6f, sway, -sway, 0.08f));
            particle.addKeyFrame(new ParticleKeyFrame(30, 0.1f, 0.0f, 0.15f, 0.0f, 0.2f, -sway, sway, 0.08f, 90.0f));
            getWorld().getWorldRenderer().addParticle(particle);
         }
      }
   }
}
