package com.torrodex.client.stats;

/**
 * Counters and readings of this game session.
 */
public final class Stats {
   public static final Stat gameLaunches = new Stat();
   public static final Stat crashes = new Stat();
   public static final Stat disconnects = new Stat();
   public static final Stat failedLogins = new Stat();
   /**
    * Whole metres.
    */
   public static final Stat distanceMoved = new Stat();
   /**
    * Game ticks.
    */
   public static final Stat playTime = new Stat();
   /**
    * Frames per second.
    */
   public static final Stat fps = new Stat();
   /**
    * Metres per hour.
    */
   public static final Stat speed = new Stat();

   private Stats() {
   }

   /**
    * One statistic: a counter raised by add, or a reading replaced by set.
    */
   public static final class Stat {
      private long current;

      public synchronized void add(final int amount) {
         this.current += amount;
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
