package com.torrodex.client.renderer.light;

import com.torrodex.client.renderer.Color;

import org.lwjgl.util.vector.Vector4f;

/**
 * Something that lights its surroundings. alpha is the fraction of the current tick.
 */
public interface LightSource {
   public Color getLightColor(float alpha);

   /**
    * @return position with x, y horizontal and z the height
    */
   public Vector4f getLightPosition(float alpha);

   public float getLightSize(float alpha);

   public int getLightModifier(float alpha);

   /**
    * @return false once the light should be dropped
    */
   public boolean isAlive();
}
