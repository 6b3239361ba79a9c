/*
 * Each of the first 24 ticks places three corona particles 0.6 from the target's current position,
 * 120 degrees apart. The ring they sit on turns 0.5 radians per tick, so the lights spiral round
 * the target even while it moves.
 */
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.particles.KeyframeAlphaParticle;
import com.torrodex.client.renderer.particles.ParticleKeyFrame;

import java.util.Random;

/**
 * Healing spell visual on the target renderable: for one second soft green lights spiral up
 * around the target and fade.
 */
public class Heal extends Effect {
   private static final int DURATION = 24;

   private final CellRenderable target;
   private final Random random = new Random();
   private int time;

   public Heal(World world, CellRenderable target) {
      super(world);
      this.target = target;
   }

   @Override
   public boolean gameTick() {
      // The check comes before any particles are made, so ticks 0 to 23 each add three and the
      // next call returns false.
      if (time >= DURATION) {
         return false;
      }
      for (int i = 0; i < 3; i++) {
         // At time 2 and i = 1 this is 1.0 + 2.094 = 3.094 radians.
         double angle = (time * 0.5) + i * Math.PI * 2.0 / 3.0;
         float x = target.getXPos() + (float) Math.sin(angle) * 0.6f;
         float y = target.getYPos() + (float) Math.cos(angle) * 0.6f;
         KeyframeAlphaParticle particle = new KeyframeAlphaParticle(getWorld(), x, y, target.getHPos() + 0.2f, 1, random, 1);
         particle.setTexture("img.sprite.corona");
         // Each particle lives 15 to 24 ticks, and its second key frame sits at that life.
         int life = random.nextInt(10) + 15;
         particle.addKeyFrame(new ParticleKeyFrame(0, 0.5f, 1.0f, 0.5f, 1.0f, 0.3f, 0.0f, 0.0f, 0.06f));
         particle.addKeyFrame(new ParticleKeyFrame(life, 0.8f, 1.0f, 0.8f, 0.0f, 0.1f, 0.0f, 0.0f, 0.06f));
         getWorld().getWorldRenderer().addParticle(particle);
      }
      time++;
      return true;
   }
}
