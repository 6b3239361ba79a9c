/*
 * Simulates and draws one particle of an effect. The constructor and resetParticle set the current
 * state from the start values. Each gameTick ages the particle, moves it under gravity, picks its
 * colour, size and UV frame, and then rebuilds its camera-facing matrix. render queues that matrix
 * as a tinted quad shifted to the world's render origin, and delete frees both matrices. Two
 * static scratch objects are shared by every particle, so ticks must not run on more than one
 * thread at a time.
 */
package com.torrodex.client.renderer.particles;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.effects.CustomParticleEffectInfo;
import com.torrodex.client.resources.textures.ResourceTexture;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.math.Vector3f;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Random;

/**
 * One particle of a particle.xml effect. It keeps its start values (position, force, gravity,
 * colours, sizes, life) so resetParticle can respawn it; position, velocity and gravity use
 * (x, y, z) with y up. Local particles are placed relative to the effect's parent matrix.
 */
public class CustomParticle {
   /** Scratch for updateMatrix, which runs on the game thread only. */
   private static final float[] MATRIX = new float[16];
   /**
    * Scratch used to move a local particle's position through the parent matrix without
    * allocating.
    */
   private static final Vector3f POSITION = new Vector3f();
   private final World world;
   private final boolean isLocal;
   private final ResourceTexture texture;
   private final float startPositionX;
   private final float startPositionY;
   private final float startPositionZ;
   private final float startRotation;
   private final float startSize;
   private final float endSize;
   private final float life;
   private final float forceRotation;
   private final float forceX;
   private final float forceY;
   private final float forceZ;
   private final float startGravityX;
   private final float startGravityY;
   private final float startGravityZ;
   private final float startR;
   private final float startG;
   private final float startB;
   private final float startA;
   private final float endR;
   private final float endG;
   private final float endB;
   private final float endA;
   private final int blendMode;
   /**
    * Supplies a fresh seed on each resetParticle.
    */
   private final Random random;
   /**
    * The UV quad that is drawn: either the array given to the constructor or the current element
    * of uvFrames.
    */
   private float[] texCoords;
   private float[][] uvFrames;
   private final ArrayList<CustomParticleEffectInfo.TimedColorChange> colorChanges;
   private final ArrayList<CustomParticleEffectInfo.TimedSizeChange> sizeChanges;
   /**
    * Read only when isLocal is true, to place local particles in world space.
    */
   private final Matrix parentMatrix;
   /**
    * Stays the identity until the first live gameTick calls updateMatrix.
    */
   private final Matrix matrix = Matrix.createIdentity();

   private float x;
   private float y;
   private float z;
   private float velocityX;
   private float velocityY;
   private float velocityZ;
   private float gravityX;
   private float gravityY;
   private float gravityZ;
   /**
    * Multiplied into the quad's axes by updateMatrix; scaleZ scales only the view axis, not the
    * size.
    */
   private float scaleX = 1.0f;
   private float scaleY = 1.0f;
   private float scaleZ = 1.0f;
   /**
    * Only stored and returned here; the spin in updateMatrix comes from startRotation and
    * forceRotation.
    */
   private float rotationY;
   private float brightness = 1.0f;
   private float r;
   private float g;
   private float b;
   private float a;
   /**
    * Starts false and is only set false by gameTick; setIsAlive is the only way to make it true.
    */
   private boolean alive;
   private boolean visible;
   /** Seconds since the particle was (re)spawned; a tick is 1/24 second, as for the effect. */
   private float age;
   /** Picks this particle's size within each timed size range, the same on every tick. */
   private long seed;
   /**
    * Zero until resetParticle or a live gameTick sets it.
    */
   private float size;
   /**
    * Created on the first render and reused on later frames.
    */
   private Matrix renderMatrix;

