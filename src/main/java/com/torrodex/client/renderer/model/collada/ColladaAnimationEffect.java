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

   public ColladaAnimationEffect(CustomParticleEffect customParticleEffect, float time) {
      this.customParticleEffect = customParticleEffect;
      this.time = time;
   }

   /** A copy with its own effect. */
   public ColladaAnimationEffect(ColladaAnimationEffect other) {
      throw new UnsupportedOperationException("not written yet");
   }

   public CustomParticleEffect customParticleEffect() {
      return customParticleEffect;
   }

   public void initialize(World world, CustomParticleEffectInfo info, CellRenderable renderable, int layer) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void updateAnimationEffect(World world, float time) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void reset() {
      throw new UnsupportedOperationException("not written yet");
   }
}
