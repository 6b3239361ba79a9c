/*
 * Simulates a firefly that drifts by small random pushes and draws as a blinking glow quad that
 * faces the camera. gameTick advances the pulse clock and jitters the velocity, then
 * Particle.gameTick moves it and damps the velocity by the inertia 0.9. render reads the same
 * clock, smoothed by the tick fraction. Every firefly shares one texture and one vertex buffer
 * built in the static block, and each owns a Matrix that delete frees.
 */
package com.torrodex.client.renderer.particles;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.cell.Cell;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.resources.textures.Texture;

import java.nio.FloatBuffer;
import java.util.Random;

/**
 * Glowing firefly hovering just above the ground at night: a small camera-facing glow that
 * wanders and pulses.
 */
public final class Firefly extends Particle {
   private static final Random DEFAULT_RANDOM = new Random();
   private static final Texture texture;
   private static final VertexBuffer vbo;

   private final Matrix matrix = Matrix.createIdentity();
   /**
    * Random start in [0, 6) radians, so fireflies do not blink in step.
    */
   private final float phase;
   private float time;

   static {
      texture = ResourceTextureLoader.getTexture("img.sprite.firefly");
      // A quad facing +z of position then texture coordinates.
      vbo = VertexBuffer.create(VertexBuffer.Usage.EFFECT, 4, true, false, false, false, false, 2, 0, false, true);
      FloatBuffer vertex = vbo.lock();
      vertex.put(new float[] { -1.0f, -1.0f, 0.0f, 0.0f, 1.0f });
      vertex.put(new float[] { 1.0f, -1.0f, 0.0f, 1.0f, 1.0f });
      vertex.put(new float[] { 1.0f, 1.0f, 0.0f, 1.0f, 0.0f });
      vertex.put(new float[] { -1.0f, 1.0f, 0.0f, 0.0f, 0.0f });
      vbo.unlock();
   }

   public Firefly(World world, float x, float y, float z) {
      super(world, x, y, z, 480, DEFAULT_RANDOM, 0.9f);
      this.phase = getRandom().nextFloat() * 6.0f;
   }

   @Override
   public boolean gameTick() {
      time += 0.2f;
      // Each nudge is the difference of two uniform floats, so it lies within ±0.01 and averages
      // zero. With the 0.9 damping after each move, horizontal speed stays under 0.09 per tick,
      // since v = (v + 0.01) * 0.9 settles at 0.09.
      xa += (getRandom().nextFloat() - getRandom().nextFloat()) * 0.01f;
      ya += (getRandom().nextFloat() - getRandom().nextFloat()) * 0.01f;
      ha += (getRandom().nextFloat() - getRandom().nextFloat()) * 0.005f;
      return super.gameTick();
   }

   @Override
   public void render(Queue queue, float frac, Cell cell) {
      // Blinks: dark half the time, glowing up and down the other half.
      float glow = Math.max(0.0f, (float) Math.sin(time + phase + frac * 0.2f));
      // World y maps to render z and height to render y. The negated player rotations turn the ±1
      // quad toward the camera, and the 0.05 scale makes it 0.1 across.
      matrix.fromTranslationRotationAndNonUniformScale(getXValue(frac) - world.getRenderOriginX(), getHValue(frac),
            getYValue(frac) - world.getRenderOriginY(), -(float) Math.toRadians(world.getPlayerRotY()),
            -(float) Math.toRadians(world.getPlayerRotX()), 0.0f, 0.05f, 0.05f, 0.05f);
      Primitive p = queue.reservePrimitive();
      p.copyStateFrom(RenderState.RENDERSTATE_ALPHABLEND);
      p.blendmode = Primitive.BlendMode.ALPHAADD;
      p.type = Primitive.Type.TRIANGLEFAN;
      p.num = 2;
      p.texture[0] = texture;
      p.vertex = vbo;
      p.index = null;
      p.nolight = true;
      p.nofog = true;
      p.twosided = true;
      // Colour and alpha both scale with glow, so at glow 0 the quad is black with alpha 0.
      p.r = 0.8f * glow;
      p.g = 1.0f * glow;
      p.b = 0.3f * glow;
      p.a = glow;
      queue.queue(p, matrix);
   }

   @Override
   public void delete() {
      matrix.delete();
   }
}
