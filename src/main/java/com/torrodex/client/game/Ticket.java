package com.torrodex.client.game;

import com.torrodex.shared.constants.TicketGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A support ticket: its group, and the actions taken on it.
 */
public class Ticket extends TicketData {
   private final TicketGroup ticketGroup;
   private final List<TicketData> ticketData = new ArrayList<>();
   private boolean flash = true;

   public Ticket(long ticketNo, TicketGroup ticketGroup, String description, String message, byte colourCode) {
      super(ticketNo, 0, message, description, colourCode);
      this.ticketGroup = ticketGroup;
   }

   public TicketGroup getTicketGroup() {
      return ticketGroup;
   }

   /** The actions, in the order they arrived. */
   public List<TicketData> getTicketData() {
      return ticketData;
   }

   void addTicketData(TicketData data) {
      ticketData.add(data);
   }

   /**
    * True when the ticket is new or changed what is shown of it (group, colour, text) against the
    * one it replaced.
    */
   public boolean doFlash() {
      return flash;
   }

   /** Compares with the ticket this one replaces. */
   void replaces(Ticket old) {
      flash = old.ticketGroup != ticketGroup || old.getColourCode() != getColourCode()
            || !old.getMessage().equals(getMessage()) || !old.getDescription().equals(getDescription());
   }
}
