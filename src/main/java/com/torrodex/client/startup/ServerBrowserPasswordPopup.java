package com.torrodex.client.startup;

import com.torrodex.client.steam.SteamServerFX;

import javafx.scene.control.TableView;

/**
 * Asks for the password of a server before connecting.
 */
public class ServerBrowserPasswordPopup {
   private final ServerBrowserFX serverBrowser;

   public ServerBrowserPasswordPopup(ServerBrowserFX serverBrowser) {
      this.serverBrowser = serverBrowser;
   }

   /** For the server selected in the table. */
   public void showPopup(TableView<SteamServerFX> tableView) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void showPopupWithIp(String ip, int port, long longIp, short shortPort, short queryPort, String version) {
      throw new UnsupportedOperationException("not written yet");
   }
}
