package com.torrodex.client.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrodex.client.renderer.terrain.sky.Planet;
import com.torrodex.client.sound.SoundEngine;

import org.junit.jupiter.api.Test;

class WorldClockTest {

   @Test
   void dayFractionAndSeasonFollowTheServerClock() {
      World world = new World(null);
      SeasonManager seasons = world.getSeasonManager();
      assertFalse(seasons.isInitialized());

      // Day 10 of the year, 06:00: summer, a quarter of the day gone.
      world.setInitialWurmTime(10 * 86400L + 6 * 3600L);
      assertTrue(seasons.isInitialized());
      assertEquals(0.25, world.getDayFraction(), 0.001);
      assertEquals(SeasonManager.Season.SUMMER, seasons.getSeason());
      assertEquals("", seasons.getSeasonAppendix());
      assertEquals(1.0f, seasons.getSeasonProperties().getBirdRate());

      // The weather controls set the clock to 18:00 through the offset.
      world.setWurmTimeOffsetFromTime(18, 0, 0);
      assertEquals(0.75, world.getDayFraction(), 0.001);
      world.setWurmTimeOffset(0L);

      // Day 300 is in winter: textures and models take the winter suffix.
      world.setWurmTime(300 * 86400L);
      assertEquals(SeasonManager.Season.WINTER, seasons.getSeason());
      assertEquals(".winter", seasons.getSeasonAppendix());
      assertEquals(0.0f, seasons.getSeasonProperties().getFlowerRate());
   }

   @Test
   void theSunIsUpAtNoonAndDownAtMidnight() {
      // Sky.setTime turns the time of day into the sun's angle, 180 at noon and 0 at midnight; the
      // sky colours read theta from straight below, so daylight is theta above pi/2.
      Planet sun = new Planet("Sol", 99L, 20.0f, 40.0f, 1, 0.75f, (short) 60, false);
      sun.setAngle(180.0);
      assertTrue(sun.getTheta() > Math.PI * 0.6);
      sun.setAngle(0.0);
      assertTrue(sun.getTheta() < Math.PI * 0.4);
   }

   @Test
   void theSurfaceLightShinesDownFromTheSunAtNoon() {
      World world = new World(null);
      world.setSoundEngine(SoundEngine.createSoundEngine());
      world.setInitialWurmTime(10 * 86400L + 12 * 3600L);
      world.getSky().setTime();
      // Render axes put the height second.
      assertTrue(world.getLightManager(0).getLightDirection().y() > 0.5f);
   }
}
