package com.torrodex.client.renderer.terrain.sky;

/**
 * One flame of the burning (doom) sky.
 */
public final class Flames {
   /**
    * Starts the flame afresh.
    */
   public void init() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void tick() {
      throw new UnsupportedOperationException("not written yet");
   }
}