   /**
    * The current position, velocity, gravity and colour start as copies of the start values. The
    * age and seed stay at zero until resetParticle.
    */
   public CustomParticle(World world, boolean isLocal, String textureName, float x, float y, float z, float startRotation,
         float startSize, float endSize, float life, float forceRotation, float forceX, float forceY, float forceZ,
         float gravityX, float gravityY, float gravityZ, float startR, float startG, float startB, float startA,
         float endR, float endG, float endB, float endA, int blendMode, Random random, float[] texCoords,
         ArrayList<CustomParticleEffectInfo.TimedColorChange> colorChanges,
         ArrayList<CustomParticleEffectInfo.TimedSizeChange> sizeChanges, Matrix parentMatrix) {
      this.world = world;
      this.isLocal = isLocal;
      this.texture = ResourceTextureLoader.getNowrapLinearTexture(textureName);
      this.startPositionX = x;
      this.startPositionY = y;
      this.startPositionZ = z;
      this.startRotation = startRotation;
      this.startSize = startSize;
      this.endSize = endSize;
      this.life = life;
      this.forceRotation = forceRotation;
      this.forceX = forceX;
      this.forceY = forceY;
      this.forceZ = forceZ;
      this.startGravityX = gravityX;
      this.startGravityY = gravityY;
      this.startGravityZ = gravityZ;
      this.startR = startR;
      this.startG = startG;
      this.startB = startB;
      this.startA = startA;
      this.endR = endR;
      this.endG = endG;
      this.endB = endB;
      this.endA = endA;
      this.blendMode = blendMode;
      this.random = random;
      this.texCoords = texCoords;
      this.colorChanges = colorChanges;
      this.sizeChanges = sizeChanges;
      this.parentMatrix = parentMatrix;
      this.x = x;
      this.y = y;
      this.z = z;
      this.velocityX = forceX;
      this.velocityY = forceY;
      this.velocityZ = forceZ;
      this.gravityX = gravityX;
      this.gravityY = gravityY;
      this.gravityZ = gravityZ;
      this.r = startR;
      this.g = startG;
      this.b = startB;
      this.a = startA;
   }

   /**
    * Restarts the particle from its start values (age, colour, size, velocity, gravity).
    */
   public void resetParticle() {
      age = 0.0f;
      // Giving each life a new seed makes each respawn pick new sizes inside the timed ranges,
      // while one life stays consistent.
      seed = random.nextLong();
      x = startPositionX;
      y = startPositionY;
      z = startPositionZ;
      velocityX = forceX;
      velocityY = forceY;
      velocityZ = forceZ;
      gravityX = startGravityX;
      gravityY = startGravityY;
      gravityZ = startGravityZ;
      r = startR;
      g = startG;
      b = startB;
      a = startA;
      size = startSize;
      // Restarts the UV animation at its first frame.
      if (uvFrames != null) {
         texCoords = uvFrames[0];
      }
   }

   /**
    * Frames are u/v quads (eight floats each) the particle cycles through over its life.
    */
   public void initializeUVAnimation(float[][] frames) {
      uvFrames = frames;
      // frames must hold at least one quad, or frames[0] throws.
      texCoords = frames[0];
   }

   /**
    * Moves the particle by one tick (1/24 second): gravity accelerates it, colour and size follow
    * the timed changes (else blend from start to end over the life), and the matrix places a
    * camera-facing quad of that size at its world position. It dies when its life is over.
    */
   public void gameTick() {
      // The age is tested after it grows, and a dying tick neither moves the particle nor rebuilds
      // its matrix. With life 0.5 the particle dies around the twelfth tick; float rounding of the
      // summed 1/24 steps decides which one.
      final float dt = 1.0f / 24.0f;
      age += dt;
      if (age >= life) {
         alive = false;
         return;
      }
      // Velocity is updated before position, so the first tick already moves the particle with
      // gravity applied. For example, gravityY -9.6 with velocity 0 gives velocityY -0.4 and moves
      // y by -0.4/24, about -0.0167.
      velocityX += gravityX * dt;
      velocityY += gravityY * dt;
      velocityZ += gravityZ * dt;
      x += velocityX * dt;
      y += velocityY * dt;
      z += velocityZ * dt;
      // Lies in [0, 1), because ages at or past life returned above.
      float lifeFrac = age / life;
      if (colorChanges != null && !colorChanges.isEmpty()) {
         // The loop keeps in from the latest change at or before age, with later list entries
         // winning ties. It keeps in to the earliest change after age.
         CustomParticleEffectInfo.TimedColorChange from = null;
         CustomParticleEffectInfo.TimedColorChange to = null;
         for (CustomParticleEffectInfo.TimedColorChange change : colorChanges) {
            if (change.getTime() <= age) {
               if (from == null || change.getTime() >= from.getTime()) {
                  from = change;
               }
            } else if (to == null || change.getTime() < to.getTime()) {
               to = change;
            }
         }
         // Before the first change or after the last, both ends are the same change, and f is 0,
         // so that colour is held. With changes at 0.2 and 0.6 and age 0.4, f =
         // (0.4-0.2)/(0.6-0.2) = 0.5.
         from = from == null ? to : from;
         to = to == null ? from : to;
         // The guard avoids dividing by zero when both ends share a time.
         float f = to.getTime() > from.getTime() ? (age - from.getTime()) / (to.getTime() - from.getTime()) : 0.0f;
         r = from.getR() + (to.getR() - from.getR()) * f;
         g = from.getG() + (to.getG() - from.getG()) * f;
         b = from.getB() + (to.getB() - from.getB()) * f;
         a = from.getA() + (to.getA() - from.getA()) * f;
      } else {
         r = startR + (endR - startR) * lifeFrac;
         g = startG + (endG - startG) * lifeFrac;
         b = startB + (endB - startB) * lifeFrac;
         a = startA + (endA - startA) * lifeFrac;
      }
      // Ends are chosen as for colour. Each end's size comes from the particle's seed, so the
      // values blended are fixed for this life.
      if (sizeChanges != null && !sizeChanges.isEmpty()) {
         CustomParticleEffectInfo.TimedSizeChange from = null;
         CustomParticleEffectInfo.TimedSizeChange to = null;
         for (CustomParticleEffectInfo.TimedSizeChange change : sizeChanges) {
            if (change.getTime() <= age) {
               if (from == null || change.getTime() >= from.getTime()) {
                  from = change;
               }
            } else if (to == null || change.getTime() < to.getTime()) {
               to = change;
            }
         }
         from = from == null ? to : from;
         to = to == null ? from : to;
         float f = to.getTime() > from.getTime() ? (age - from.getTime()) / (to.getTime() - from.getTime()) : 0.0f;
         float fromSize = from.getSizeForSeed(seed);
         size = fromSize + (to.getSizeForSeed(seed) - fromSize) * f;
      } else {
         // Without timed sizes, size moves linearly from startSize to endSize over the life.
         size = startSize + (endSize - startSize) * lifeFrac;
      }
      if (uvFrames != null) {
         // With 4 frames and lifeFrac 0.5, frame 2 is used. The min keeps the index inside the
         // array.
         texCoords = uvFrames[Math.min(uvFrames.length - 1, (int) (lifeFrac * uvFrames.length))];
      }
      updateMatrix();
   }

