package com.torrodex.client.renderer.light;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;

import org.lwjgl.util.vector.Vector4f;

/**
 * Debug light that follows the mouse (console command mouselight); the wheel moves it nearer or
 * farther.
 */
public final class DebugMouseLight implements LightSource {
   private boolean alive = true;

   public DebugMouseLight(World world) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void gameTick() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void setPosFromMouse(int width, int height, int xMouse, int yMouse) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void scrollDistance(int wheelDelta) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void setAlive(boolean alive) {
      this.alive = alive;
   }

   @Override
   public boolean isAlive() {
      return alive;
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
}
