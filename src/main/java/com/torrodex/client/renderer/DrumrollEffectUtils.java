/*
 * Keeps one shared instance whose startTime marks the running flash. Each frame
 * renderDrumrollEffect takes up the world's request flag and restarts the clock. While under
 * DURATION seconds have passed it queues one alpha-blended white quad over the screen, then
 * returns to idle.
 */
package com.torrodex.client.renderer;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.resources.textures.BuiltinTexture;

/**
 * Draws the drumroll overlay into the post-frame queue (ortho 0..1): once the world asks for it,
 * the screen flashes white in quickening beats that fade out over a few seconds.
 */
public final class DrumrollEffectUtils {
   private static final float DURATION = 3.0f;
   private static final DrumrollEffectUtils instance = new DrumrollEffectUtils();

   private final Matrix model = new Matrix();
   /**
    * Negative means idle; seconds played since the last request otherwise.
    */
   private float startTime = -1.0f;

   private DrumrollEffectUtils() {
   }

   public static DrumrollEffectUtils getInstance() {
      return instance;
   }

   public void renderDrumrollEffect(Queue queue, World world, int width, int height) {
      if (world.isDrumrollEffectRequested()) {
         // Clearing the flag makes one request start the clock once; a request during a flash
         // restarts it.
         world.setDrumrollEffectRequested(false);
         startTime = world.getSecondsPlayed();
      }
      if (startTime < 0.0f) {
         return;
      }
      float t = world.getSecondsPlayed() - startTime;
      if (t < 0.0f || t >= DURATION) {
         startTime = -1.0f;
         return;
      }
      // Zeros of sin(6t²) fall at 0, 0.72, 1.02, 1.25 s, so beats quicken.
      float beat = (float) Math.abs(Math.sin(t * t * 6.0f));
      // Peak alpha fades linearly, e.g. 0.35 × (1 − 1.5/3) = 0.175 at t = 1.5.
      float alpha = 0.35f * beat * (1.0f - t / DURATION);
      Primitive p = queue.reservePrimitive();
      p.copyStateFrom(RenderState.RENDERSTATE_ALPHABLEND);
      p.type = Primitive.Type.TRIANGLESTRIP;
      p.num = 2;
      p.vertex = Primitive.staticVertexSquare2D;
      p.texture[0] = BuiltinTexture.getWhite();
      p.depthtest = Primitive.TestFunc.ALWAYS;
      p.setColor(1.0f, 1.0f, 1.0f, alpha);
      model.scaleAndTranslate2D(0.0f, 0.0f, 1.0f, 1.0f);
      queue.queue(p, model);
   }
}
