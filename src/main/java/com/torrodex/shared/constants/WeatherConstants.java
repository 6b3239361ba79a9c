package com.torrodex.shared.constants;

/**
 * Wind as a vector. The rotation is in degrees like a heading: 0 blows towards -y (north), 90
 * towards +x (east).
 */
public final class WeatherConstants {
   private WeatherConstants() {
   }

   public static float getWindX(final float rotation, final float power) {
      return (float) Math.sin(Math.toRadians(rotation)) * power;
   }

   public static float getWindY(final float rotation, final float power) {
      return (float) -Math.cos(Math.toRadians(rotation)) * power;
   }
}
