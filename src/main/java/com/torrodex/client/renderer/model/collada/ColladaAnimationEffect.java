package com.torrodex.client.renderer.model.collada;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.effects.CustomParticleEffect;
import com.torrodex.client.renderer.effects.CustomParticleEffectInfo;

/**
 * A particle effect of an animation, started at the given time of the animation.
 */
public final class ColladaAnimationEffect {
   private final CustomParticleEffect customParticleEffect;
   private final float time;
   private CustomParticleEffectInfo info;
   private CellRenderable renderable;
   private int layer;
   private boolean started;

   public ColladaAnimationEffect(CustomParticleEffect customParticleEffect, float time) {
      this.customParticleEffect = customParticleEffect;
      this.time = time;
   }

   /** A copy with its own effect. */
   public ColladaAnimationEffect(ColladaAnimationEffect other) {
      this(new CustomParticleEffect(other.customParticleEffect.getWorld(), other.customParticleEffect), other.time);
   }

   public CustomParticleEffect customParticleEffect() {
      return customParticleEffect;
   }

   /** Remembers what the effect is started with once its time comes. */
   public void initialize(World world, CustomParticleEffectInfo info, CellRenderable renderable, int layer) {
      this.info = info;
      this.renderable = renderable;
      this.layer = layer;
      this.started = false;
   }

   /** Starts the effect on the renderable when the animation passes the effect's time. */
   public void updateAnimationEffect(World world, float time) {
      if (started || info == null || time < this.time) {
         return;
      }
      started = true;
      customParticleEffect.initialize(world, info, renderable, layer, 0.0f);
      world.getWorldRenderer().getEffectRenderer().addEffect(customParticleEffect);
   }

   /** Lets the effect start again on the next pass of the animation. */
   public void reset() {
      started = false;
      customParticleEffect.reset();
   }
}
