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
   private final Vector4f position = new Vector4f();
   /** Reach of the light in world units. */
   private static final float LIGHT_SIZE = 10.0f;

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
      position.x = owner.getXPosValue(alpha);
      position.y = owner.getYPosValue(alpha);
      position.z = owner.getHPosValue(alpha) + heightOffset;
      position.w = 1.0f;
      return position;
   }

   @Override
   public float getLightSize(float alpha) {
      return LIGHT_SIZE;
   }

   @Override
   public boolean isAlive() {
      // The owner drops its light from the light manager when it goes; until then it shines.
      return owner.getLight() == this;
   }
}
