package com.torrodex.client.plugins.irc;

/**
 * A user entered (added) or left (not added) a channel's user list. A change to a user is sent as
 * a removal followed by an addition.
 */
public class IrcUserEvent extends IrcEvent {
   private final String channel;
   private final IrcUser user;
   private final boolean added;

   public IrcUserEvent(final String channel, final IrcUser user, final boolean added) {
      this.channel = channel;
      this.user = user;
      this.added = added;
   }

   public String getChannel() {
      return this.channel;
   }

   public IrcUser getUser() {
      return this.user;
   }

   public boolean isAdded() {
      return this.added;
   }
}
