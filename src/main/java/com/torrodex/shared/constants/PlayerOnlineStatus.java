package com.torrodex.shared.constants;

/**
 * Whether a friend is playing, with the id the server sends.
 */
public enum PlayerOnlineStatus {
   UNKNOWN(0),
   OFFLINE(1),
   ONLINE(2);

   private final byte id;

   PlayerOnlineStatus(final int id) {
      this.id = (byte) id;
   }

   /**
    * The status with this id, or UNKNOWN for an id no status has.
    */
   public static PlayerOnlineStatus playerOnlineStatusFromId(final byte id) {
      for (PlayerOnlineStatus status : values()) {
         if (status.id == id) {
            return status;
         }
      }
      return UNKNOWN;
   }
}
