package com.torrodex.client.game;

/**
 * The season of the game world, and what it changes: texture and model name suffixes, and the
 * rates of decorations and ambient creatures.
 */
public final class SeasonManager {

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
      throw new UnsupportedOperationException("not written yet");
   }

   /** Appended to texture names and put in place of ".seasoncycle" in model names. */
   public String getSeasonAppendix() {
      throw new UnsupportedOperationException("not written yet");
   }

   public SeasonProperties getSeasonProperties() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** True once the season is known; season textures wait for it. */
   public boolean isInitialized() {
      throw new UnsupportedOperationException("not written yet");
   }
}
