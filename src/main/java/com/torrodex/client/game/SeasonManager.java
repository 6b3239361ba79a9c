package com.torrodex.client.game;

/**
 * The season of the game world, and what it changes: texture and model name suffixes, and the
 * rates of decorations and ambient creatures. No message sets the season, so it follows the game
 * clock: a year of 12 months of 28 days, the last three months (and so the year's turn) winter.
 */
public final class SeasonManager {
   private static final long SECONDS_PER_DAY = 86400L;
   private static final long DAYS_PER_YEAR = 12 * 28;
   private static final long FIRST_WINTER_DAY = 9 * 28;

   private static final SeasonProperties SUMMER_PROPERTIES = new SeasonProperties(1.0f, 1.0f, 1.0f, 1.0f, 1.0f);
   private static final SeasonProperties WINTER_PROPERTIES = new SeasonProperties(0.2f, 0.0f, 0.0f, 0.5f, 0.0f);

   private final World world;

   public SeasonManager(World world) {
      this.world = world;
   }

   public enum Season {
      SUMMER,
      WINTER
   }

   /** Per-season rates and scales. */
   public static final class SeasonProperties {
      private final float birdRate;
      private final float fireflyRate;
      private final float flowerRate;
      private final float grassScale;
      private final float insectRate;

      public SeasonProperties(float birdRate, float fireflyRate, float flowerRate, float grassScale, float insectRate) {
         this.birdRate = birdRate;
         this.fireflyRate = fireflyRate;
         this.flowerRate = flowerRate;
         this.grassScale = grassScale;
         this.insectRate = insectRate;
      }

      public float getBirdRate() {
         return birdRate;
      }

      public float getFireflyRate() {
         return fireflyRate;
      }

      public float getFlowerRate() {
         return flowerRate;
      }

      public float getGrassScale() {
         return grassScale;
      }

      public float getInsectRate() {
         return insectRate;
      }
   }

   public Season getSeason() {
      long dayOfYear = Math.floorMod(world.getWurmTime() / SECONDS_PER_DAY, DAYS_PER_YEAR);
      return dayOfYear >= FIRST_WINTER_DAY ? Season.WINTER : Season.SUMMER;
   }

   /**
    * Appended to texture names and put in place of ".seasoncycle" in model names: ".winter" in
    * winter, nothing in summer.
    */
   public String getSeasonAppendix() {
      return getSeason() == Season.WINTER ? ".winter" : "";
   }

   public SeasonProperties getSeasonProperties() {
      return getSeason() == Season.WINTER ? WINTER_PROPERTIES : SUMMER_PROPERTIES;
   }

   /** True once the server told the game time, so the season is known; season textures wait for it. */
   public boolean isInitialized() {
      return world.isTimeKnown();
   }
}
