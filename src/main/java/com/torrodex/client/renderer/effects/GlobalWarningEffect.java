package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.VertexBuffer;

/**
 * Warning beam marking where a large world event (meteor, plateau, volcano, ravine, island) will
 * happen. showNight and showValrei select whether the warning also shows in the night sky and on
 * the Valrei map.
 */
public class GlobalWarningEffect extends Effect {
   private boolean showNight;
   private boolean showValrei;

   public GlobalWarningEffect(World world, float x, float y, float h, int entityId, boolean showBeam, boolean showNight,
         boolean showValrei) {
      super(world);
      throw new UnsupportedOperationException("not written yet");
   }

   public void setShowNight(boolean showNight) {
      this.showNight = showNight;
   }

   public void setShowValrei(boolean showValrei) {
      this.showValrei = showValrei;
   }

   /**
    * Draws this warning's beam at (x, y) instead of its own position.
    */
   public void renderBeam(Queue queue, float alpha, float x, float y) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Shared beam drawing: the beam stands at (endX, endY), relative to the render origin, from
    * hPosition up to hPosition + height, in colour (r, g, b) at the given brightness; time animates
    * it and the player position (also origin-relative) fades it. holy selects the holy style.
    */
   static void renderBeamEffect(Queue queue, float partialTicks, VertexBuffer vbo, float endX, float endY, float brightness,
         int time, float r, float g, float b, float playerX, float playerY, float hPosition, float height, boolean holy) {
      throw new UnsupportedOperationException("not written yet");
   }
}
