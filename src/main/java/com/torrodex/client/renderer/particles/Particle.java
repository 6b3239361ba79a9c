package com.torrodex.client.renderer.particles;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.cell.Cell;
import com.torrodex.client.timing.IFloat;

import java.util.Random;

/**
 * Base particle: a position interpolated between ticks (x, y on the ground plane, h up), a
 * velocity (xa, ya, ha) that subclasses push, an inertia factor and a life in ticks.
 */
public abstract class Particle {
   protected final World world;
   protected float xa;
   protected float ya;
   protected float ha;
   private final IFloat x;
   private final IFloat y;
   private final IFloat h;
   private int life;
   private final Random random;
   private final float inertia;

   /**
    * Without an inertia the velocity is not damped (factor 1).
    */
   public Particle(World world, float x, float y, float h, int life, Random random) {
      this(world, x, y, h, life, random, 1.0f);
   }

   public Particle(World world, float x, float y, float h, int life, Random random, float inertia) {
      this.world = world;
      this.x = new IFloat(x);
      this.y = new IFloat(y);
      this.h = new IFloat(h);
      this.life = life;
      this.random = random;
      this.inertia = inertia;
   }

   /**
    * Advances the particle one tick: it moves by its velocity, which then decays by the inertia.
    * False once its life has run out.
    */
   public boolean gameTick() {
      x.setValue(x.getValue() + xa);
      y.setValue(y.getValue() + ya);
      h.setValue(h.getValue() + ha);
      xa *= inertia;
      ya *= inertia;
      ha *= inertia;
      return --life > 0;
   }

   public abstract void render(Queue queue, float frac, Cell cell);

   /**
    * True when a sphere of radius 2 around the particle is inside the frustum.
    */
   public boolean isVisible(Frustum frustum, float alpha) {
      return frustum.sphereInFrustum(getXValue(alpha), getHValue(alpha), getYValue(alpha), 2.0f) != 0;
   }

   /**
    * A plain particle holds no render resources, so there is nothing to free.
    */
   public void delete() {
   }

   public final float getXValue(float frac) {
      return x.getValue(frac);
   }

   public final float getYValue(float frac) {
      return y.getValue(frac);
   }

   public final float getHValue(float frac) {
      return h.getValue(frac);
   }

   protected final Random getRandom() {
      return random;
   }

   protected final float getInertia() {
      return inertia;
   }
}
