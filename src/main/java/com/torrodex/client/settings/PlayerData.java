package com.torrodex.client.settings;

import java.util.Arrays;

/**
 * Player data kept between sessions in Profile.playerData: the tool belt arrangements.
 */
public final class PlayerData {
   /** Arrangements 0 to 9, of 10 slots each. */
   private static final int ARRANGEMENTS = 10;
   private static final int SLOTS = 10;
   /** Index of the tool belt arrangement in use. */
   public static int lastToolBelt;
   /**
    * Item ids of the tool belt slots of every arrangement, slot s of arrangement a at a * 10 + s;
    * -1 marks an empty slot. Filled by loadData().
    */
   public static long[] toolSlots = emptySlots();

   private PlayerData() {
   }

   private static long[] emptySlots() {
      long[] slots = new long[ARRANGEMENTS * SLOTS];
      Arrays.fill(slots, -1L);
      return slots;
   }

   /**
    * Reads the fields from Profile.playerData; missing or unreadable values give arrangement 0
    * and empty slots.
    */
   public static void loadData() {
      lastToolBelt = 0;
      toolSlots = emptySlots();
      try {
         lastToolBelt = Integer.parseInt(Profile.playerData.getProperty("last_tool_belt", "0").trim());
         String[] ids = Profile.playerData.getProperty("tool_slots", "").split(",");
         for (int i = 0; i < ids.length && i < toolSlots.length; i++) {
            if (!ids[i].trim().isEmpty()) {
               toolSlots[i] = Long.parseLong(ids[i].trim());
            }
         }
      } catch (NumberFormatException e) {
         lastToolBelt = 0;
         toolSlots = emptySlots();
         System.out.println("Unreadable tool belt data, starting with an empty tool belt.");
      }
   }

   /**
    * Writes the fields into Profile.playerData.
    */
   public static void saveData() {
      Profile.playerData.setProperty("last_tool_belt", String.valueOf(lastToolBelt));
      StringBuilder ids = new StringBuilder();
      for (int i = 0; i < toolSlots.length; i++) {
         if (i > 0) {
            ids.append(',');
         }
         ids.append(toolSlots[i]);
      }
      Profile.playerData.setProperty("tool_slots", ids.toString());
   }
}
