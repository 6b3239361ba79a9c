package com.torrodex.client.util;

/**
 * One server's row in the server-status XML: name, players online and player limit.
 */
public class ServerStatus {
   private final String name;
   private final int players;
   private final int maxPlayers;

   public ServerStatus(final String name, final int players, final int maxPlayers) {
      this.name = name;
      this.players = players;
      this.maxPlayers = maxPlayers;
   }

   public String getName() {
      return this.name;
   }

   public int getPlayers() {
      return this.players;
   }

   /**
    * @return the status text shown for the server
    */
   public String getStatus() {
      return players >= maxPlayers ? "Full" : "Online";
   }
}
