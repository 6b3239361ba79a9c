package com.torrodex.client.settings;

/**
 * Player data kept between sessions in Profile.playerData: the tool belt arrangements.
 */
public final class PlayerData {
   /** Index of the tool belt arrangement in use. */
   public static int lastToolBelt;
   /** Item ids of the tool belt slots of every arrangement; -1 marks an empty slot. Filled by loadData(). */
   public static long[] toolSlots;

   private PlayerData() {
   }

   /**
    * Reads the fields from Profile.playerData.
    */
   public static void loadData() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Writes the fields into Profile.playerData.
    */
   public static void saveData() {
      throw new UnsupportedOperationException("not written yet");
   }
}
