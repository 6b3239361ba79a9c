package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.light.LightSource;
import com.torrodex.client.renderer.particles.KeyframeAlphaParticle;
import com.torrodex.client.renderer.particles.ParticleKeyFrame;

import java.util.Random;

import org.lwjgl.util.vector.Vector4f;

/**
 * Christmas lights at (x, y, h): a ring of eight bulbs that blink in turn, red, green, blue and
 * yellow, while the light they cast takes each bulb's colour. A light source, so the server
 * listener registers it with the light manager of its layer; when not on it casts no light.
 */
public class XmasLightsEffect extends Effect implements LightSource {
   private static final float[][] COLORS = { { 1.0f, 0.1f, 0.1f }, { 0.1f, 1.0f, 0.1f }, { 0.2f, 0.3f, 1.0f }, { 1.0f, 0.9f, 0.1f } };
   private static final int BULBS = 8;

   private final float x;
   private final float y;
   private final float h;
   private final boolean on;
   private final Random random = new Random();
   private final Color lightColor = new Color(1.0f, 1.0f, 1.0f, 1.0f);
   private final Vector4f lightPosition;
   private int time;
   private boolean alive = true;

   public XmasLightsEffect(World world, float x, float y, float h, boolean on) {
      super(world);
      this.x = x;
      this.y = y;
      this.h = h;
      this.on = on;
      this.lightPosition = new Vector4f(x, y, h + 1.0f, 1.0f);
   }

   @Override
   public boolean gameTick() {
      time++;
      // The next bulb lights every 6 ticks.
      int bulb = (time / 6) % BULBS;
      float[] color = COLORS[bulb % COLORS.length];
      lightColor.r = color[0];
      lightColor.g = color[1];
      lightColor.b = color[2];
      if (on && time % 6 == 0 && Options.useAlphaParticles.value()) {
         double angle = bulb * Math.PI * 2.0 / BULBS;
         KeyframeAlphaParticle light = new KeyframeAlphaParticle(getWorld(), x + (float) Math.sin(angle), y + (float) Math.cos(angle),
               h + 1.0f + (bulb % 2) * 0.3f, 1, random, 1);
         light.setTexture("img.sprite.corona");
         light.setLayer(getLayer());
         light.addKeyFrame(new ParticleKeyFrame(0, color[0], color[1], color[2], 1.0f, 0.4f, 0.0f, 0.0f, 0.0f));
         light.addKeyFrame(new ParticleKeyFrame(BULBS * 6, color[0], color[1], color[2], 0.0f, 0.3f, 0.0f, 0.0f, 0.0f));
         getWorld().getWorldRenderer().addParticle(light);
      }
      return true;
   }

   @Override
   public void delete() {
      alive = false;
   }

   @Override
   public Color getLightColor(float alpha) {
      return lightColor;
   }

   @Override
   public int getLightModifier(float alpha) {
      return 0;
   }

   @Override
   public Vector4f getLightPosition(float alpha) {
      return lightPosition;
   }

   @Override
   public float getLightSize(float alpha) {
      return on ? 10.0f : 0.0f;
   }

   @Override
   public boolean isAlive() {
      return alive;
   }
}
