package com.torrodex.client.sound;

/**
 * A sound position that does not move.
 */
public class FixedSoundSource {
   public final float x;
   public final float y;
   public final float h;

   public FixedSoundSource(final float x, final float y, final float h) {
      this.x = x;
      this.y = y;
      this.h = h;
   }
}
