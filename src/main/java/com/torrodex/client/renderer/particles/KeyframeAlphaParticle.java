package com.torrodex.client.renderer.particles;

import com.torrodex.client.game.World;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Alpha particle whose colour, size, drift and rotation follow its keyframes, in the order they
 * were added. Between two keyframes the values are blended linearly; the particle dies once its
 * age passes the last keyframe's time, so the keyframes, not the life given, set how long it lives.
 */
public class KeyframeAlphaParticle extends AlphaParticle {
   private final List<ParticleKeyFrame> keyFrames = new ArrayList<>();
   private int age;

   public KeyframeAlphaParticle(World world, float x, float y, float h, int life, Random random, int blendMode) {
      super(world, x, y, h, life, random, blendMode);
   }

   public void addKeyFrame(ParticleKeyFrame keyFrame) {
      keyFrames.add(keyFrame);
   }

   @Override
   public boolean gameTick() {
      if (keyFrames.isEmpty()) {
         return false;
      }
      ParticleKeyFrame from = keyFrames.get(0);
      ParticleKeyFrame to = from;
      for (ParticleKeyFrame keyFrame : keyFrames) {
         to = keyFrame;
         if (keyFrame.time > age) {
            break;
         }
         from = keyFrame;
      }
      float frac = to.time > from.time ? (age - from.time) / (float) (to.time - from.time) : 0.0f;
      if (age == 0) {
         // The first values are not blended in from zero.
         getR().reallySetValue(from.r);
         getG().reallySetValue(from.g);
         getB().reallySetValue(from.b);
         getA().reallySetValue(from.a);
         getSize().reallySetValue(from.size);
      } else {
         getR().setValue(interp(from.r, to.r, frac));
         getG().setValue(interp(from.g, to.g, frac));
         getB().setValue(interp(from.b, to.b, frac));
         getA().setValue(interp(from.a, to.a, frac));
         getSize().setValue(interp(from.size, to.size, frac));
      }
      xa = interp(from.xSpeed, to.xSpeed, frac);
      ya = interp(from.ySpeed, to.ySpeed, frac);
      ha = interp(from.hSpeed, to.hSpeed, frac);
      setRotation(interp(from.rotation, to.rotation, frac));
      super.gameTick();
      return age++ < keyFrames.get(keyFrames.size() - 1).time;
   }
}
