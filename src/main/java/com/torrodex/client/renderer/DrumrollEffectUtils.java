package com.torrodex.client.renderer;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Queue;

/**
 * Draws the drumroll overlay into the post-frame queue.
 */
public final class DrumrollEffectUtils {
   private static final DrumrollEffectUtils instance = new DrumrollEffectUtils();

   private DrumrollEffectUtils() {
   }

   public static DrumrollEffectUtils getInstance() {
      return instance;
   }

   public void renderDrumrollEffect(Queue queue, World world, int width, int height) {
      throw new UnsupportedOperationException("not written yet");
   }
}
