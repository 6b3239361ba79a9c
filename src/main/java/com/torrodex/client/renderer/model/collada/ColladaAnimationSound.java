package com.torrodex.client.renderer.model.collada;

import com.torrodex.client.game.World;
import com.torrodex.client.sound.FixedSoundSource;
import com.torrodex.client.sound.MovableSoundSource;

/**
 * A sound of an animation, played at the given times of the animation.
 */
public final class ColladaAnimationSound {
   private final String name;
   private final float[] times;
   /** Which times have played since the last reset. */
   private final boolean[] played;

   public ColladaAnimationSound(String name, float[] times) {
      this.name = name;
      this.times = times;
      this.played = new boolean[times.length];
   }

   public ColladaAnimationSound(ColladaAnimationSound other) {
      this(other.name, other.times);
   }

   /** Plays the sound once for each of its times that the animation has passed. */
   public void playSound(World world, MovableSoundSource source, float time, int whenToPlay) {
      for (int i = 0; i < times.length; i++) {
         if (!played[i] && time >= times[i]) {
            played[i] = true;
            world.getSoundEngine().play(name, new FixedSoundSource(source.x, source.y, source.h), 1.0f, 0.5f, 1.0f, false, false);
         }
      }
   }

   /** Lets the times after the loop start play again. */
   public void resetIfInsideLoop(float loopStartTime) {
      for (int i = 0; i < times.length; i++) {
         if (times[i] >= loopStartTime) {
            played[i] = false;
         }
      }
   }

   public void reset() {
      for (int i = 0; i < played.length; i++) {
         played[i] = false;
      }
   }
}
