package com.torrodex.client.plugins.irc;

import com.torrodex.client.settings.ColorDefinitions;
import com.torrodex.shared.util.MulticolorLineSegment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One tab of the IRC plug-in: a channel, a private chat or the server tab. Keeps the channel's
 * users by nick and reports every change to the list as an IrcUserEvent, and every line for the
 * tab as an IrcMessageEvent. An empty user list means
 * we are not in the channel.
 */
public class IrcChannel {
   private final IrcWurmPlugin plugin;
   private final String name;
   private String topic;
   /**
    * Users by nick.
    */
   final Map<String, IrcUser> users = new HashMap<String, IrcUser>();

   public IrcChannel(final IrcWurmPlugin plugin, final String name) {
      this.plugin = plugin;
      this.name = name;
   }

   public void addUser(final String nick) {
      this.addUser(new IrcUser(nick));
   }

   public void addUser(final IrcUser user) {
      final IrcUser old = this.users.put(user.getNick(), user);
      if (old != null) {
         this.plugin.addEvent(new IrcUserEvent(this.name, old, false));
      }
      this.plugin.addEvent(new IrcUserEvent(this.name, user, true));
   }

   public void removeUser(final String nick) {
      final IrcUser user = this.users.remove(nick);
      if (user != null) {
         this.plugin.addEvent(new IrcUserEvent(this.name, user, false));
      }
   }

   public void removeAll() {
      for (String nick : new ArrayList<String>(this.users.keySet())) {
         this.removeUser(nick);
      }
   }

   /**
    * @return the user with this nick, or null
    */
   public IrcUser getUser(final String nick) {
      return this.users.get(nick);
   }

   public boolean containsUser(final String nick) {
      return this.users.containsKey(nick);
   }

   public void rename(final String oldNick, final String newNick) {
      final IrcUser user = this.users.get(oldNick);
      if (user != null) {
         this.removeUser(oldNick);
         user.setNick(newNick);
         this.addUser(user);
      }
   }

   /**
    * The topic sent on joining is shown once; later changes are announced by the plug-in's onTopic.
    */
   public void setTopic(final String topic) {
      if (this.topic == null) {
         this.addMessage(ColorDefinitions.getColor((byte) 100), "*** Topic: " + topic, false, false);
      }
      this.topic = topic;
   }

   /**
    * Adds a line made of coloured segments.
    *
    * @param notify whether the line may flag the tab as having news
    */
   public void addMessage(final List<MulticolorLineSegment> segments, final boolean notify) {
      this.plugin.addEvent(new IrcMessageEvent(this.name, segments, null, null, notify, false));
   }

   /**
    * Adds a line in one colour.
    *
    * @param notify whether the line may flag the tab as having news
    * @param alwaysOpen whether the tab is opened for the line even if it is closed
    */
   public void addMessage(final float[] color, final String text, final boolean notify, final boolean alwaysOpen) {
      this.plugin.addEvent(new IrcMessageEvent(this.name, null, color, text, notify, alwaysOpen));
   }
}
