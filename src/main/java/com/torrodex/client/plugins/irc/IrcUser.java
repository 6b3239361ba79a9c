package com.torrodex.client.plugins.irc;

/**
 * A user in a channel's list: nick and channel modes. A nick as sent in a NAMES reply may start
 * with the prefix of its mode ('@' operator, '+' voice); the prefix becomes the mode.
 */
public class IrcUser {
   private String nick;
   private final StringBuilder modes = new StringBuilder();

   public IrcUser(final String nick) {
      String name = nick;
      if (name.startsWith("@")) {
         this.addMode('o');
         name = name.substring(1);
      } else if (name.startsWith("+")) {
         this.addMode('v');
         name = name.substring(1);
      }
      this.nick = name;
   }

   public String getNick() {
      return this.nick;
   }

   void setNick(final String nick) {
      this.nick = nick;
   }

   public void addMode(final char mode) {
      if (this.modes.indexOf(String.valueOf(mode)) == -1) {
         this.modes.append(mode);
      }
   }

   public void removeMode(final char mode) {
      final int index = this.modes.indexOf(String.valueOf(mode));
      if (index != -1) {
         this.modes.deleteCharAt(index);
      }
   }
}
