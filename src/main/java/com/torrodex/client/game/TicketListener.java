package com.torrodex.client.game;

/**
 * Told when the support tickets change.
 */
public interface TicketListener {

   void ticketAdded(Ticket ticket);

   void ticketUpdated(Ticket ticket);

   void ticketRemoved(Ticket ticket);

   void ticketDataAdded(TicketData ticketData);
}
