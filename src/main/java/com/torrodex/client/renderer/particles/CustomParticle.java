package com.torrodex.client.renderer.particles;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.effects.CustomParticleEffectInfo;
import com.torrodex.client.resources.textures.ResourceTexture;
import com.torrodex.client.resources.textures.ResourceTextureLoader;

import java.util.ArrayList;
import java.util.Random;

/**
 * One particle of a particle.xml effect. It keeps its start values (position, force, gravity,
 * colours, sizes, life) so resetParticle can respawn it; position, velocity and gravity use
 * (x, y, z) with y up. Local particles are placed relative to the effect's parent matrix.
 */
public class CustomParticle {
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
   private final Random random;
   private final float[] texCoords;
   private final ArrayList<CustomParticleEffectInfo.TimedColorChange> colorChanges;
   private final ArrayList<CustomParticleEffectInfo.TimedSizeChange> sizeChanges;
   private final Matrix parentMatrix;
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
   private float scaleX = 1.0f;
   private float scaleY = 1.0f;
   private float scaleZ = 1.0f;
   private float rotationY;
   private float brightness = 1.0f;
   private float r;
   private float g;
   private float b;
   private float a;
   private boolean alive;
   private boolean visible;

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
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Frames are u/v quads (eight floats each) the particle cycles through over its life.
    */
   public void initializeUVAnimation(float[][] frames) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void gameTick() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void render(Queue queue, Matrix modelMatrix, float r, float g, float b, float scaleX, float scaleY, float scaleZ, boolean useLighting) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void delete() {
      matrix.delete();
   }

   public void setPosition(float x, float y, float z) {
      this.x = x;
      this.y = y;
      this.z = z;
   }

   public void setVelocity(float x, float y, float z) {
      this.velocityX = x;
      this.velocityY = y;
      this.velocityZ = z;
   }

   public void setGravity(float x, float y, float z) {
      this.gravityX = x;
      this.gravityY = y;
      this.gravityZ = z;
   }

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

   public float[] getTexCoords() {
      return texCoords;
   }

   public Matrix getMatrix() {
      return matrix;
   }

   public ResourceTexture getTexture() {
      return texture;
   }

   public int getBlendMode() {
      return blendMode;
   }

   public float getForceX() {
      return forceX;
   }

   public float getForceY() {
      return forceY;
   }

   public float getForceZ() {
      return forceZ;
   }

   public float getStartGravityX() {
      return startGravityX;
   }

   public float getStartGravityY() {
      return startGravityY;
   }

   public float getStartGravityZ() {
      return startGravityZ;
   }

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
