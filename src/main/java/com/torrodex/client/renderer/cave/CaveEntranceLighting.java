package com.torrodex.client.renderer.cave;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.light.LightSource;

import org.lwjgl.util.vector.Vector4f;

/**
 * Light at a cave exit, in the cave layer: the daylight falling in from outside. It lives until
 * the cave tile takes it away again.
 */
final class CaveEntranceLighting implements LightSource {
   private final World world;
   private final float x;
   private final float y;
   private final float h;
   private final Color color = new Color();
   private final Vector4f position;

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
      this.position = new Vector4f(x, y, h, 1.0f);
   }

   @Override
   public Color getLightColor(float alpha) {
      world.getSky().getSunlightColor(color);
      return color;
   }

   @Override
   public Vector4f getLightPosition(float alpha) {
      return position;
   }

   @Override
   public float getLightSize(float alpha) {
      return 8.0f;
   }

   @Override
   public int getLightModifier(float alpha) {
      return 0;
   }

   @Override
   public boolean isAlive() {
      return true;
   }
}
