package com.torrodex.client.startup;

import com.torrodex.client.settings.Profile;

/**
 * Asks for the player name before connecting.
 */
public class ServerBrowserUsernamePopup {
   private final ServerBrowserFX serverBrowser;
   private final Profile profile;

   public ServerBrowserUsernamePopup(ServerBrowserFX serverBrowser, Profile profile) {
      this.serverBrowser = serverBrowser;
      this.profile = profile;
   }

   public void showPopupWithIp(String ip, int port, long longIp, short shortPort, short queryPort, String version) {
      throw new UnsupportedOperationException("not written yet");
   }
}
