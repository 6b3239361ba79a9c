package com.torrodex.client.settings;

import java.io.PrintStream;

/**
 * Logs of the chat tabs, one per tab name.
 */
public final class LiveLog {
   private LiveLog() {
   }

   /**
    * The log of the tab with the given name, e.g. ":Support".
    */
   public static PrintStream getEventLogger(String tabName) {
      throw new UnsupportedOperationException("not written yet");
   }
}
