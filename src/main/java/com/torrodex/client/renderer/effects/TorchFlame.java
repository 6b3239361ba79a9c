package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.light.LightSource;

import org.lwjgl.util.vector.Vector4f;

/**
 * Flame and light at a null of a lit model. The offset (x, y, h) is in model space and follows
 * the owner; an invisible flame only gives light.
 */
public class TorchFlame extends Effect implements LightSource {
   private int modifier;

   public TorchFlame(World world, CellRenderable owner, float x, float y, float h, float r, float g, float b, boolean flameVisible,
         String nullName) {
      super(world);
      throw new UnsupportedOperationException("not written yet");
   }

   public void setModifier(int modifier) {
      this.modifier = modifier;
   }

   @Override
   public int getLightModifier(float alpha) {
      return modifier;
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
   public boolean isAlive() {
      throw new UnsupportedOperationException("not written yet");
   }
}
