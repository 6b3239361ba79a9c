package com.torrodex.client.settings;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.options.Options;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Logs of the chat tabs, one per tab name, in the player's logs folder. Options.eventLogRotation
 * chooses no log, one file, a file a month or a file a day.
 */
public final class LiveLog {
   private static final Map<String, PrintStream> loggers = new HashMap<>();
   private static final Map<String, String> loggerFiles = new HashMap<>();

   private LiveLog() {
   }

   /**
    * The log of the tab with the given name, e.g. ":Support".
    */
   public static synchronized PrintStream getEventLogger(String tabName) {
      String fileName = fileName(tabName);
      PrintStream logger = loggers.get(tabName);
      if (logger != null && fileName != null && fileName.equals(loggerFiles.get(tabName))) {
         return logger;
      }
      if (logger != null) {
         logger.close();
      }
      if (fileName == null) {
         logger = new PrintStream(OutputStream.nullOutputStream());
      } else {
         try {
            logger = new PrintStream(new FileOutputStream(WurmClientBase.getProfileManager().getLogFile(fileName), true), true,
                  StandardCharsets.UTF_8);
         } catch (IOException e) {
            System.out.println("Could not open the log " + fileName + ": " + e.getMessage());
            logger = new PrintStream(OutputStream.nullOutputStream());
         }
      }
      loggers.put(tabName, logger);
      loggerFiles.put(tabName, fileName);
      return logger;
   }

   /** The file for the tab under the rotation in force, or null when logging is off. */
   private static String fileName(String tabName) {
      String name = tabName.startsWith(":") ? "_" + tabName.substring(1) : tabName;
      switch (Options.eventLogRotation.value()) {
      case 0:
         return null;
      case 1:
         return name + ".txt";
      case 2:
         return name + "." + new SimpleDateFormat("yyyy-MM").format(new Date()) + ".txt";
      default:
         return name + "." + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt";
      }
   }
}
