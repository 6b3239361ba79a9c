package com.torrodex.shared.constants;

/**
 * The group a support ticket is filed under in the staff's ticket list; NONE is the top level.
 */
public enum TicketGroup {
   NONE(0, "None"),
   OPEN(1, "Open"),
   TAKEN(2, "Taken"),
   ON_HOLD(3, "On hold");

   private final byte id;
   private final String name;

   TicketGroup(final int id, final String name) {
      this.id = (byte) id;
      this.name = name;
   }

   public byte getId() {
      return this.id;
   }

   /**
    * The key of the group in a list of tickets: "group:" and the lower-case constant name.
    */
   public String getKey() {
      return "group:" + name().toLowerCase();
   }

   public String getName() {
      return this.name;
   }
}
