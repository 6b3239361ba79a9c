package com.torrodex.client.launcherfx;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.renderer.gui.HeadsUpDisplay;
import com.torrodex.client.startup.ServerBrowserFX;
import com.torrodex.client.startup.TabbedLoginFrame;
import com.torrodex.client.steam.SteamHandler;
import com.torrodex.shared.util.IoUtilities;
import com.torrodex.stubs.steam.SteamClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Application;
import javafx.stage.Stage;

import javax.swing.JFrame;

/**
 * Entry point of the client: build flags, the server chosen in the launcher and the console
 * output that is copied to the log file and the in-game console. "-swing" on the command line
 * starts the older Swing launcher instead of the server browser; "+connect host:port" is a join
 * request as Steam passes one.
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

   private static final ConsoleOutputStream consoleOutputStream = new ConsoleOutputStream(System.out);

   private WurmMain() {
   }

   public static void main(String[] args) {
      PrintStream console = new PrintStream(consoleOutputStream, true);
      System.setOut(console);
      System.setErr(console);
      SteamClient.setLaunchArguments(args);
      if (Arrays.asList(args).contains("-swing")) {
         // The Swing launcher has no server browser, so the server comes from "+connect".
         String address = SteamClient.getLaunchConnectAddress();
         if (address != null) {
            serverIp = address.substring(0, address.indexOf(":"));
            serverPort = Integer.parseInt(address.substring(address.indexOf(":") + 1));
         }
         TabbedLoginFrame.startThread(new JFrame());
      } else {
         // JavaFX on the class path refuses a main class that extends Application, so the
         // Application is a nested class.
         Application.launch(Launcher.class, args);
      }
   }

   /**
    * Opens the server browser. The Steam handler must exist first, as the browser asks it for the
    * server list while it is built.
    */
   public static final class Launcher extends Application {
      @Override
      public void start(Stage primaryStage) {
         WurmClientBase.steamHandler = new SteamHandler();
         // No splash screen is shown, so the browser's callback has nothing to close.
         ServerBrowserFX browser = new ServerBrowserFX(this, () -> { });
         WurmClientBase.steamHandler.setServerBrowser(browser);
         browser.show();
      }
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
      return consoleOutputStream.getContents();
   }

   /**
    * Writes the console output so far to the file, and everything written from now on.
    */
   public static void logToFile(File file) {
      consoleOutputStream.logToFile(file);
   }

   /**
    * Console output that is kept and passed on to copies, such as the in-game console.
    */
   public static final class ConsoleOutputStream extends OutputStream {
      private final PrintStream original;
      private final ByteArrayOutputStream contents = new ByteArrayOutputStream();
      private final List<HeadsUpDisplay> copies = new CopyOnWriteArrayList<>();
      private OutputStream file;

      ConsoleOutputStream(PrintStream original) {
         this.original = original;
      }

      /**
       * The HUD console gets every line written from now on.
       */
      public void addCopy(HeadsUpDisplay hud) {
         this.copies.add(hud);
      }

      synchronized String getContents() {
         return this.contents.toString();
      }

      synchronized void logToFile(File logFile) {
         try {
            if (this.file != null) {
               this.file.close();
            }
            logFile.getAbsoluteFile().getParentFile().mkdirs();
            this.file = new FileOutputStream(logFile);
            this.contents.writeTo(this.file);
            this.file.flush();
         } catch (IOException e) {
            IoUtilities.closeClosable(this.file);
            this.file = null;
            this.original.println("Could not write the log to " + logFile + ": " + e);
         }
      }

      @Override
      public synchronized void write(int b) {
         this.original.write(b);
         this.contents.write(b);
         if (this.file != null) {
            try {
               this.file.write(b);
            } catch (IOException e) {
               IoUtilities.closeClosable(this.file);
               this.file = null;
               this.original.println("Writing the log file failed: " + e);
            }
         }
         for (HeadsUpDisplay hud : this.copies) {
            hud.consoleOutput(b);
         }
      }

      @Override
      public synchronized void flush() {
         this.original.flush();
         if (this.file != null) {
            try {
               this.file.flush();
            } catch (IOException e) {
               this.file = null;
            }
         }
      }
   }
}
