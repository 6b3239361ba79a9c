package com.torrodex.client.renderer.cave;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.light.LightSource;

import org.lwjgl.util.vector.Vector4f;

/**
 * Light at a cave exit, in the cave layer.
 */
final class CaveEntranceLighting implements LightSource {
   private final World world;
   private final float x;
   private final float y;
   private final float h;

   /**
    * @param x position across the map
    * @param y position down the map
    * @param h height
    */
   CaveEntranceLighting(World world, float x, float y, float h) {
      this.world = world;
      this.x = x;
      this.y = y;
      this.h = h;
   }

   @Override
   public Color getLightColor(float alpha) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public Vector4f getLightPosition(float alpha) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public float getLightSize(float alpha) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public int getLightModifier(float alpha) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public boolean isAlive() {
      throw new UnsupportedOperationException("not written yet");
   }
}
