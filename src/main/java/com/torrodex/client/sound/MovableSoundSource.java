/*
 * A plain mutable world position (x, y, h) for a sound, which setPosition, also used by the
 * constructor, overwrites in one call.
 */
package com.torrodex.client.sound;

/**
 * A sound position that follows its owner.
 */
public class MovableSoundSource {
   public float x;
   public float y;
   public float h;

   public MovableSoundSource(final float x, final float y, final float h) {
      this.setPosition(x, y, h);
   }

   public void setPosition(final float x, final float y, final float h) {
      this.x = x;
      this.y = y;
      this.h = h;
   }
}
