package com.torrodex.client.sound;

/**
 * Where the sound engine hears from: position, facing and movement, each interpolated by the
 * given tick fraction.
 */
public interface SoundListener {
   float getX(float alpha);

   float getY(float alpha);

   float getH(float alpha);

   float getXRot(float alpha);

   float getYRot(float alpha);

   float getXDelta(float alpha);

   float getYDelta(float alpha);

   float getHDelta(float alpha);
}
