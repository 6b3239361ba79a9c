package com.torrodex.client.renderer.particles;

import com.torrodex.client.game.World;
import com.torrodex.client.job.Job;
import com.torrodex.client.renderer.backend.Queue;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the live particles, ticks them and draws them as a job: arg is a Queue array, index 0 for
 * solid particles and index 1 for blended ones. Alpha particles are kept apart so they can be
 * sorted back to front.
 */
public class ParticleRenderer implements Job {
   protected final World world;
   protected final List<Particle> particles = new ArrayList<>();
   protected final List<AlphaParticle> alphaParticles = new ArrayList<>();
   protected AlphaParticle[] sortedParticles = new AlphaParticle[0];

   public ParticleRenderer(World world) {
      this.world = world;
   }

   public void addParticle(Particle particle) {
      if (particle instanceof AlphaParticle) {
         alphaParticles.add((AlphaParticle) particle);
      } else {
         particles.add(particle);
      }
   }

   public void tick() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void execute(Object arg) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void renderSolidParticles(Queue queue) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void renderAlphaParticles(Queue queue) {
      throw new UnsupportedOperationException("not written yet");
   }
}
