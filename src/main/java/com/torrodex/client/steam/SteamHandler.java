package com.torrodex.client.steam;

import com.torrodex.client.startup.ServerBrowserFX;
import com.torrodex.stubs.steam.SteamClient;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;

/**
 * Sign-in and server lists: the local user id and sign-in ticket, the server lists of the
 * launcher tabs, favourites, history and rich presence. Lists arrive over several update() calls;
 * getServerListFX() holds the servers of the request in progress. What Steam would answer comes
 * from the Steam stand-in, which keeps its files in the game's user folder (PlayerFiles).
 */
public class SteamHandler {
   private final List<SteamServerFX> serverListFX = new CopyOnWriteArrayList<>();
   private final SteamClient steam = new SteamClient(new File("PlayerFiles"));
   private volatile ServerBrowserFX serverBrowser;
   /** The "+connect host:port" the program was started with, until it is handed to the browser. */
   private String connectRequest = SteamClient.getLaunchConnectAddress();

   /** The browser that update() reports server lists and connect requests to. */
   public void setServerBrowser(ServerBrowserFX serverBrowser) {
      this.serverBrowser = serverBrowser;
   }

   /**
    * Handles answers that have arrived; called about every frame. Nothing is handed on before the
    * browser is known.
    */
   public void update() {
      if (this.serverBrowser == null) {
         return;
      }
      if (this.connectRequest != null) {
         final String address = this.connectRequest;
         this.connectRequest = null;
         requestConnect(address);
      }
      this.steam.runCallbacks();
   }

   /**
    * A join request from outside: the server is asked for its password flag and version, then the
    * browser takes the player through its popups onto it.
    */
   private void requestConnect(final String address) {
      System.out.println("Connect request for " + address);
      this.steam.requestServers(Collections.singletonList(address), new SteamClient.ServerListResponse() {
         private boolean answered;

         @Override
         public void serverResponded(final SteamClient.ServerInfo server) {
            this.answered = true;
            final SteamServerFX row = toServerFX(server);
            Platform.runLater(() -> serverBrowser.ConnectWithIpCheckForpassword(row.getIpAdress(), row.getIpAdressLong(),
                  row.getHasPassword(), true, row.getQueryPort(), row.getServerVersion()));
         }

         @Override
         public void refreshComplete() {
            if (!this.answered) {
               System.out.println("Server " + address + " did not answer, not connecting.");
            }
         }
      });
   }

   public void shutdownSteam() {
      this.steam.shutdown();
   }

   /**
    * The user id, which is also the account password.
    */
   public String getSteamIdAsString() {
      return String.valueOf(this.steam.getSteamId());
   }

   /**
    * A new sign-in ticket for the game server.
    */
   public byte[] getAuthTicket() {
      return this.steam.getAuthSessionTicket();
   }

   /**
    * Drops the sign-in ticket given out last, so that a new one can be sent.
    */
   public void cancelAuthTicket() {
      this.steam.cancelAuthTicket();
   }

   public List<SteamServerFX> getServerListFX() {
      return this.serverListFX;
   }

   public void cancelServerListRequest() {
      this.steam.cancelServerListRequest();
   }

   public void requestInternetServerList() {
      requestServerList(SteamClient.INTERNET);
   }

   public void requestLanServerList() {
      requestServerList(SteamClient.LAN);
   }

   public void requestFavoriteServerList() {
      requestServerList(SteamClient.FAVORITES);
   }

   public void requestFriendsServerList() {
      requestServerList(SteamClient.FRIENDS);
   }

   public void requestHistoryServerList() {
      requestServerList(SteamClient.HISTORY);
   }

   private void requestServerList(String list) {
      this.serverListFX.clear();
      this.steam.requestServerList(list, new SteamClient.ServerListResponse() {
         @Override
         public void serverResponded(SteamClient.ServerInfo server) {
            serverListFX.add(toServerFX(server));
            serverBrowser.UpdateServerList();
         }

         @Override
         public void refreshComplete() {
            serverBrowser.RefreshComplete();
         }
      });
   }

   private static SteamServerFX toServerFX(SteamClient.ServerInfo server) {
      String ip = addressToString(ipToLong(server.host));
      return new SteamServerFX(server.name, server.version, ip + ":" + server.port, ipToLong(server.host), (short) server.port,
            (short) server.port, server.passwordRequired, server.players, server.maxPlayers, server.ping);
   }

   /** An IPv4 address as Steam passes it: the four bytes as an unsigned number. */
   private static long ipToLong(String host) {
      try {
         byte[] bytes = java.net.InetAddress.getByName(host).getAddress();
         long ip = 0;
         for (byte b : bytes) {
            ip = (ip << 8) | (b & 0xFF);
         }
         return ip;
      } catch (java.net.UnknownHostException e) {
         throw new IllegalArgumentException("Unknown host " + host, e);
      }
   }

   private static String addressToString(long ip) {
      return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
   }

   private static String address(long ip, short port) {
      return addressToString(ip) + ":" + (port & 0xFFFF);
   }

   /**
    * @param lastPlayed seconds since the epoch
    */
   public void AddHistoryServer(long ip, short port, short queryPort, long lastPlayed) {
      this.steam.addServer(SteamClient.HISTORY, address(ip, port));
   }

   public void RemoveHistoryServer(long ip, short port, short queryPort) {
      this.steam.removeServer(SteamClient.HISTORY, address(ip, port));
   }

   /**
    * @param lastPlayed seconds since the epoch
    */
   public void AddFavoriteServer(long ip, short port, short queryPort, long lastPlayed) {
      this.steam.addServer(SteamClient.FAVORITES, address(ip, port));
   }

   public void RemoveFavoriteServer(long ip, short port, short queryPort) {
      this.steam.removeServer(SteamClient.FAVORITES, address(ip, port));
   }

   /**
    * Tells friends which server the user is joining.
    */
   public void UpdateRichPresenceConnectionInfo(long ip, short port, short queryPort, boolean hasPassword, String version) {
      this.steam.setRichPresence("connect", "+connect " + address(ip, port));
      this.steam.setRichPresence("status", (hasPassword ? "Playing on a locked server, version " : "Playing, version ") + version);
   }

   /**
    * Starts a dedicated server; false when it could not be started.
    */
   public boolean StartDedicatedServerProcess() {
      return this.steam.startDedicatedServer();
   }
}
