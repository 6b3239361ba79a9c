package com.torrodex.client.renderer.light;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.RenderVector;
import com.torrodex.math.Vector;

import java.nio.FloatBuffer;

/**
 * Light manager of the surface layer: the sun (or moonlight) of the sky is the dominant light.
 */
public final class SurfaceLightManager extends MasterLightManager {
   private final Color ambient = new Color();
   private final Color diffuse = new Color();
   private final Vector direction = new Vector();

   public SurfaceLightManager(World world) {
      super(world);
   }

   @Override
   public Color getAmbientColor() {
      world.getSky().getAmbientColor(ambient);
      return ambient;
   }

   @Override
   public Color getDiffuseColor() {
      world.getSky().getSunlightColor(diffuse);
      return diffuse;
   }

   /** Full by day, fading to 0.3 at night. */
   @Override
   public float getDirectionalBrightness() {
      return 0.3f + 0.7f * world.getSky().getDayFactor();
   }

   /** Towards the sun in render axes (height second), mapped from the sky's vector as SkyRenderer places the sun. */
   @Override
   public Vector getLightDirection() {
      RenderVector sun = world.getSky().getSunVector();
      return direction.set(sun.p[0], -sun.p[2], sun.p[1]);
   }

   /**
    * Puts the sun light (16 floats) for the deferred directional light pass: direction (xyz, 0),
    * diffuse colour (rgb, 1), ambient colour (rgb, 1), then (directional brightness, 0, 0, 0).
    */
   public void addSunLight(FloatBuffer buffer) {
      Vector dir = getLightDirection();
      Color sun = getDiffuseColor();
      Color sky = getAmbientColor();
      buffer.clear();
      buffer.put(dir.x()).put(dir.y()).put(dir.z()).put(0.0f);
      buffer.put(sun.r).put(sun.g).put(sun.b).put(1.0f);
      buffer.put(sky.r).put(sky.g).put(sky.b).put(1.0f);
      buffer.put(getDirectionalBrightness()).put(0.0f).put(0.0f).put(0.0f);
      buffer.flip();
   }
}
