package com.torrodex.client.steam;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sign-in and server lists: the local user id and sign-in ticket, the server lists of the
 * launcher tabs, favourites, history and rich presence. Lists arrive over several update() calls;
 * getServerListFX() holds the servers of the request in progress.
 */
public class SteamHandler {
   private final List<SteamServerFX> serverListFX = new CopyOnWriteArrayList<>();

   /**
    * Handles answers that have arrived; called about every frame.
    */
   public void update() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void shutdownSteam() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * The user id, which is also the account password.
    */
   public String getSteamIdAsString() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Drops the sign-in ticket given out last, so that a new one can be sent.
    */
   public void cancelAuthTicket() {
      throw new UnsupportedOperationException("not written yet");
   }

   public List<SteamServerFX> getServerListFX() {
      return this.serverListFX;
   }

   public void cancelServerListRequest() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void requestInternetServerList() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void requestLanServerList() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void requestFavoriteServerList() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void requestFriendsServerList() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void requestHistoryServerList() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * @param lastPlayed seconds since the epoch
    */
   public void AddHistoryServer(long ip, short port, short queryPort, long lastPlayed) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void RemoveHistoryServer(long ip, short port, short queryPort) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * @param lastPlayed seconds since the epoch
    */
   public void AddFavoriteServer(long ip, short port, short queryPort, long lastPlayed) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void RemoveFavoriteServer(long ip, short port, short queryPort) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Tells friends which server the user is joining.
    */
   public void UpdateRichPresenceConnectionInfo(long ip, short port, short queryPort, boolean hasPassword, String version) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Starts a dedicated server; false when it could not be started.
    */
   public boolean StartDedicatedServerProcess() {
      throw new UnsupportedOperationException("not written yet");
   }
}
