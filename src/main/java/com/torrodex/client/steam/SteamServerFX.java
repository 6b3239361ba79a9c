package com.torrodex.client.steam;

import com.torrodex.client.WurmClientBase;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * One row of the launcher's server tables. Columns read the getters through PropertyValueFactory
 * ("passwordImage", "serverName", "serverVersion", "serverPlayers", "ping").
 */
public final class SteamServerFX {
   private static Image lockImage;
   private final String serverName;
   private final String serverVersion;
   /** "host:port" */
   private final String ipAdress;
   private final long ipAdressLong;
   private final short port;
   private final short queryPort;
   private final boolean hasPassword;
   private final int players;
   private final int maxPlayers;
   private final int ping;

   public SteamServerFX(String serverName, String serverVersion, String ipAdress, long ipAdressLong, short port, short queryPort,
         boolean hasPassword, int players, int maxPlayers, int ping) {
      this.serverName = serverName;
      this.serverVersion = serverVersion;
      this.ipAdress = ipAdress;
      this.ipAdressLong = ipAdressLong;
      this.port = port;
      this.queryPort = queryPort;
      this.hasPassword = hasPassword;
      this.players = players;
      this.maxPlayers = maxPlayers;
      this.ping = ping;
   }

   public String getServerName() {
      return this.serverName;
   }

   public String getServerVersion() {
      return this.serverVersion;
   }

   public String getIpAdress() {
      return this.ipAdress;
   }

   public long getIpAdressLong() {
      return this.ipAdressLong;
   }

   public short getPort() {
      return this.port;
   }

   public short getQueryPort() {
      return this.queryPort;
   }

   public boolean getHasPassword() {
      return this.hasPassword;
   }

   public int getPing() {
      return this.ping;
   }

   public boolean isServerFull() {
      return this.players >= this.maxPlayers;
   }

   public boolean isServerEmpty() {
      return this.players == 0;
   }

   /**
    * "players / max", e.g. "12 / 50".
    */
   public String getServerPlayers() {
      return this.players + " / " + this.maxPlayers;
   }

   /**
    * The lock icon for servers with a password; null (an empty cell) for the others. A new view
    * each time, as a node can only be shown in one cell.
    */
   public ImageView getPasswordImage() {
      if (!this.hasPassword) {
         return null;
      }
      if (lockImage == null) {
         lockImage = new Image(WurmClientBase.getResource("/images/lock.png").toExternalForm());
      }
      return new ImageView(lockImage);
   }
}
