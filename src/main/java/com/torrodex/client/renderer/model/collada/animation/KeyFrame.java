package com.torrodex.client.renderer.model.collada.animation;

/**
 * One key frame of a {@link ColladaAnimation}.
 */
public final class KeyFrame {
   private float time;

   /** Time in seconds from the start of the animation. */
   public float getTime() {
      return time;
   }

   public void setTime(float time) {
      this.time = time;
   }
}
