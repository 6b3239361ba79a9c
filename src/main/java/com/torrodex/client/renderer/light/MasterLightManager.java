package com.torrodex.client.renderer.light;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.math.Vector;

import java.nio.FloatBuffer;

/**
 * Lighting of one layer: the dominant (sun) light, ambient and fog, and the list of light
 * sources. The list has null slots where lights were removed.
 */
public class MasterLightManager extends LightManager {
   protected final World world;
   private LightReference[] lightSources = new LightReference[16];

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

   /**
    * Sets GL_LIGHT0 to the dominant light.
    */
   public void setupDominantLight() {
      throw new UnsupportedOperationException("not written yet");
   }

   public Color getAmbientColor() {
      throw new UnsupportedOperationException("not written yet");
   }

   public Color getDiffuseColor() {
      throw new UnsupportedOperationException("not written yet");
   }

   public float getDirectionalBrightness() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * @return direction of the dominant light
    */
   public Vector getLightDirection() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Puts the fog parameters (4 floats) for the deferred fog pass.
    */
   public void fillFogBuffer(FloatBuffer buffer) {
      throw new UnsupportedOperationException("not written yet");
   }
}
