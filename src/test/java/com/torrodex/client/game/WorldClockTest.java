package com.torrodex.client.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
}
