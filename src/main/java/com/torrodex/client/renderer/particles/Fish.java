/*
 * Simulates a fish that steers rather than drifts. gameTick random-walks a turn rate, adds a sine
 * wag to the heading, pushes the velocity along that heading and pulls it back down whenever the
 * next step would bring it above -0.2. Particle.gameTick then moves it, damps the velocity by the
 * inertia 0.9 and ends it after 600 ticks. render turns the flat quad to the interpolated heading
 * and tints it by hand from the light manager. The texture and vertex buffer are shared by every
 * fish, and each fish owns a Matrix that delete frees.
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
import com.torrodex.client.timing.IFloat;
import com.torrodex.client.timing.IRotFloat;

import java.nio.FloatBuffer;
import java.util.Random;

/**
 * Fish swimming below the water surface: a flat quad that wanders along its heading, wagging,
 * and never rises above the surface (height 0).
 */
public final class Fish extends Particle {
   private static final Random DEFAULT_RANDOM = new Random();
   private static final Texture texture;
   private static final VertexBuffer vbo;

   private final MasterLightManager lightManager;
   /**
    * Heading in degrees, starting anywhere in [0, 360); render reads it with the tick fraction.
    */
   private final IFloat rot;
   private final float size;
   private final Matrix matrix = Matrix.createIdentity();
   /**
    * Turn rate in degrees per tick, built up by random nudges and damped each tick.
    */
   private float rotA;
   private float time;

   static {
      texture = ResourceTextureLoader.getTexture("img.sprite.fish");
      // A flat quad of position then texture coordinates, head towards negative z.
      vbo = VertexBuffer.create(VertexBuffer.Usage.EFFECT, 4, true, false, false, false, false, 2, 0, false, true);
      FloatBuffer vertex = vbo.lock();
      vertex.put(new float[] { -0.5f, 0.0f, -1.0f, 0.0f, 0.0f });
      vertex.put(new float[] { 0.5f, 0.0f, -1.0f, 1.0f, 0.0f });
      vertex.put(new float[] { 0.5f, 0.0f, 1.0f, 1.0f, 1.0f });
      vertex.put(new float[] { -0.5f, 0.0f, 1.0f, 0.0f, 1.0f });
      vbo.unlock();
   }

   public Fish(World world, MasterLightManager lightManager, float x, float y, float h) {
      super(world, x, y, h, 600, DEFAULT_RANDOM, 0.9f);
      this.lightManager = lightManager;
      this.rot = new IRotFloat(getRandom().nextFloat() * 360.0f);
      this.size = 0.3f + getRandom().nextFloat() * 0.3f;
   }

   @Override
   public boolean gameTick() {
      // A nudge of up to ±4 degrees, then damping by 0.9, keeps the turn rate below 36 degrees per
      // tick, since r = (r + 4) * 0.9 settles at 36.
      rotA += (getRandom().nextFloat() - getRandom().nextFloat()) * 4.0f;
      rotA *= getInertia();
      // With 0.5 per tick the ±3 degree wag repeats about every 12.6 ticks (2π / 0.5).
      time += 0.5f;
      // The wag swings the heading a little either side of the course.
      rot.setValue(rot.getValue() + rotA + (float) Math.sin(time) * 3.0f);
      // Heading 0 pushes toward negative y, which render maps to negative z, where the quad's head
      // points. Adding 0.01 per tick with 0.9 damping settles the swimming speed at 0.09 per tick.
      xa -= (float) Math.sin(Math.toRadians(rot.getValue())) * 0.01f;
      ya -= (float) Math.cos(Math.toRadians(rot.getValue())) * 0.01f;
      ha += (getRandom().nextFloat() - getRandom().nextFloat()) * 0.005f;
      // The check runs before Particle.gameTick applies the step, so the forced sink is the step
      // taken. For example, at h = -0.21 with ha = 0.02 the fish would reach -0.19, so ha becomes
      // -0.01 and it moves to -0.22.
      if (getHValue(1.0f) + ha > -0.2f) {
         ha = -0.01f;
      }
      return super.gameTick();
   }

   @Override
   public void render(Queue queue, float frac, Cell cell) {
      Color diffuse = lightManager.getDiffuseColor();
      Color ambient = lightManager.getAmbientColor();
      float brightness = lightManager.getDirectionalBrightness();
      // Only the heading, in radians, is used as a rotation. The uniform scale of 0.3 to 0.6 on
      // the 1 × 2 quad makes a fish 0.6 to 1.2 long.
      matrix.fromTranslationRotationAndNonUniformScale(getXValue(frac) - world.getRenderOriginX(), getHValue(frac),
            getYValue(frac) - world.getRenderOriginY(), 0.0f, (float) Math.toRadians(rot.getValue(frac)), 0.0f, size, size, size);
      Primitive p = queue.reservePrimitive();
      p.copyStateFrom(RenderState.RENDERSTATE_ALPHABLEND);
      p.type = Primitive.Type.TRIANGLEFAN;
      p.num = 2;
      p.texture[0] = texture;
      p.vertex = vbo;
      p.index = null;
      // Lighting is off, so the colour carries the light instead. For example, diffuse red 0.5,
      // ambient red 0.3 and brightness 1 give r = 0.6 * 0.8 = 0.48.
      p.nolight = true;
      p.twosided = true;
      p.r = 0.6f * (diffuse.r + ambient.r) * brightness;
      p.g = 0.7f * (diffuse.g + ambient.g) * brightness;
      p.b = 0.8f * (diffuse.b + ambient.b) * brightness;
      p.a = 1.0f;
      queue.queue(p, matrix);
   }

   @Override
   public void delete() {
      matrix.delete();
   }
}
