package com.torrodex.client.renderer.light;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.math.Vector;

import com.torrodex.client.util.BufferUtil;

import java.nio.FloatBuffer;

import org.lwjgl.opengl.GL11;

/**
 * Lighting of one layer: the dominant (sun) light, ambient and fog, and the list of light
 * sources. The list has null slots where lights were removed.
 */
public class MasterLightManager extends LightManager {
   protected final World world;
   private LightReference[] lightSources = new LightReference[16];
   private final Color ambient = new Color(0.2f, 0.2f, 0.2f, 1.0f);
   private final Vector up = new Vector(0.0f, 1.0f, 0.0f);

   public MasterLightManager(World world) {
      this.world = world;
   }

   public final synchronized void addLight(LightSource light) {
      for (int i = 0; i < lightSources.length; i++) {
         if (lightSources[i] == null) {
            lightSources[i] = newReference(light);
            return;
         }
      }
      LightReference[] grown = new LightReference[lightSources.length * 2];
      System.arraycopy(lightSources, 0, grown, 0, lightSources.length);
      grown[lightSources.length] = newReference(light);
      lightSources = grown;
   }

   public final synchronized void removeLight(LightSource light) {
      for (int i = 0; i < lightSources.length; i++) {
         if (lightSources[i] != null && lightSources[i].source == light) {
            lightSources[i] = null;
         }
      }
   }

   /**
    * @return the light slots; empty slots are null
    */
   public final synchronized LightReference[] getLightSources() {
      return lightSources.clone();
   }

   private static LightReference newReference(LightSource light) {
      LightReference reference = new LightReference();
      reference.source = light;
      return reference;
   }

   @Override
   protected LightReference[] getSecondaryLights() {
      return getLightSources();
   }

   @Override
   protected World getWorld() {
      return world;
   }

   /**
    * Sets GL_LIGHT0 to the dominant light: a directional light towards getLightDirection with the
    * diffuse colour, plus the ambient colour.
    */
   public void setupDominantLight() {
      Vector direction = getLightDirection();
      Color diffuse = getDiffuseColor();
      Color ambient = getAmbientColor();
      GL11.glLight(GL11.GL_LIGHT0, GL11.GL_POSITION, BufferUtil.wrap(direction.x(), direction.y(), direction.z(), 0.0f));
      GL11.glLight(GL11.GL_LIGHT0, GL11.GL_DIFFUSE, BufferUtil.wrap(diffuse.r, diffuse.g, diffuse.b, 1.0f));
      GL11.glLight(GL11.GL_LIGHT0, GL11.GL_AMBIENT, BufferUtil.wrap(ambient.r, ambient.g, ambient.b, 1.0f));
      GL11.glLight(GL11.GL_LIGHT0, GL11.GL_SPECULAR, BufferUtil.wrap(diffuse.r, diffuse.g, diffuse.b, 1.0f));
      GL11.glLightModel(GL11.GL_LIGHT_MODEL_AMBIENT, Color.BLACK_BUFFER);
      GL11.glEnable(GL11.GL_LIGHT0);
   }

   /** Dim grey where no sun shines. */
   public Color getAmbientColor() {
      return ambient;
   }

   /** No directional light where no sun shines. */
   public Color getDiffuseColor() {
      return Color.BLACK;
   }

   public float getDirectionalBrightness() {
      return 1.0f;
   }

   /**
    * @return direction towards the dominant light, in render space (x, height, y)
    */
   public Vector getLightDirection() {
      return up;
   }

   /**
    * Puts the fog colour and density of the default fog (see Queue.setDefaultFog) for the deferred
    * fog pass.
    */
   public void fillFogBuffer(FloatBuffer buffer) {
      Color color = world.getWeather().getFogColor();
      float fogginess = world.getWeather().getFoginess();
      float ff = fogginess * 0.9f;
      ff = ff * ff * ff * ff * ff * ff * ff;
      buffer.clear();
      buffer.put(color.r).put(color.g).put(color.b).put(ff + 2.0E-4f);
      buffer.flip();
   }
}
