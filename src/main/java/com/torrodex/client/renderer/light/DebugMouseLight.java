package com.torrodex.client.renderer.light;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.util.GLHelper;

import org.lwjgl.util.vector.Vector4f;

/**
 * Debug light that follows the mouse (console command mouselight); the wheel moves it nearer or
 * farther.
 */
public final class DebugMouseLight implements LightSource {
   private final World world;
   private boolean alive = true;
   /** The world point under the mouse (x, height, y), and how far before it, towards the camera, the light is. */
   private final float[] mousePos = new float[3];
   private float distance = 1.0f;
   private final Vector4f position = new Vector4f();
   private final Color color = new Color(1.0f, 1.0f, 1.0f, 1.0f);

   public DebugMouseLight(World world) {
      this.world = world;
      world.getLightManager(world.getPlayerLayer()).addLight(this);
   }

   /** Puts the light distance units from the mouse's point towards the camera. */
   public void gameTick() {
      WorldRender renderer = world.getWorldRenderer();
      float dx = renderer.getCameraX() - mousePos[0];
      float dh = renderer.getCameraY() - mousePos[1];
      float dy = renderer.getCameraZ() - mousePos[2];
      float length = (float) Math.sqrt(dx * dx + dh * dh + dy * dy);
      float f = length > distance ? distance / length : 1.0f;
      position.set(mousePos[0] + dx * f, mousePos[2] + dy * f, mousePos[1] + dh * f, 1.0f);
   }

   /** Reads the world point under the mouse from the depth of the current target. */
   public void setPosFromMouse(int width, int height, int xMouse, int yMouse) {
      float[] pos = GLHelper.screenPosToWorld(width, height, xMouse, yMouse);
      System.arraycopy(pos, 0, mousePos, 0, 3);
   }

   public void scrollDistance(int wheelDelta) {
      distance = Math.max(0.0f, distance + (wheelDelta > 0 ? 0.5f : -0.5f));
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
      return color;
   }

   @Override
   public Vector4f getLightPosition(float alpha) {
      return position;
   }

   @Override
   public float getLightSize(float alpha) {
      return 15.0f;
   }

   @Override
   public int getLightModifier(float alpha) {
      return 0;
   }
}
