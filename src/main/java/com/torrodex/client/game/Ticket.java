package com.torrodex.client.game;

import com.torrodex.shared.constants.TicketGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A support ticket: its group, and the actions taken on it.
 */
public class Ticket extends TicketData {
   private TicketGroup ticketGroup;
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

   /** Takes the group, colour and text of the ticket sent again; it flashes when they changed. */
   void update(Ticket newer) {
      flash = newer.ticketGroup != ticketGroup || newer.getColourCode() != getColourCode()
            || !newer.getMessage().equals(getMessage()) || !newer.getDescription().equals(getDescription());
      ticketGroup = newer.ticketGroup;
      set(newer.getMessage(), newer.getDescription(), newer.getColourCode());
   }
}
