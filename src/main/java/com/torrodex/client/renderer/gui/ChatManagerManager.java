package com.torrodex.client.renderer.gui;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

/**
 * Registry of the chat managers and their tabs.
 */
public final class ChatManagerManager {
   /** Names of the tabs whose popup offers no "Clear tab". */
   static final Collection<String> nonClearableTabs = new HashSet<>();

   private ChatManagerManager() {
   }

   /**
    * @return the time stamp put before logged lines
    */
   static String getTimePrefix() {
      return new SimpleDateFormat("[HH:mm:ss] ").format(new Date());
   }
}
