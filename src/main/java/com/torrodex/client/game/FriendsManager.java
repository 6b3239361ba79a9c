package com.torrodex.client.game;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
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

   /** A copy of the friends, in the order they were sent. */
   public synchronized List<Friend> getFriends() {
      return new ArrayList<>(friends.values());
   }

   public synchronized void clearFriendsList() {
      friends.clear();
   }

   /** Adds the friend or replaces the entry of the same name; hasNote is already in its note. */
   public synchronized void updateFriend(Friend friend, boolean hasNote) {
      friends.put(friend.getName(), friend);
   }
}
