package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.timing.IFloat;

import java.nio.FloatBuffer;
import java.util.Random;

/**
 * Warning beam marking where a large world event (meteor, plateau, volcano, ravine, island) will
 * happen. The beam shows when showBeam is set, and with showNight also at night; showValrei
 * selects whether the warning also shows on the Valrei map. Like the events it warns of, it lasts
 * 67.5 seconds (1620 ticks) unless removed earlier.
 */
public class GlobalWarningEffect extends Effect {
   private final float x;
   private final float y;
   private final float h;
   private final boolean showBeam;
   private boolean showNight;
   private boolean showValrei;
   private final float r;
   private final float g;
   private final float b;
   private final IFloat brightness = new IFloat(0.0f);
   private final VertexBuffer vbo;
   private int time;
   private float timer;

   public GlobalWarningEffect(World world, float x, float y, float h, int entityId, boolean showBeam, boolean showNight,
         boolean showValrei) {
      super(world);
      this.x = x;
      this.y = y;
      this.h = h;
      this.showBeam = showBeam;
      this.showNight = showNight;
      this.showValrei = showValrei;
      // The colour comes from the entity id, as for IndentationEffect's unnamed entities, so each
      // entity's warnings share one colour.
      Random colour = new Random(entityId);
      this.r = Math.max(colour.nextFloat(), 0.1f);
      this.g = Math.max(colour.nextFloat(), 0.1f);
      this.b = Math.max(colour.nextFloat(), 0.1f);
      // 40 vertices: the seven planes of renderBeamEffect.
      this.vbo = VertexBuffer.create(VertexBuffer.Usage.EFFECT, 40, true, false, false, true, false, 2, 2, true, false);
   }

   public void setShowNight(boolean showNight) {
      this.showNight = showNight;
   }

   public void setShowValrei(boolean showValrei) {
      this.showValrei = showValrei;
   }

   @Override
   public boolean gameTick() {
      time++;
      brightness.setValue((float) (Math.sin(time / 54.4242f) + 0.5 * Math.sin(time / 29.432f)) + 2.5f);
      timer += 0.041666668f;
      return timer < 67.5f;
   }

   @Override
   void render(Queue queue, float alpha) {
      if (showBeam || (showNight && getWorld().getSky().getDayFactor() < 0.5f)) {
         renderBeam(queue, alpha, x, y);
      }
   }

   @Override
   public void delete() {
      vbo.delete();
   }

   /**
    * Draws this warning's beam at (x, y) instead of its own position.
    */
   public void renderBeam(Queue queue, float alpha, float x, float y) {
      float ox = getWorld().getRenderOriginX();
      float oy = getWorld().getRenderOriginY();
      renderBeamEffect(queue, alpha, vbo, x - ox, y - oy, brightness.getValue(alpha), time, r, g, b, getWorld().getPlayerPosX() - ox,
            getWorld().getPlayerPosY() - oy, h, 5000.0f, true);
   }

   /**
    * Shared beam drawing: the beam stands at (endX, endY), relative to the render origin, from
    * hPosition up to hPosition + height, in colour (r, g, b) at the given brightness; time animates
    * it and the player position (also origin-relative) fades it. holy selects the holy style.
    * Seven vertical planes through the beam axis are joined into one strip, as LightBeamEffect
    * draws its beam; the beam fades out within 20 metres of the player so it does not blind them.
    */
   static void renderBeamEffect(Queue queue, float partialTicks, VertexBuffer vbo, float endX, float endY, float brightness,
         int time, float r, float g, float b, float playerX, float playerY, float hPosition, float height, boolean holy) {
      float dx = playerX - endX;
      float dy = playerY - endY;
      float fade = Math.min(1.0f, (float) Math.sqrt(dx * dx + dy * dy) / 20.0f);
      float cr = r * fade;
      float cg = g * fade;
      float cb = b * fade;
      float top = hPosition + height;
      FloatBuffer vertex = vbo.lock();
      for (int i = 0; i < 7; i++) {
         float s = brightness * 2.0f + 1.0f;
         float lx = (float) Math.sin(i / 7.0 * Math.PI * 2.0) * s;
         float ly = (float) Math.cos(i / 7.0 * Math.PI * 2.0) * s;
         float vo = i / 7.0f - (time + partialTicks) / 280.0f;
         float vo2 = i / 7.0f - (time + partialTicks) / 82.0f;
         // The first vertex of each later plane and the last of each earlier one are repeated, so
         // the planes join into one strip through zero-area triangles.
         if (i > 0) {
            putVertex(vertex, endX + lx, hPosition, endY + ly, cr, cg, cb, 0.0f, vo, 0.0f, vo2);
         }
         putVertex(vertex, endX + lx, hPosition, endY + ly, cr, cg, cb, 0.0f, vo, 0.0f, vo2);
         putVertex(vertex, endX + lx, top, endY + ly, 0.0f, 0.0f, 0.0f, 0.0f, 50.0f + vo, 0.0f, 700.0f + vo2);
         putVertex(vertex, endX - lx, hPosition, endY - ly, cr, cg, cb, 1.0f, vo, 2.0f, vo2);
         putVertex(vertex, endX - lx, top, endY - ly, 0.0f, 0.0f, 0.0f, 1.0f, 50.0f + vo, 2.0f, 700.0f + vo2);
         if (i < 6) {
            putVertex(vertex, endX - lx, top, endY - ly, 0.0f, 0.0f, 0.0f, 1.0f, 50.0f + vo, 2.0f, 700.0f + vo2);
         }
      }
      vbo.unlock();
      Primitive p = queue.reservePrimitive();
      p.copyStateFrom(RenderState.RENDERSTATE_ALPHABLEND);
      p.blendmode = holy ? Primitive.BlendMode.ADD : Primitive.BlendMode.INVERT;
      p.texture[0] = ResourceTextureLoader.getTexture("img.texture.plasma.shape");
      p.texture[1] = ResourceTextureLoader.getTexture("img.texture.plasma.noise");
      p.texenv[0] = Primitive.TexEnv.MODULATE;
      p.texenv[1] = Primitive.TexEnv.MODULATE;
      p.type = Primitive.Type.TRIANGLESTRIP;
      p.twosided = true;
      p.nolight = true;
      p.nofog = true;
      p.vertex = vbo;
      p.index = null;
      p.num = vbo.getNumVertex() - 2;
      queue.queue(p, null);
   }

   private static void putVertex(FloatBuffer vertex, float x, float h, float y, float r, float g, float b, float u, float v, float u2,
         float v2) {
      vertex.put(x);
      vertex.put(h);
      vertex.put(y);
      vertex.put(r);
      vertex.put(g);
      vertex.put(b);
      vertex.put(1.0f);
      vertex.put(u);
      vertex.put(v);
      vertex.put(u2);
      vertex.put(v2);
   }
}
