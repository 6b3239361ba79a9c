package com.torrodex.client.renderer.cell;

import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.light.LightSource;

import org.lwjgl.util.vector.Vector4f;

/**
 * Coloured light that follows a renderable, heightOffset above its position.
 */
public class LightAttached implements LightSource {
   private final CellRenderable owner;
   private final Color color;
   private final float heightOffset;
   private int modifier;

   public LightAttached(CellRenderable owner, float r, float g, float b, float heightOffset) {
      this.owner = owner;
      this.color = new Color(r, g, b);
      this.heightOffset = heightOffset;
   }

   public void setColor(float r, float g, float b) {
      color.r = r;
      color.g = g;
      color.b = b;
   }

   public void setModifier(int modifier) {
      this.modifier = modifier;
   }

   @Override
   public Color getLightColor(float alpha) {
      return color;
   }

   @Override
   public int getLightModifier(float alpha) {
      return modifier;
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
   public boolean isAlive() {
      throw new UnsupportedOperationException("not written yet");
   }
}
