package com.torrodex.client.settings;

import com.torrodex.client.PreferencesNodeKey;

import java.io.File;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Settings kept for the whole installation rather than per player or config, in the user
 * preferences node of PreferencesNodeKey's package.
 */
public final class GlobalData {
   private static final String PACK_DIRECTORY = "pack_directory";
   private static final String INSTALLED = "installed";
   private static final String PLAYER = "player";
   private static final Preferences preferences = Preferences.userNodeForPackage(PreferencesNodeKey.class);

   private GlobalData() {
   }

   /**
    * The directory holding the resource packs; "packs" in the working directory unless set.
    */
   public static File getPackDirectory() {
      return new File(preferences.get(PACK_DIRECTORY, "packs"));
   }

   /**
    * Whether the client has been started on this machine before.
    */
   public static boolean isWurmInstalled() {
      return preferences.getBoolean(INSTALLED, false);
   }

   public static void setWurmInstalled(boolean installed) {
      preferences.putBoolean(INSTALLED, installed);
      flush();
   }

   /**
    * The player who played last, or null when there is none.
    */
   public static String getWurmPlayer() {
      return preferences.get(PLAYER, null);
   }

   public static void setWurmPlayer(String playerName) {
      preferences.put(PLAYER, playerName);
      flush();
   }

   private static void flush() {
      try {
         preferences.flush();
      } catch (BackingStoreException e) {
         System.out.println("Could not store the global settings: " + e.getMessage());
      }
   }
}
