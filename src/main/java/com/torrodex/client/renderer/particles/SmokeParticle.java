package com.torrodex.client.renderer.particles;

import com.torrodex.client.game.World;

import java.util.Random;

/**
 * Smoke puff that rises and grows. Heat drives the rise; in caves the smoke stops at the chimney
 * opening height or the maximum height.
 */
public class SmokeParticle extends AlphaParticle {
   private float chimneyOpeningHeight;
   private float maxH;
   private float heat;

   public SmokeParticle(World world, float x, float y, float h, int life, Random random, int blendMode) {
      super(world, x, y, h, life, random, blendMode);
      throw new UnsupportedOperationException("not written yet");
   }

   public void setChimneyOpeningHeight(float chimneyOpeningHeight) {
      this.chimneyOpeningHeight = chimneyOpeningHeight;
   }

   public void setMaxH(float maxH) {
      this.maxH = maxH;
   }

   public void setHeat(float heat) {
      this.heat = heat;
   }
}
