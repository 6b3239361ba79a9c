package com.torrodex.client.stats;

import com.torrodex.client.settings.Profile;

/**
 * Counters and readings of this game session. The counters also add up over every session in
 * Profile.statistics (the player's stats.txt), under their keys.
 */
public final class Stats {
   public static final Stat gameLaunches = new Stat("game_launches");
   public static final Stat crashes = new Stat("crashes");
   public static final Stat disconnects = new Stat("disconnects");
   public static final Stat failedLogins = new Stat("failed_logins");
   /**
    * Whole metres.
    */
   public static final Stat distanceMoved = new Stat("distance_moved");
   /**
    * Game ticks.
    */
   public static final Stat playTime = new Stat("play_time");
   /**
    * Frames per second.
    */
   public static final Stat fps = new Stat(null);
   /**
    * Metres per hour.
    */
   public static final Stat speed = new Stat(null);

   private Stats() {
   }

   /**
    * One statistic: a counter raised by add, or a reading replaced by set.
    */
   public static final class Stat {
      /** Key in Profile.statistics; null for a reading, which is not kept. */
      private final String key;
      private long current;

      Stat(final String key) {
         this.key = key;
      }

      public synchronized void add(final int amount) {
         this.current += amount;
         if (this.key != null) {
            long total;
            try {
               total = Long.parseLong(Profile.statistics.getProperty(this.key, "0").trim());
            } catch (NumberFormatException e) {
               total = 0;
            }
            Profile.statistics.setProperty(this.key, String.valueOf(total + amount));
         }
      }

      public synchronized void set(final int value) {
         this.current = value;
      }

      public synchronized int get() {
         return (int) this.current;
      }

      public synchronized long getCurrent() {
         return this.current;
      }
   }
}
