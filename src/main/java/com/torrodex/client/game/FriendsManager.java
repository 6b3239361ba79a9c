package com.torrodex.client.game;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The player's friends list, as last sent by the server.
 */
public final class FriendsManager {
   private static final FriendsManager INSTANCE = new FriendsManager();

   private final Map<String, Friend> friends = new LinkedHashMap<>();

   private FriendsManager() {
   }

   public static FriendsManager getInstance() {
      return INSTANCE;
   }

   public synchronized void clearFriendsList() {
      friends.clear();
   }

   /** Adds the friend or replaces the entry of the same name; hasNote tells whether it has a note. */
   public synchronized void updateFriend(Friend friend, boolean hasNote) {
      throw new UnsupportedOperationException("not written yet");
   }
}
