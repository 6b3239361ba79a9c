package com.torrodex.client.settings;

import java.io.File;

/**
 * Settings kept for the whole installation rather than per player or config.
 */
public final class GlobalData {
   private GlobalData() {
   }

   /**
    * The directory holding the resource packs.
    */
   public static File getPackDirectory() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Whether the client has been started on this machine before.
    */
   public static boolean isWurmInstalled() {
      throw new UnsupportedOperationException("not written yet");
   }

   public static void setWurmInstalled(boolean installed) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * The player who played last, or null when there is none.
    */
   public static String getWurmPlayer() {
      throw new UnsupportedOperationException("not written yet");
   }

   public static void setWurmPlayer(String playerName) {
      throw new UnsupportedOperationException("not written yet");
   }
}
