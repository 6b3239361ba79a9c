/*
 * Drives the batch particle renderer that a WorldRender creates for a shared world. Particles are
 * added through the world renderer, advanced with tick(), and drawn by execute into two queues:
 * the first gets solid primitives and the second transparent ones. The renderer and world are
 * static, so each test starts with the three particle lists emptied and puts back any render
 * origin it moves. The custom helper builds a one-second particle.xml particle so its timed
 * colour, size and position can be followed tick by tick.
 */
package com.torrodex.client.renderer.particles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrodex.client.GLWindow;
import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.effects.CustomParticleEffectInfo;
import com.torrodex.client.sound.SoundEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Particles as the world renderer keeps them: ticked until their life ends, then dropped; drawn in
 * batches of one texture and blend mode, and the ambient creatures drawn at their place.
 */
class ParticleRendererTest {
   private static World world;
   private static BatchParticleRenderer renderer;

   @BeforeAll
   static void open() throws Exception {
      GLWindow.open();
      // The option is set before createSoundEngine runs, so the engine is made with that setting.
      Options.soundEngine.set(0);
      world = new World(null);
      world.setSoundEngine(SoundEngine.createSoundEngine());
      // The new WorldRender is reached only through the world, which hands it back from
      // getWorldRenderer.
      new WorldRender(world, null);
      renderer = (BatchParticleRenderer) world.getWorldRenderer().getParticleRenderer();
   }

   @BeforeEach
   void clear() {
      renderer.particles.clear();
      renderer.alphaParticles.clear();
      renderer.customParticles.clear();
   }

   private static KeyframeAlphaParticle flame(float x, String texture, int blend, int life) {
      // The fixed seed makes any random spread the same on every run.
      KeyframeAlphaParticle particle = new KeyframeAlphaParticle(world, x, 0, 0, 1, new Random(1), blend);
      particle.setTexture(texture);
      particle.addKeyFrame(new ParticleKeyFrame(0, 1, 1, 1, 1, 1, 0, 0, 0.1f));
      // The keyframes span tick 0 to life, and their last value, 0.1, matches the per-tick rise
      // the first test checks.
      particle.addKeyFrame(new ParticleKeyFrame(life, 1, 1, 1, 0, 1, 0, 0, 0.1f));
      world.getWorldRenderer().addParticle(particle);
      return particle;
   }

   private static Queue[] render() {
      Queue[] queues = { new Queue(16, false), new Queue(16, false) };
      for (Queue queue : queues) {
         queue.setFrustum(new Frustum(false, true, false));
      }
      // Queue 0 receives the solid primitives and queue 1 the transparent ones, as the tests read
      // them.
      renderer.execute(queues);
      return queues;
   }

   @Test
   void particlesLiveTheirTimeThenAreDropped() {
      KeyframeAlphaParticle flame = flame(0, "img.sprite.fireflame", 1, 10);
      world.getWorldRenderer().addParticle(new SmokeParticle(world, 0, 0, 0, 15, new Random(1), 0));
      world.getWorldRenderer().addParticle(new Leaf(world, world.getLightManager(0), 0, 0, 0.5f, ""));
      tick(1);
      // The flame rose by its keyframe drift.
      assertEquals(0.1f, flame.getHValue(1), 1e-6);
      tick(9);
      // After 10 ticks, the flame (life 10) and the smoke (life 15) are both still listed; the
      // flame is gone by tick 14 and the smoke by tick 30.
      assertEquals(2, renderer.alphaParticles.size(), "the flame lives 10 ticks");
      tick(4);
      assertEquals(1, renderer.alphaParticles.size());
      assertEquals(SmokeParticle.class, renderer.alphaParticles.get(0).getClass(), "the smoke lives 15");
      assertEquals(1, renderer.particles.size());
      tick(16);
      assertEquals(0, renderer.alphaParticles.size());
      assertEquals(0, renderer.particles.size(), "the leaf falls to the ground (height 0) within 30 ticks");
   }

   private static void tick(int ticks) {
      for (int i = 0; i < ticks; i++) {
         renderer.tick();
      }
   }

   @Test
   void alphaParticlesBatchByTextureAndBlendFarthestFirst() {
      // Far smoke, three flames nearer, then the nearest flame with another texture.
      for (int i = 0; i < 1001; i++) {
         // 1001 quads of one texture and blend mode overflow a single 1000-quad buffer by one.
         flame(-200 - i, "img.sprite.smoke", 0, 20);
      }
      flame(100, "img.sprite.fireflame", 1, 20);
      flame(90, "img.sprite.fireflame", 1, 20);
      flame(10, "img.sprite.fireflame", 1, 20);
      flame(5, "img", 1, 20);
      CustomParticle custom = custom(new ArrayList<>(), new ArrayList<>());
      renderer.addCustomParticle(custom);
      renderer.tick();
      // One tick runs before drawing, and the custom particle is made visible after it.
      custom.setIsVisible(true);
      Queue transparent = render()[1];
      Primitive[] queued = transparent.getQueue();
      assertEquals(5, transparent.getQueueCount());
      // A buffer holds 1000 quads.
      assertEquals(1000, queued[0].num);
      assertEquals(1, queued[1].num);
      assertEquals(3, queued[2].num);
      assertEquals(1, queued[3].num);
      // Blend 0 draws as ALPHABLEND and blend 1 as ALPHAADD. The three fireflames share one batch,
      // and the flame textured img starts another despite the same blend.
      assertEquals(Primitive.BlendMode.ALPHABLEND, queued[1].blendmode);
      assertEquals(Primitive.BlendMode.ALPHAADD, queued[2].blendmode);
      assertEquals(Primitive.BlendMode.ALPHAADD, queued[3].blendmode);
      assertNotSame(queued[2].texture[0], queued[3].texture[0]);
      // The effects' own particles come after, in one more batch.
      assertEquals(1, queued[4].num);
      assertSame(custom.getTexture(), queued[4].texture[0]);
   }

