package com.torrodex.client.renderer.light;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.Shader;
import com.torrodex.client.util.BufferUtil;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector4f;

/**
 * Drives the GL secondary lights (GL_LIGHT1 and up) from the light sources near what is drawn.
 * GL_LIGHT0 is the dominant light of a {@link MasterLightManager}.
 */
public class LightManager {
   /** Secondary lights fixed function can use: GL_LIGHT1..GL_LIGHT7. */
   private static final int MAX_GL_SECONDARY_LIGHTS = 7;
   private static final LightReference[] NO_LIGHTS = new LightReference[0];

   /** Secondary GL lights enabled by the last setupSecondaryLights. */
   private static int enabledSecondaryLights;

   public static void disableAllLights() {
      GL11.glDisable(GL11.GL_LIGHT0);
      disableAllSecondaryLights(true);
   }

   /**
    * Switches off every light except the dominant GL_LIGHT0. Without force only the lights this
    * class enabled are switched off.
    */
   public static void disableAllSecondaryLights(boolean force) {
      int count = force ? MAX_GL_SECONDARY_LIGHTS : enabledSecondaryLights;
      for (int i = 0; i < count; i++) {
         GL11.glDisable(GL11.GL_LIGHT1 + i);
      }
      enabledSecondaryLights = 0;
   }

   /**
    * @param program the program the lights are for, or null for fixed function
    * @return how many secondary lights to set up, starting at firstLight
    */
   public static int getMaxSecondaryLights(LightManager lightManager, int firstLight, Program program) {
      if (lightManager == null) {
         return 0;
      }
      int max = program == null ? MAX_GL_SECONDARY_LIGHTS : Math.min(MAX_GL_SECONDARY_LIGHTS, Shader.getMaxLights());
      int count = 0;
      for (LightReference reference : lightManager.getSecondaryLights()) {
         if (reference != null && reference.source.isAlive()) {
            count++;
         }
      }
      return Math.max(0, Math.min(count - firstLight, max));
   }

   /**
    * @return radius of the deferred light sphere of a light with this modifier
    */
   public static float getDeferredSphereRadius(int modifier) {
      return 12.0f + modifier;
   }

   /** The light sources this manager lights with; empty slots are null. */
   protected LightReference[] getSecondaryLights() {
      return NO_LIGHTS;
   }

   /** The world whose render origin light positions are relative to; null for none. */
   protected World getWorld() {
      return null;
   }

   /**
    * Sets GL_LIGHT1.. to count point lights from the alive light sources starting at firstLight.
    * Positions are transformed by the current modelview (the view), as GL does.
    */
   public void setupSecondaryLights(int firstLight, int count) {
      World world = getWorld();
      float originX = world == null ? 0.0f : world.getRenderOriginX();
      float originY = world == null ? 0.0f : world.getRenderOriginY();
      int skip = firstLight;
      int light = 0;
      for (LightReference reference : getSecondaryLights()) {
         if (light >= count) {
            break;
         }
         if (reference == null || !reference.source.isAlive() || skip-- > 0) {
            continue;
         }
         LightSource source = reference.source;
         Vector4f position = source.getLightPosition(1.0f);
         Color color = source.getLightColor(1.0f);
         float radius = getDeferredSphereRadius(source.getLightModifier(1.0f));
         int gl = GL11.GL_LIGHT1 + light;
         GL11.glLight(gl, GL11.GL_POSITION, BufferUtil.wrap(position.x - originX, position.z, position.y - originY, 1.0f));
         GL11.glLight(gl, GL11.GL_DIFFUSE, BufferUtil.wrap(color.r, color.g, color.b, 1.0f));
         GL11.glLight(gl, GL11.GL_AMBIENT, Color.BLACK_BUFFER);
         GL11.glLight(gl, GL11.GL_SPECULAR, Color.BLACK_BUFFER);
         GL11.glLightf(gl, GL11.GL_CONSTANT_ATTENUATION, 1.0f);
         GL11.glLightf(gl, GL11.GL_LINEAR_ATTENUATION, 0.0f);
         GL11.glLightf(gl, GL11.GL_QUADRATIC_ATTENUATION, 1.0f / (radius * radius));
         GL11.glEnable(gl);
         light++;
      }
      for (int i = light; i < enabledSecondaryLights; i++) {
         GL11.glDisable(GL11.GL_LIGHT1 + i);
      }
      enabledSecondaryLights = light;
   }

   /** Draws a box of the light's colour and size around each alive light. */
   public void renderDebug(Queue queue) {
      World world = getWorld();
      float originX = world == null ? 0.0f : world.getRenderOriginX();
      float originY = world == null ? 0.0f : world.getRenderOriginY();
      for (LightReference reference : getSecondaryLights()) {
         if (reference == null || !reference.source.isAlive()) {
            continue;
         }
         LightSource source = reference.source;
         Vector4f position = source.getLightPosition(1.0f);
         Color color = source.getLightColor(1.0f);
         float size = source.getLightSize(1.0f);
         Primitive p = queue.reservePrimitive();
         Primitive.setupLineBox(p);
         p.setColor(color.r, color.g, color.b, 1.0f);
         queue.queue(p, new Matrix().fromTranslationAndNonUniformScale(position.x - originX, position.z, position.y - originY, size, size, size));
      }
   }
}
