package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.light.LightSource;

import org.lwjgl.util.vector.Vector4f;

/**
 * Christmas lights at (x, y, h); a light source, so the server listener registers it with the
 * light manager of its layer.
 */
public class XmasLightsEffect extends Effect implements LightSource {

   public XmasLightsEffect(World world, float x, float y, float h, boolean on) {
      super(world);
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public Color getLightColor(float alpha) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public int getLightModifier(float alpha) {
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
