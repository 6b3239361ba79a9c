package com.torrodex.client.launcherfx;

import com.torrodex.client.renderer.gui.HeadsUpDisplay;

import java.io.File;
import java.io.OutputStream;

/**
 * Entry point of the client: build flags, the server chosen in the launcher and the console
 * output that is copied to the log file and the in-game console.
 */
public final class WurmMain {
   /** When false, every developer console command and debug flag is on. */
   public static final boolean IS_RELEASE = true;
   public static final boolean IS_TEST_CLIENT = false;
   public static final boolean USES_TEST_SERVER = false;

   /**
    * Folder of the window icons, relative to the package of WurmClientBase; the icon names of
    * WurmStage.getIconNames() start with "/".
    */
   public static final String imageResources = "images";

   /** Host the game connects to; written by the launcher before the game starts. */
   public static String serverIp;
   /** Port the game connects to; written by the launcher before the game starts. */
   public static int serverPort;

   private static ConsoleOutputStream consoleOutputStream;

   private WurmMain() {
   }

   public static String getServerIp() {
      return serverIp;
   }

   public static int getServerPort() {
      return serverPort;
   }

   /**
    * The stream that System.out and System.err write through once the client has started.
    */
   public static ConsoleOutputStream getConsoleOutputStream() {
      return consoleOutputStream;
   }

   /**
    * Everything written to the console so far.
    */
   public static String getLogContents() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Also writes the console output to the file from now on.
    */
   public static void logToFile(File file) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Console output that is kept and passed on to copies, such as the in-game console.
    */
   public static final class ConsoleOutputStream extends OutputStream {
      /**
       * The HUD console gets every line written from now on.
       */
      public void addCopy(HeadsUpDisplay hud) {
         throw new UnsupportedOperationException("not written yet");
      }

      @Override
      public void write(int b) {
         throw new UnsupportedOperationException("not written yet");
      }
   }
}
