/*
 * Sky keeps a sun and four moons in step with the world clock, and turns the sun's position into
 * sky, sun, ambient, shadow and fog colors by sampling six color-plate images. setTime should run
 * before the color getters each frame. It stores the player's view angles, sets the sun and moon
 * angles from world time, tells the sound engine about day/night changes and updates the weather
 * time label. The getters then read the sun's theta and phi together with the plates. getSunColor
 * and getFogColor also use the sunFade and sunDirect values stored by setSunParameters.
 */
package com.torrodex.client.renderer.terrain.sky;

import com.torrodex.client.GameCrashedException;
import com.torrodex.client.WurmClientBase;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.RenderVector;
import com.torrodex.client.renderer.terrain.weather.Weather;
import com.torrodex.client.renderer.terrain.weather.WeatherControls;
import com.torrodex.client.resources.ResourceUrl;
import com.torrodex.client.resources.Resources;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class Sky {
   /**
    * Equal to pi/180; dividing a radian angle by it gives degrees, which the getters truncate into
    * plate row or column indices.
    */
   public static final double DEGS_TO_RADS = 0.017453292519943295D;
   public static final long MILLIS_PER_DAY = 86400000L;
   public static final float NIGHT_DARKEN = 0.2F;
   /**
    * This class reads these plates only at column 0, at row 179 minus a degree index, so each
    * needs at least 180 rows.
    */
   public int[][] sunColorImageDirect;
   public int[][] sunColorImageIndirect;
   private int[][] ambientColorImage;
   private int[][] skycolorImage1;
   private int[][] skycolorImage2;
   private int[][] skycolorImage3;
   private final Planet sun = new Planet("Sol", 99L, 20.0F, 40.0F, 1, 0.75F, (short)60, false);
   /**
    * Filled in the constructor; index 1 can be repositioned from outside through
    * changeValreiPositionTemporary.
    */
   private final Planet[] moons = new Planet[4];
   private float playerPhi;
   private float playerTheta;
   /**
    * Kept in [0, 1] by setSunParameters; it darkens getSunColor and sets how far getFogColor
    * blends toward ambient and sun color.
    */
   private float sunFade = 0.0F;
   private boolean sunDirect = true;
   private final World world;
   private boolean doom;
   /**
    * When true, setTime still updates the player angles but leaves the sun, moons, sound state and
    * time label untouched.
    */
   private boolean timeFrozen = false;

   /**
    * If min exceeds max, min is returned.
    */
   private static float clamp(float val, float min, float max) {
      return Math.max(min, Math.min(max, val));
   }

   /**
    * Any missing or undecodable plate makes rip throw GameCrashedException, so construction fails
    * and no Sky exists.
    */
   public Sky(World world) {
      this.world = world;
      this.sunColorImageDirect = this.rip("img.colorplate.sun.color");
      this.sunColorImageIndirect = this.rip("img.colorplate.sun.color.indirect");
      this.ambientColorImage = this.rip("img.colorplate.sun.ambient");
      this.skycolorImage1 = this.rip("img.colorplate.sky.day");
      this.skycolorImage2 = this.rip("img.colorplate.sky.evening");
      this.skycolorImage3 = this.rip("img.colorplate.sky.night");
      this.moons[0] = new Planet("Jackal", 0L, 0.0F, 40.0F, 80, 0.67499995F, (short)60, false);
      this.moons[0].setColor(0.6F, 0.3F, 0.3F);
      this.moons[1] = new Planet("Valrei", 1L, 56.0F, -47.0F, 50, 0.97499996F, (short)60, false);
      this.moons[1].setColor(0.2F, 0.7F, 0.6F);
      this.moons[2] = new Planet("Seris", 2L, 44.0F, -43.0F, 28, 0.45000002F, (short)60, false);
      this.moons[2].setColor(0.4F, 0.4F, 0.4F);
      this.moons[3] = new Planet("Haven", 3L, 38.0F, -39.0F, 60, 0.05F, (short)60, true);
      this.moons[3].setColor(0.4F, 0.6F, 0.8F);
   }

   // Loads a color plate image into a [column][row] array of ARGB values.
   private int[][] rip(String resourceName) {
      ResourceUrl url = WurmClientBase.getResourceManager().getResource(resourceName);
      if (url == null) {
         throw GameCrashedException.forFailure("Sky color plate " + resourceName + " not found!");
      } else {
         InputStream is;
         try {
            is = url.openStream();
         } catch (IOException e) {
            throw GameCrashedException.forCrash("Error accessing " + url, e);
         }

         if (is == null) {
            throw GameCrashedException.forFailure("Internal error accessing " + url);
         } else {
            BufferedImage image;
            try {
               image = ImageIO.read(is);
               is.close();
            } catch (IOException e) {
               Resources.debugResource(url);
               throw GameCrashedException.forCrash("Error decoding " + url, e);
            }

            if (image == null) {
               Resources.debugResource(url);
               throw GameCrashedException.forCrash("No decoder for " + url);
            } else {
               // The array is [x][y], so tmp[x] is one image column; getRGB with a scan size of 1
               // writes that column's pixels top to bottom into consecutive entries. For example,
               // a 1×180 plate gives tmp[0] of length 180.
               int[][] tmp = new int[image.getWidth()][image.getHeight()];

               for(int x = 0; x < image.getWidth(); ++x) {
                  image.getRGB(x, 0, 1, image.getHeight(), tmp[x], 0, 1);
               }

               image = null;
               return tmp;
            }
         }
      }
   }

   public void setTime() {
      // Player rotations are in degrees and are stored in radians; getFogDensity and getFogColor
      // read the stored values.
      this.playerPhi = (float)((double)this.world.getPlayerRotX() * 3.141592653589793D / 180.0D);
      this.playerTheta = (float)((double)this.world.getPlayerRotY() * 3.141592653589793D / 180.0D);
      if (!this.timeFrozen) {
         // World time is in seconds; it is scaled to milliseconds so it can be taken modulo
         // MILLIS_PER_DAY.
         long lTime = this.world.getWurmTime() * 1000L;
         long sunTime = lTime;
         // Maps time of day onto 0..360 degrees; for example, 21600 s becomes 21,600,000 ms, which
         // gives 90 degrees.
         double sunAngle = (double)(sunTime % 86400000L) * 360.0D / 8.64E7D;
         long sunAngleInt = (long)(sunAngle / 360.0D);
         sunAngle -= (double)(sunAngleInt * 360L);
         this.sun.setAngle(sunAngle);
         this.world.getSoundEngine().sunAngle = sunAngle;
         // Night is the band at or beyond 290 degrees or at or below 70 degrees. The sound engine
         // is signalled only when its own night flag disagrees with the band, so it hears each
         // change once.
         if (this.world.getSoundEngine().night && sunAngle > 70.0D && sunAngle < 290.0D) {
            this.world.getSoundEngine().signalNightChange(false, sunAngle);
         } else if (!this.world.getSoundEngine().night && (sunAngle >= 290.0D || sunAngle <= 70.0D)) {
            this.world.getSoundEngine().signalNightChange(true, sunAngle);
         }

         for(int i = 0; i < this.moons.length; ++i) {
            // Elapsed milliseconds are divided by the moon's getSpeed value, so a value of 2 turns
            // that moon at half the sun's rate.
            long moonTime = lTime / this.moons[i].getSpeed();
            double moonAngle = (double)(moonTime % 86400000L) * 360.0D / 8.64E7D;
            long moonAngleInt = (long)(moonAngle / 360.0D);
            moonAngle -= (double)(moonAngleInt * 360L);
            float minValue;
            float maxValue;
            // A type-3 moon follows the sun instead of its own clock: |−60 + sunAngle/360·120| −
            // 30. This gives 30 at 0°, 0 at 90°, −30 at 180° and back to 30 at 360°.
            if (this.moons[i].getType() == 3) {
               minValue = -60.0F;
               maxValue = 60.0F;
               float deltaValue = (float)sunAngle / 360.0F;
               float havenAngle = Math.abs(minValue + deltaValue * 120.0F);
               this.moons[i].setAngle(havenAngle - 30.0F);
            } else if (!this.moons[i].getDontUpdateAngle()) {
               this.moons[i].setAngle2(moonAngle);
            }
         }

         if (WeatherControls.getInstance() != null) {
            // For example, 3725 s gives minute 62 and hour 1, so the label shows 1:02.
            int minute = (int)(this.world.getWurmTime() / 60L);
            int hour = minute / 60;
            WeatherControls.getInstance().updateTimeLabel(hour % 24, minute % 60);
         }

      }
   }

   public void setTimeFrozen(boolean frozen) {
      this.timeFrozen = frozen;
   }

   public boolean isTimeFrozen() {
      return this.timeFrozen;
   }

   /**
    * The row is the view elevation theta in whole degrees, clamped to 0..99. The column is the
    * view azimuth relative to the sun plus 180, wrapped into 0..359, so column 180 faces the sun.
    * The sky plates therefore need at least 360 columns and 100 rows.
    */
   public void getSkyColor(Color color, float phi, float theta, boolean fogEnabled) {
      int y = (int)((double)theta / 0.017453292519943295D);
      if (y > 99) {
         y = 99;
      }

      if (y < 0) {
         y = 0;
      }

      int x;
      // The empty loop body adds 360 until x is non-negative.
      for(x = (int)(((double)phi - this.sun.getPhi()) / 0.017453292519943295D + 180.0D); x < 0; x += 360) {
      }

      while(x >= 360) {
         x -= 360;
      }

      int col1 = this.skycolorImage1[x][y];
      float b1 = (float)(col1 >> 0 & 255) / 255.0F;
      float g1 = (float)(col1 >> 8 & 255) / 255.0F;
      float r1 = (float)(col1 >> 16 & 255) / 255.0F;
      int col2 = this.skycolorImage2[x][y];
      float b2 = (float)(col2 >> 0 & 255) / 255.0F;
      float g2 = (float)(col2 >> 8 & 255) / 255.0F;
      float r2 = (float)(col2 >> 16 & 255) / 255.0F;
      int col3 = this.skycolorImage3[x][y];
      float b3 = (float)(col3 >> 0 & 255) / 255.0F;
      float g3 = (float)(col3 >> 8 & 255) / 255.0F;
      float r3 = (float)(col3 >> 16 & 255) / 255.0F;
      // i is the sun's theta as a fraction of pi. Brightness is 1−(1−i)², scaled by 1.2, lowered
      // by 0.2 and floored at 0. For example, i = 0.5 gives 0.75 and then 0.7, while i = 0 gives
      // 0.
      float i = (float)(this.sun.getTheta() / 3.141592653589793D);
      float br = 1.0F - i;
      br *= br;
      br = 1.0F - br;
      br = br * 1.2F - 0.2F;
      if (br < 0.0F) {
         br = 0.0F;
      }

      float r = 0.0F;
      float g = 0.0F;
      float b = 0.0F;
      // Above the midpoint, day and evening mix linearly; at i = 0.75 the mix is 25% day and 75%
      // evening. Below it, evening and night mix with weight (2i)⁴; at i = 0.25 that weight is
      // 0.0625 evening, so night dominates.
      if (i > 0.5F) {
         i = (i - 0.5F) * 1.0F;
         if (i > 1.0F) {
            i = 1.0F;
         }

         if (i < 0.0F) {
            i = 0.0F;
         }

         r = r1 * i + (1.0F - i) * r2;
         g = g1 * i + (1.0F - i) * g2;
         b = b1 * i + (1.0F - i) * b2;
      } else {
         i *= 2.0F;
         i *= i * i * i;
         if (i > 1.0F) {
            i = 1.0F;
         }

         if (i < 0.0F) {
            i = 0.0F;
         }

         r = r2 * i + (1.0F - i) * r3;
         g = g2 * i + (1.0F - i) * g3;
         b = b2 * i + (1.0F - i) * b3;
      }

      r *= br;
      g *= br;
      b *= br;
      if (fogEnabled) {
         // Rows above c are pulled toward the weather fog color. With foginess 0.25, c is 50, and
         // row 80 gets weight 30/49·1.2 ≈ 0.73. With foginess 0, c is 100 and no row is fogged,
         // because y never exceeds 99.
         float c = 100.0F - Weather.getInstance().foginess * 200.0F;
         if ((float)y > c) {
            float f = ((float)y - c) / (99.0F - c) * 1.2F;
            if (f > 1.0F) {
               f = 1.0F;
            }

            Color fogColor = Weather.getInstance().finalFogColor;
            r = r * (1.0F - f) + fogColor.r * f;
            g = g * (1.0F - f) + fogColor.g * f;
            b = b * (1.0F - f) + fogColor.b * f;
         }
      }

      color.r = r;
      color.g = g;
      color.b = b;
   }

   public void getSunColor(Color color, boolean direct) {
      // Theta in degrees is clamped to 0..179 and then remapped by (y−60)/120·170+10. For example,
      // 90 gives 52, and anything below about 13 clamps to 0. The row 179−y means a higher sun
      // reads a lower plate row.
      int y = (int)(this.sun.getTheta() / 0.017453292519943295D);
      if (y < 0) {
         y = 0;
      }

      if (y > 179) {
         y = 179;
      }

      y = (int)(((float)y - 60.0F) / 120.0F * 170.0F + 10.0F);
      if (y < 0) {
         y = 0;
      }

      if (y > 179) {
         y = 179;
      }

      int[][] img = direct ? this.sunColorImageDirect : this.sunColorImageIndirect;
      int col = img[0][179 - y];
      float b = (float)(col >> 0 & 255) / 255.0F;
      float g = (float)(col >> 8 & 255) / 255.0F;
      float r = (float)(col >> 16 & 255) / 255.0F;
      r *= 1.0F - this.sunFade;
      g *= 1.0F - this.sunFade;
      b *= 1.0F - this.sunFade;
      color.r = r;
      color.g = g;
      color.b = b;
   }

   public void getSunlightColor(Color color) {
      // Degrees are scaled by 1.2 and lowered by 0.2 before clamping; for example, 45° gives row
      // index 53.
      int y = (int)(this.sun.getTheta() / 0.017453292519943295D * 1.2000000476837158D - 0.20000000298023224D);
      if (y < 0) {
         y = 0;
      }

      if (y > 179) {
         y = 179;
      }

      float i = (float)(this.sun.getTheta() / 3.141592653589793D);
      float br = 1.0F - i;
      br *= br;
      br = 1.0F - br;
      br = br * 1.2F - 0.2F;
      // Clouds lower the factor only in proportion to the day factor, so cloudiness has no effect
      // at night.
      br *= 2.0F - this.world.getWeather().getCloudiness() * this.getDayFactor();
      if (br < 0.0F) {
         br = 0.0F;
      }

      float scale = 1.0F;
      int[][] img = this.sunColorImageIndirect;
      int col = img[0][179 - y];
      // Each channel may exceed 1, up to 1.2, letting sunlight overbright.
      float b = clamp((float)(col >> 0 & 255) / 255.0F * 1.0F * br, 0.0F, 1.2F);
      float g = clamp((float)(col >> 8 & 255) / 255.0F * 1.0F * br, 0.0F, 1.2F);
      float r = clamp((float)(col >> 16 & 255) / 255.0F * 1.0F * br, 0.0F, 1.2F);
      color.r = r;
      color.g = g;
      color.b = b;
   }

   public void getAmbientColor(Color color) {
      int y = (int)(this.sun.getTheta() / 0.017453292519943295D);
      if (y < 0) {
         y = 0;
      }

      if (y > 179) {
         y = 179;
      }

      boolean direct = false;
      int[][] img = this.sunColorImageIndirect;
      int col = img[0][179 - y];
      float b = (float)(col >> 0 & 255) / 255.0F;
      float g = (float)(col >> 8 & 255) / 255.0F;
      float r = (float)(col >> 16 & 255) / 255.0F;
      col = this.ambientColorImage[0][179 - y];
      float b2 = (float)(col >> 0 & 255) / 255.0F;
      float g2 = (float)(col >> 8 & 255) / 255.0F;
      float r2 = (float)(col >> 16 & 255) / 255.0F;
      float i = (float)(this.sun.getTheta() / 3.141592653589793D);
      float br = 1.0F - i;
      br *= br;
      br = 1.0F - br;
      br = br * 1.2F - 0.2F;
      br *= 1.6F - this.world.getWeather().getCloudiness() * this.getDayFactor() * 0.8F;
      if (br < 0.0F) {
         br = 0.0F;
      }

      // With day factor 1 and no clouds, the result is 1.0; at night it is 0.3; full cloud at full
      // day gives 0.65.
      float dayFactor = 0.3F + 0.7F * this.getDayFactor() * this.getDayFactor() * (1.0F - this.world.getWeather().getCloudiness() * 0.5F);
      color.r = r2 * dayFactor;
      color.g = g2 * dayFactor;
      color.b = b2 * dayFactor;
      // Doom adds a reddish glow that peaks at 0.3 once theta is at or below 0.44 pi. It fades to
      // nothing at theta = pi/2, and a sine on seconds played makes it pulse between 80% and 100%.
      // Clouds suppress it.
      if (this.isDoom()) {
         br = 1.0F - (float)(this.sun.getTheta() / 3.141592653589793D) * 2.0F;
         br *= 5.0F;
         if (br > 0.3F) {
            br = 0.3F;
         }

         if (br < 0.0F) {
            br = 0.0F;
         }

         float shift = (float)(Math.sin(this.world.getSecondsPlayed()) * 0.1D + 0.9D);
         float doomBr = (1.0F - this.world.getWeather().getCloudiness()) * shift * br;
         color.r += doomBr * 0.4F;
         color.g += doomBr * 0.2F;
         color.b += doomBr * 0.05F;
      }

      // Floors keep ambient light from going black, with blue kept slightly higher; channels are
      // capped at 0.9.
      color.r = clamp(color.r, 0.195F, 0.9F);
      color.g = clamp(color.g, 0.195F, 0.9F);
      color.b = clamp(color.b, 0.24F, 0.9F);
      color.a = 1.0F;
   }

   /**
    * Reuses and returns the caller's Color. The ambient color is greyed to its channel average,
    * and alpha drops to 0.8 under full cloud.
    */
   public Color getShadowColor(Color color) {
      this.getAmbientColor(color);
      float grey = clamp((color.r + color.g + color.b) / 3.0F, 0.0F, 1.0F);
      color.r = grey;
      color.g = grey;
      color.b = grey;
      color.a = clamp(1.0F - 0.2F * this.world.getWeather().getCloudiness(), 0.0F, 1.0F);
      return color;
   }

   public RenderVector getSunVector() {
      return this.sun.getVector();
   }

   float getFogDensity() {
      // Compares the player's view direction, from the angles stored by setTime, with the sun
      // vector through a dot product.
      return RenderVector.dotProduct(RenderVector.fromAngles(this.playerPhi, this.playerTheta), this.sun.getVector());
   }

   public void getFogColor(Color fogCol) {
      int y = (int)((double)this.playerTheta / 0.017453292519943295D + 90.0D);
      y = 80;
      if (y > 99) {
         y = 99;
      }

      if (y < 0) {
         y = 0;
      }

      int x;
      // Unlike getSkyColor, the azimuth is negated and has no 180-degree offset; it is then
      // wrapped into 0..359 in the same way.
      for(x = (int)((-this.playerPhi - this.sun.getPhi()) / 0.017453292519943295D); x < 0; x += 360) {
      }

      while(x >= 360) {
         x -= 360;
      }

      int col1 = this.skycolorImage1[x][y];
      float b1 = (float)(col1 >> 0 & 255) / 255.0F;
      float g1 = (float)(col1 >> 8 & 255) / 255.0F;
      float r1 = (float)(col1 >> 16 & 255) / 255.0F;
      int col2 = this.skycolorImage2[x][y];
      float b2 = (float)(col2 >> 0 & 255) / 255.0F;
      float g2 = (float)(col2 >> 8 & 255) / 255.0F;
      float r2 = (float)(col2 >> 16 & 255) / 255.0F;
      int col3 = this.skycolorImage3[x][y];
      float b3 = (float)(col3 >> 0 & 255) / 255.0F;
      float g3 = (float)(col3 >> 8 & 255) / 255.0F;
      float r3 = (float)(col3 >> 16 & 255) / 255.0F;
      float i = (float)(this.sun.getTheta() / 3.141592653589793D);
      float br = 1.0F - i;
      br *= br;
      br = 1.0F - br;
      br = br * 1.2F - 0.2F;
      if (br < 0.0F) {
         br = 0.0F;
      }

      float r = 0.0F;
      float g = 0.0F;
      float b = 0.0F;
      // The same day/evening/night split as getSkyColor, but with cubed weights; for example, i =
      // 0.75 gives 0.125 day.
      if (i > 0.5F) {
         i = (i - 0.5F) * 2.0F;
         i *= i * i;
         r = r1 * i + (1.0F - i) * r2;
         g = g1 * i + (1.0F - i) * g2;
         b = b1 * i + (1.0F - i) * b2;
      } else {
         i *= 2.0F;
         i *= i * i;
         r = r2 * i + (1.0F - i) * r3;
         g = g2 * i + (1.0F - i) * g3;
         b = b2 * i + (1.0F - i) * b3;
      }

      int y3;
      // These loops only clamp the degree index into 0..179; they do not iterate.
      for(y3 = (int)(this.sun.getTheta() / 0.017453292519943295D); y3 < 0; y3 = 0) {
      }

      while(y3 > 179) {
         y3 = 179;
      }

      int col = this.ambientColorImage[0][179 - y3];
      float ba = (float)(col >> 0 & 255) / 255.0F;
      float ga = (float)(col >> 8 & 255) / 255.0F;
      float ra = (float)(col >> 16 & 255) / 255.0F;

      int y4;
      for(y4 = (int)(this.sun.getTheta() / 0.017453292519943295D); y4 < 0; y4 = 0) {
      }

      while(y4 > 179) {
         y4 = 179;
      }

      int[][] img = this.sunDirect ? this.sunColorImageDirect : this.sunColorImageIndirect;
      int col4 = img[0][179 - y4];
      float bs = (float)(col4 >> 0 & 255) / 255.0F;
      float gs = (float)(col4 >> 8 & 255) / 255.0F;
      float rs = (float)(col4 >> 16 & 255) / 255.0F;
      // sunFade moves the fog from sky color toward ambient color plus half the sun color.
      // Saturation runs from 0.8 to 1, so a low fade pulls the result 20% toward grey before
      // brightness scaling.
      float curambient = this.sunFade;
      r = r * (1.0F - curambient) + (ra * curambient + rs * curambient * 0.5F);
      g = g * (1.0F - curambient) + (ga * curambient + gs * curambient * 0.5F);
      b = b * (1.0F - curambient) + (ba * curambient + bs * curambient * 0.5F);
      float mid = (r + g + b) / 3.0F;
      float saturation = 0.8F + curambient * 0.2F;
      fogCol.r = clamp((r * saturation + mid * (1.0F - saturation)) * br, 0.0F, 1.0F);
      fogCol.g = clamp((g * saturation + mid * (1.0F - saturation)) * br, 0.0F, 1.0F);
      fogCol.b = clamp((b * saturation + mid * (1.0F - saturation)) * br, 0.0F, 1.0F);
   }

   public void tick() {
   }

   /**
    * Out-of-range fade values are clamped into [0, 1] rather than rejected.
    */
   public void setSunParameters(boolean direct, float fade) {
      this.sunDirect = direct;
      this.sunFade = clamp(fade, 0.0F, 1.0F);
   }

   public float getSunFade() {
      return this.sunFade;
   }

   public boolean isSunDirect() {
      return this.sunDirect;
   }

   Planet getMoon(int i) {
      return this.moons[i];
   }

   float getStarColor() {
      return 1.0F - this.getDayFactor();
   }

   /**
    * With t = theta/pi, the result is 1 − clamp(2(1−2t)+0.55). It is 0 when t ≤ 0.4375, 1 when t ≥
    * 0.6375, and 0.45 at t = 0.5.
    */
   public float getDayFactor() {
      float i = -((float)(this.sun.getTheta() / 3.141592653589793D) * 2.0F - 1.0F);
      i = i * 2.0F + 0.55F;
      if (i < 0.0F) {
         i = 0.0F;
      }

      if (i > 1.0F) {
         i = 1.0F;
      }

      return 1.0F - i;
   }

   public Planet getSun() {
      return this.sun;
   }

   int getMoonCount() {
      return this.moons.length;
   }

   public boolean isDoom() {
      return this.doom;
   }

   public void setIsDoom(boolean doom) {
      this.doom = doom;
   }

   /**
    * While dontUpdateAngle is true, setTime stops recomputing this moon's angle, so the temporary
    * position stays in place.
    */
   public void changeValreiPositionTemporary(double angle, double angleRotation1, double angleRotation2, boolean dontUpdateAngle) {
      this.moons[1].setTemporaryAngle(angle, angleRotation1, angleRotation2);
      this.moons[1].setDontUpdateAngle(dontUpdateAngle);
   }

   /**
    * Plates are replaced one by one in the constructor's order. If one fails, rip throws, and the
    * plates before it are already new while the rest stay old.
    */
   public void reloadTextures() {
      this.sunColorImageDirect = this.rip("img.colorplate.sun.color");
      this.sunColorImageIndirect = this.rip("img.colorplate.sun.color.indirect");
      this.ambientColorImage = this.rip("img.colorplate.sun.ambient");
      this.skycolorImage1 = this.rip("img.colorplate.sky.day");
      this.skycolorImage2 = this.rip("img.colorplate.sky.evening");
      this.skycolorImage3 = this.rip("img.colorplate.sky.night");
   }
}
