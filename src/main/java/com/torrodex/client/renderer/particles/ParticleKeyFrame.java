package com.torrodex.client.renderer.particles;

/**
 * One keyframe of a KeyframeAlphaParticle: at the given tick the particle has this colour, alpha,
 * size, drift per tick (x, y, h) and rotation in degrees.
 */
public final class ParticleKeyFrame {
   final int time;
   final float r;
   final float g;
   final float b;
   final float a;
   final float size;
   final float xSpeed;
   final float ySpeed;
   final float hSpeed;
   final float rotation;

   /**
    * Without a rotation the keyframe has rotation 0.
    */
   public ParticleKeyFrame(int time, float r, float g, float b, float a, float size, float xSpeed, float ySpeed, float hSpeed) {
      this(time, r, g, b, a, size, xSpeed, ySpeed, hSpeed, 0.0f);
   }

   public ParticleKeyFrame(int time, float r, float g, float b, float a, float size, float xSpeed, float ySpeed, float hSpeed,
         float rotation) {
      this.time = time;
      this.r = r;
      this.g = g;
      this.b = b;
      this.a = a;
      this.size = size;
      this.xSpeed = xSpeed;
      this.ySpeed = ySpeed;
      this.hSpeed = hSpeed;
      this.rotation = rotation;
   }
}
