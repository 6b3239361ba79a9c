package com.torrodex.client.renderer.model.collada;

import com.torrodex.client.game.World;
import com.torrodex.client.sound.MovableSoundSource;

/**
 * A sound of an animation, played at the given times of the animation.
 */
public final class ColladaAnimationSound {
   private final String name;
   private final float[] times;

   public ColladaAnimationSound(String name, float[] times) {
      this.name = name;
      this.times = times;
   }

   public ColladaAnimationSound(ColladaAnimationSound other) {
      this(other.name, other.times);
   }

   /** Plays the sound when the animation has passed one of its times. */
   public void playSound(World world, MovableSoundSource source, float time, int whenToPlay) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Lets the times after the loop start play again. */
   public void resetIfInsideLoop(float loopStartTime) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void reset() {
      throw new UnsupportedOperationException("not written yet");
   }
}