   /**
    * Columns of the matrix: the camera's right and up axes (turned by the particle's spin) scaled
    * by its size, the camera's view axis, then the world position with height second.
    */
   private void updateMatrix() {
      // A local particle's coordinates are relative to the parent matrix. They are moved into
      // world space here, leaving x, y and z unchanged.
      float px = x;
      float py = y;
      float pz = z;
      if (isLocal) {
         POSITION.set(x, y, z);
         parentMatrix.transformInPlace(POSITION);
         px = POSITION.x;
         py = POSITION.y;
         pz = POSITION.z;
      }
      // The code takes view elements 0, 4 and 8 as the camera's right axis, 1, 5 and 9 as its up
      // axis, and 2, 6 and 10 as its view axis.
      float[] view = Frustum.mainFrustum.modelviewMatrix;
      // Both values are in degrees and forceRotation is per second. For example, start 30 and
      // force 90 at age 1 gives 120 degrees.
      double spin = Math.toRadians(startRotation + forceRotation * age);
      float cos = (float) Math.cos(spin);
      float sin = (float) Math.sin(spin);
      float sx = size * scaleX;
      float sy = size * scaleY;
      float[] m = MATRIX;
      // Turns the right axis toward the up axis by the spin: right' = cos*right + sin*up, and up'
      // = cos*up - sin*right.
      m[0] = (cos * view[0] + sin * view[1]) * sx;
      m[1] = (cos * view[4] + sin * view[5]) * sx;
      m[2] = (cos * view[8] + sin * view[9]) * sx;
      m[4] = (cos * view[1] - sin * view[0]) * sy;
      m[5] = (cos * view[5] - sin * view[4]) * sy;
      m[6] = (cos * view[9] - sin * view[8]) * sy;
      m[8] = view[2] * scaleZ;
      m[9] = view[6] * scaleZ;
      m[10] = view[10] * scaleZ;
      m[12] = px;
      m[13] = py;
      m[14] = pz;
      // This bottom row keeps the matrix affine.
      m[3] = 0.0f;
      m[7] = 0.0f;
      m[11] = 0.0f;
      m[15] = 1.0f;
      // MATRIX is shared by all particles, so its contents are only meaningful until the next
      // particle's updateMatrix.
      matrix.set(m);
   }

