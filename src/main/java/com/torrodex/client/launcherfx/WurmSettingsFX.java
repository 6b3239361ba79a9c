package com.torrodex.client.launcherfx;

import com.torrodex.client.startup.ServerBrowserFX;

import java.io.File;

/**
 * The settings window of the launcher, and the store of key bindings. The store is static, as the
 * game thread uses it with no window open.
 */
public class WurmSettingsFX {
   private ServerBrowserFX launcherWindow;

   /**
    * @param create whether to create the window when there is none yet
    */
   public static WurmSettingsFX getInstance(boolean create) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void setLauncherWindow(ServerBrowserFX launcherWindow) {
      this.launcherWindow = launcherWindow;
   }

   /**
    * Fills the window again from the current profile and config.
    */
   public void restart() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void show() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Reads the key bindings file into the store.
    */
   public static void loadAllKeybinds(File file) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Writes the store back to the file it was loaded from.
    */
   public static void saveAllKeybinds() {
      throw new UnsupportedOperationException("not written yet");
   }

   public static void addKeybind(String event, String key, boolean save) {
      throw new UnsupportedOperationException("not written yet");
   }
}
