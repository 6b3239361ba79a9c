package com.torrodex.client.renderer.particles;

import com.torrodex.client.game.World;
import com.torrodex.client.job.Job;
import com.torrodex.client.renderer.backend.Queue;

import java.util.ArrayList;
import java.util.Arrays;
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

   /**
    * Ticks every particle and drops, deleting them, those whose gameTick returned false.
    */
   public void tick() {
      tick(particles);
      tick(alphaParticles);
   }

   private static <T extends Particle> void tick(List<T> list) {
      // Survivors are packed to the front in one pass, so a burst of deaths costs no shifting.
      int kept = 0;
      for (int i = 0; i < list.size(); i++) {
         T particle = list.get(i);
         if (particle.gameTick()) {
            list.set(kept++, particle);
         } else {
            particle.delete();
         }
      }
      list.subList(kept, list.size()).clear();
   }

   @Override
   public void execute(Object arg) {
      Queue[] queue = (Queue[]) arg;
      renderSolidParticles(queue[0]);
      renderAlphaParticles(queue[1]);
   }

   /**
    * Draws the particles that are not alpha particles and are in view; each queues itself.
    */
   public void renderSolidParticles(Queue queue) {
      float frac = world.getTickFraction();
      for (int i = 0; i < particles.size(); i++) {
         Particle particle = particles.get(i);
         if (particle.isVisible(queue.getFrustum(), frac)) {
            particle.render(queue, frac, null);
         }
      }
   }

   /**
    * Draws the alpha particles in view, farthest first.
    */
   public void renderAlphaParticles(Queue queue) {
      float frac = world.getTickFraction();
      if (sortedParticles.length < alphaParticles.size()) {
         sortedParticles = new AlphaParticle[alphaParticles.size() * 2];
      }
      int visible = 0;
      for (int i = 0; i < alphaParticles.size(); i++) {
         AlphaParticle particle = alphaParticles.get(i);
         if (particle.isVisible(queue.getFrustum(), frac)) {
            particle.calcDistance(world.getPlayerPosX(), world.getPlayerPosY(), world.getPlayerPosH(), frac);
            sortedParticles[visible++] = particle;
         }
      }
      Arrays.sort(sortedParticles, 0, visible);
      for (int i = 0; i < visible; i++) {
         sortedParticles[i].render(queue, frac, null);
      }
   }
}