   /**
    * Draws the particle on its own (when the batch renderer does not): the quad of its matrix,
    * moved to the render origin, tinted by (r, g, b). The matrix already holds the scale and the
    * effect's placement, so modelMatrix and the scales are not applied again.
    */
   public void render(Queue queue, Matrix modelMatrix, float r, float g, float b, float scaleX, float scaleY, float scaleZ, boolean useLighting) {
      if (renderMatrix == null) {
         renderMatrix = Matrix.createIdentity();
      }
      // Starts from the tick's matrix and only replaces its translation.
      FloatBuffer m = matrix.getBuffer();
      renderMatrix.set(matrix);
      // The second origin value is subtracted from the third component, and height is kept. A
      // particle at x 1005, z 2010 with origin (1000, 2000) is drawn at (5, y, 10).
      renderMatrix.setTranslation(m.get(12) - world.getRenderOriginX(), m.get(13), m.get(14) - world.getRenderOriginY());
      Primitive p = queue.reservePrimitive();
      // Alpha blending is the default; only the additive and invert modes override it.
      p.copyStateFrom(RenderState.RENDERSTATE_ALPHABLEND);
      if (blendMode == AlphaParticle.BLEND_ADDITIVE) {
         p.blendmode = Primitive.BlendMode.ALPHAADD;
      } else if (blendMode == AlphaParticle.BLEND_INVERT) {
         p.blendmode = Primitive.BlendMode.INVERT;
      }
      // Two triangles in a strip cover the centred square.
      p.type = Primitive.Type.TRIANGLESTRIP;
      p.num = 2;
      p.vertex = Primitive.staticVertexSquareCentered2D;
      p.index = null;
      p.texture[0] = texture;
      p.twosided = true;
      p.nolight = !useLighting;
      // The particle's colour is multiplied by the caller's tint. Alpha comes from the particle
      // alone.
      p.r = this.r * r;
      p.g = this.g * g;
      p.b = this.b * b;
      p.a = this.a;
      queue.queue(p, renderMatrix);
   }

   /**
    * Frees the tick matrix, and the render matrix only if render ever created it. The particle
    * must not be ticked or rendered afterwards.
    */
   public void delete() {
      matrix.delete();
      if (renderMatrix != null) {
         renderMatrix.delete();
      }
   }

   /**
    * Changes only the current position; resetParticle still restores the start position.
    */
   public void setPosition(float x, float y, float z) {
      this.x = x;
      this.y = y;
      this.z = z;
   }

   /**
    * Overrides the current velocity until gravity changes it on the next ticks; resetParticle
    * restores the force values.
    */
   public void setVelocity(float x, float y, float z) {
      this.velocityX = x;
      this.velocityY = y;
      this.velocityZ = z;
   }

   /**
    * Replaces the current acceleration only; the start gravity stays for resetParticle.
    */
   public void setGravity(float x, float y, float z) {
      this.gravityX = x;
      this.gravityY = y;
      this.gravityZ = z;
   }

   /**
    * Takes effect when the next live gameTick rebuilds the matrix.
    */
   public void setScaleX(float scaleX) {
      this.scaleX = scaleX;
   }

   public void setScaleY(float scaleY) {
      this.scaleY = scaleY;
   }

   public void setScaleZ(float scaleZ) {
      this.scaleZ = scaleZ;
   }

   public float getRotationY() {
      return rotationY;
   }

   public void setRotationY(float rotationY) {
      this.rotationY = rotationY;
   }

   /**
    * Only stored and returned here; render and updateMatrix do not read it.
    */
   public float getBrightness() {
      return brightness;
   }

   public void setBrightness(float brightness) {
      this.brightness = brightness;
   }

   public boolean isAlive() {
      return alive;
   }

   public void setIsAlive(boolean alive) {
      this.alive = alive;
   }

   /**
    * Only stored and returned here; gameTick and render do not read it.
    */
   public boolean isVisible() {
      return visible;
   }

   public void setIsVisible(boolean visible) {
      this.visible = visible;
   }

   public float getR() {
      return r;
   }

   public float getG() {
      return g;
   }

   public float getB() {
      return b;
   }

   public float getA() {
      return a;
   }

   /**
    * Returns the live array, which gameTick may swap for another UV frame on any tick.
    */
   public float[] getTexCoords() {
      return texCoords;
   }

   /**
    * Identity until the first live gameTick, then the quad's world placement, before the render
    * origin shift.
    */
   public Matrix getMatrix() {
      return matrix;
   }

   public ResourceTexture getTexture() {
      return texture;
   }

   public int getBlendMode() {
      return blendMode;
   }

   /**
    * Initial velocity, copied back into the current velocity on each resetParticle.
    */
   public float getForceX() {
      return forceX;
   }

   public float getForceY() {
      return forceY;
   }

   public float getForceZ() {
      return forceZ;
   }

   /**
    * Initial gravity, copied back into the current gravity on each resetParticle.
    */
   public float getStartGravityX() {
      return startGravityX;
   }

   public float getStartGravityY() {
      return startGravityY;
   }

   public float getStartGravityZ() {
      return startGravityZ;
   }

   /**
    * Spawn position, copied back into the current position on each resetParticle.
    */
   public float getStartPositionX() {
      return startPositionX;
   }

   public float getStartPositionY() {
      return startPositionY;
   }

   public float getStartPositionZ() {
      return startPositionZ;
   }
}
