package com.torrodex.client.startup;

/**
 * Dialog of the launcher asking for an address and port to connect to directly.
 */
public class ServerBrowserDirectConnect {
   private final ServerBrowserFX serverBrowser;

   public ServerBrowserDirectConnect(ServerBrowserFX serverBrowser) {
      this.serverBrowser = serverBrowser;
   }

   /** Fills the fields from the last address used. */
   public void loadOptions() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void show() {
      throw new UnsupportedOperationException("not written yet");
   }
}
