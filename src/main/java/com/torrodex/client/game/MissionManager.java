/*
 * Keeps the player's missions in a map keyed by id, in first-added order. addMission builds an
 * immutable Mission from the server's fields and replaces any entry with the same id;
 * removeMission and clear drop entries. Every method is synchronized on the manager, so calls from
 * different threads run one at a time.
 */
package com.torrodex.client.game;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The player's missions, by id.
 */
public final class MissionManager {

   /** One mission as the server sends it. */
   private static final class Mission {
      final long id;
      final String name;
      final String creator;
      final String description;
      final long startDate;
      final long endDate;
      final long expireDate;
      final float state;
      final boolean restartable;
      final byte difficulty;
      final String rewards;

      Mission(long id, String name, String creator, String description, long startDate, long endDate, long expireDate,
            float state, boolean restartable, byte difficulty, String rewards) {
         this.id = id;
         this.name = name;
         this.creator = creator;
         this.description = description;
         this.startDate = startDate;
         this.endDate = endDate;
         this.expireDate = expireDate;
         this.state = state;
         this.restartable = restartable;
         this.difficulty = difficulty;
         this.rewards = rewards;
      }
   }

   /**
    * A LinkedHashMap keeps insertion order, and replacing an existing id with put keeps that id's
    * original position.
    */
   private final Map<Long, Mission> missions = new LinkedHashMap<>();

   public synchronized void clear() {
      missions.clear();
   }

   /** Adds the mission, or replaces the one with its id. */
   public synchronized void addMission(long id, String name, String creator, String description, long startDate,
         long endDate, long expireDate, float state, boolean restartable, byte difficulty, String rewards) {
      // The boxed id is the key, so adding id 7 twice leaves one mission, the second one.
      missions.put(id, new Mission(id, name, creator, description, startDate, endDate, expireDate, state, restartable,
            difficulty, rewards));
   }

   /**
    * An id that is not present leaves the map unchanged.
    */
   public synchronized void removeMission(long id) {
      missions.remove(id);
   }
}
