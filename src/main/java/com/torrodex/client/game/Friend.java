/*
 * Holds one friends-list entry: a fixed name, plus status, last-seen time, server and note, which
 * set replaces together.
 */
package com.torrodex.client.game;

import com.torrodex.shared.constants.PlayerOnlineStatus;

/**
 * One entry of the player's friends list.
 */
public final class Friend {
   /**
    * FriendsManager.updateFriend files the entry under this name, so a later Friend of the same
    * name replaces this one.
    */
   private final String name;
   private PlayerOnlineStatus status;
   private long lastSeen;
   private String server;
   private String note;

   public Friend(String name) {
      this.name = name;
   }

   /**
    * Overwrites all four at once; before the first call, status, server and note are null and
    * lastSeen is 0.
    */
   public void set(PlayerOnlineStatus status, long lastSeen, String server, String note) {
      this.status = status;
      this.lastSeen = lastSeen;
      this.server = server;
      this.note = note;
   }

   public String getName() {
      return name;
   }

   public PlayerOnlineStatus getStatus() {
      return status;
   }

   public long getLastSeen() {
      return lastSeen;
   }

   public String getServer() {
      return server;
   }

   public String getNote() {
      return note;
   }
}