   @Test
   void aRunWithoutTextureIsNotCountedInTheNextBatch() {
      for (int i = 0; i < 3; i++) {
         // Three flames whose texture cannot be found come first, farthest of all.
         flame(-300 - i, "no.such.texture", 1, 20);
      }
      flame(100, "img.sprite.fireflame", 1, 20);
      renderer.tick();
      Queue transparent = render()[1];
      // The untextured run queues nothing, and its three quads are not added to the next batch's
      // count.
      assertEquals(1, transparent.getQueueCount());
      assertEquals(1, transparent.getQueue()[0].num, "only the textured flame");
   }

   /**
    * A particle of a particle.xml effect living one second, pushed along x at 24 metres a second.
    */
   private static CustomParticle custom(ArrayList<CustomParticleEffectInfo.TimedColorChange> colors,
         ArrayList<CustomParticleEffectInfo.TimedSizeChange> sizes) {
      CustomParticle particle = new CustomParticle(world, false, "img.sprite.spark", 0, 0, 0, 0, 1, 3, 1, 0, 24, 0, 0, 0, 0, 0, 1, 1,
            1, 1, 1, 1, 1, 0, 1, new Random(1), new float[8], colors, sizes, Matrix.createIdentity());
      particle.setIsAlive(true);
      // The particle is marked alive and then reset before its first gameTick.
      particle.resetParticle();
      return particle;
   }

   @Test
   void customParticlesFollowTheirTimedChangesAndDie() {
      // Keyframes out of time order, as RiftSpawnEffect appends them.
      ArrayList<CustomParticleEffectInfo.TimedColorChange> colors = new ArrayList<>(List.of(
            new CustomParticleEffectInfo.TimedColorChange(1, 0, 0, 1, 0), new CustomParticleEffectInfo.TimedColorChange(0, 1, 0, 0, 1)));
      ArrayList<CustomParticleEffectInfo.TimedSizeChange> sizes = new ArrayList<>(List.of(
            new CustomParticleEffectInfo.TimedSizeChange(0, 1, 1), new CustomParticleEffectInfo.TimedSizeChange(1, 3, 3)));
      CustomParticle particle = custom(colors, sizes);
      for (int i = 0; i < 12; i++) {
         particle.gameTick();
      }
      // Halfway through, at 12 of 24 ticks, r, b and a each lie midway between the two colour
      // changes: 0.5.
      assertEquals(0.5f, particle.getR(), 1e-5);
      assertEquals(0.5f, particle.getB(), 1e-5);
      assertEquals(0.5f, particle.getA(), 1e-5);
      // Index 12 of the matrix buffer is x: 24 m/s for half a second gives 12.
      assertEquals(12, particle.getMatrix().getBuffer().get(12), 1e-4);
      for (int i = 0; i < 11; i++) {
         particle.gameTick();
      }
      // Still alive after 23 ticks and dead on the 24th, so 24 ticks make one second.
      assertTrue(particle.isAlive());
      particle.gameTick();
      assertFalse(particle.isAlive(), "dead after its life of one second");
      // Without timed changes the colour blends from start to end.
      particle = custom(new ArrayList<>(), new ArrayList<>());
      for (int i = 0; i < 6; i++) {
         particle.gameTick();
      }
      // Six ticks are a quarter of the life, and alpha is expected at 0.75.
      assertEquals(0.75f, particle.getA(), 1e-5);
   }

   @Test
   void ambientLifeIsDrawnAtItsPlaceAroundTheRenderOrigin() {
      // Creatures placed at 1010, 2020 must be drawn at 10, 20 relative to this origin.
      world.getWorldRenderer().setRenderOrigin(1000, 2000);
      world.getWorldRenderer().addParticle(new Bird(world, world.getLightManager(0), 1010, 2020, 30));
      world.getWorldRenderer().addParticle(new Fish(world, world.getLightManager(0), 1010, 2020, -3));
      world.getWorldRenderer().addParticle(new Butterfly(world, world.getLightManager(0), 1010, 2020, 1));
      world.getWorldRenderer().addParticle(new Firefly(world, 1010, 2020, 1));
      world.getWorldRenderer().addParticle(new Leaf(world, world.getLightManager(0), 1010, 2020, 10, ""));
      renderer.tick();
      Queue solid = render()[0];
      assertEquals(5, solid.getQueueCount());
      for (int i = 0; i < 5; i++) {
         Primitive primitive = solid.getQueue()[i];
         // Buffer index 12 holds x and index 14 the second map coordinate, each checked within
         // 1.0.
         assertEquals(10, primitive.model.getBuffer().get(12), 1.0f, "x of particle " + i);
         assertEquals(20, primitive.model.getBuffer().get(14), 1.0f, "y of particle " + i);
      }
      // The origin is put back because the world is shared with the other tests.
      world.getWorldRenderer().setRenderOrigin(0, 0);
   }
}
