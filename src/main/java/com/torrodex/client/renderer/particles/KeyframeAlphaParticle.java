package com.torrodex.client.renderer.particles;

import com.torrodex.client.game.World;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Alpha particle whose colour, size, drift and rotation follow its keyframes, in the order they
 * were added.
 */
public class KeyframeAlphaParticle extends AlphaParticle {
   private final List<ParticleKeyFrame> keyFrames = new ArrayList<>();

   public KeyframeAlphaParticle(World world, float x, float y, float h, int life, Random random, int blendMode) {
      super(world, x, y, h, life, random, blendMode);
   }

   public void addKeyFrame(ParticleKeyFrame keyFrame) {
      keyFrames.add(keyFrame);
   }
}
