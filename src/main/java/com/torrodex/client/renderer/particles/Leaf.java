/*
 * Simulates a leaf that falls at a steady rate while swaying sideways, with every velocity set
 * anew each tick rather than built up. It ends when its 1200 ticks run out or once it is no higher
 * than the terrain under it, read from the world's near terrain buffer. render tumbles the quad
 * with angles taken from the same clock and tints it from the light manager. The vertex buffer is
 * shared by every leaf, while each leaf loads its own seasonal texture and owns a Matrix that
 * delete frees.
 */
package com.torrodex.client.renderer.particles;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.cell.Cell;
import com.torrodex.client.renderer.light.MasterLightManager;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.resources.textures.Texture;

import java.nio.FloatBuffer;
import java.util.Random;

/**
 * Leaf falling from a tree, textured for the season (season is the season name suffix). It
 * tumbles down, swaying, and is gone once it reaches the ground.
 */
public final class Leaf extends Particle {
   private static final Random DEFAULT_RANDOM = new Random();
   /**
    * Shared by every leaf; the texture is per instance because it depends on the season.
    */
   private static final VertexBuffer vbo;

   private final MasterLightManager lightManager;
   private final Texture texture;
   private final Matrix matrix = Matrix.createIdentity();
   private final float size;
   private final float phase;
   private float time;

   static {
      // A flat quad of position then texture coordinates.
      vbo = VertexBuffer.create(VertexBuffer.Usage.EFFECT, 4, true, false, false, false, false, 2, 0, false, true);
      FloatBuffer vertex = vbo.lock();
      vertex.put(new float[] { -1.0f, 0.0f, -1.0f, 0.0f, 0.0f });
      vertex.put(new float[] { 1.0f, 0.0f, -1.0f, 1.0f, 0.0f });
      vertex.put(new float[] { 1.0f, 0.0f, 1.0f, 1.0f, 1.0f });
      vertex.put(new float[] { -1.0f, 0.0f, 1.0f, 0.0f, 1.0f });
      vbo.unlock();
   }

   public Leaf(World world, MasterLightManager lightManager, float x, float y, float z, String season) {
      // This constructor takes no inertia, so it is 1; damping would not matter anyway, as
      // gameTick overwrites the velocity each tick.
      super(world, x, y, z, 1200, DEFAULT_RANDOM);
      this.lightManager = lightManager;
      this.texture = ResourceTextureLoader.getTexture("img.sprite.leaf" + season);
      // 0.06 to 0.10, so the ±1 quad is 0.12 to 0.2 across.
      this.size = 0.06f + getRandom().nextFloat() * 0.04f;
      this.phase = getRandom().nextFloat() * 6.0f;
   }

   @Override
   public boolean gameTick() {
      // At 0.15 per tick the x sway repeats about every 42 ticks. The 0.7 factor on y stretches
      // its cycle to about 60 ticks, so the path does not retrace a simple loop.
      time += 0.15f;
      // Falls about 0.5 metres a second, swinging to and fro as it goes.
      xa = (float) Math.sin(time + phase) * 0.03f;
      ya = (float) Math.cos((time + phase) * 0.7f) * 0.02f;
      // At 0.02 per tick a leaf starting 10 above the ground lands after 500 ticks, well inside
      // its 1200-tick life.
      ha = -0.02f;
      // Particle.gameTick moves the leaf first, so the ground test uses the new position. A false
      // result makes ParticleRenderer delete the leaf.
      boolean alive = super.gameTick();
      return alive && getHValue(1.0f) > world.getNearTerrainBuffer().getInterpolatedHeight(getXValue(1.0f), getYValue(1.0f));
   }

   @Override
   public void render(Queue queue, float frac, Cell cell) {
      Color diffuse = lightManager.getDiffuseColor();
      Color ambient = lightManager.getAmbientColor();
      float brightness = lightManager.getDirectionalBrightness();
      // frac * 0.15 matches the per-tick step of time, so the tumble turns smoothly between ticks.
      float t = time + phase + frac * 0.15f;
      // The first and third angles rock within ±0.8 radians while the middle one keeps growing
      // with t, so the leaf spins slowly as it rocks.
      matrix.fromTranslationRotationAndNonUniformScale(getXValue(frac) - world.getRenderOriginX(), getHValue(frac),
            getYValue(frac) - world.getRenderOriginY(), (float) Math.sin(t) * 0.8f, t * 0.5f, (float) Math.cos(t) * 0.8f, size, size, size);
      Primitive p = queue.reservePrimitive();
      p.copyStateFrom(RenderState.RENDERSTATE_ALPHABLEND);
      p.type = Primitive.Type.TRIANGLEFAN;
      p.num = 2;
      p.texture[0] = texture;
      p.vertex = vbo;
      p.index = null;
      p.nolight = true;
      p.twosided = true;
      // Unlike the fish, no fixed tint is applied, so the leaf shows the full light colour scaled
      // by brightness.
      p.r = (diffuse.r + ambient.r) * brightness;
      p.g = (diffuse.g + ambient.g) * brightness;
      p.b = (diffuse.b + ambient.b) * brightness;
      p.a = 1.0f;
      queue.queue(p, matrix);
   }

   @Override
   public void delete() {
      matrix.delete();
   }
}
