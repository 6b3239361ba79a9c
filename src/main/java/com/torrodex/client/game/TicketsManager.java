package com.torrodex.client.game;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The player's support tickets, as sent by the server, and the listeners told about changes.
 */
public final class TicketsManager {
   private static final TicketsManager INSTANCE = new TicketsManager();

   private final List<Ticket> tickets = new ArrayList<>();
   private final List<TicketListener> listeners = new CopyOnWriteArrayList<>();

   private TicketsManager() {
   }

   public static TicketsManager getInstance() {
      return INSTANCE;
   }

   public void registerListener(TicketListener listener) {
      listeners.add(listener);
   }

   /** A copy of the tickets, in the order they arrived. */
   public synchronized List<Ticket> getTickets() {
      return new ArrayList<>(tickets);
   }

   public synchronized Ticket getTicket(long ticketNo) {
      for (Ticket ticket : tickets) {
         if (ticket.getTicketNo() == ticketNo) {
            return ticket;
         }
      }
      return null;
   }

   public synchronized int size() {
      return tickets.size();
   }

   /** Removes every ticket, telling the listeners of each. */
   public void removeAllTickets() {
      List<Ticket> removed;
      synchronized (this) {
         removed = new ArrayList<>(tickets);
         tickets.clear();
      }
      for (Ticket ticket : removed) {
         for (TicketListener listener : listeners) {
            listener.ticketRemoved(ticket);
         }
      }
   }

   /**
    * Adds the ticket, or brings the one with its number up to date (the object the listeners
    * hold, with its actions), and tells the listeners.
    */
   public void updateTicket(Ticket ticket) {
      boolean updated = false;
      synchronized (this) {
         for (Ticket old : tickets) {
            if (old.getTicketNo() == ticket.getTicketNo()) {
               old.update(ticket);
               ticket = old;
               updated = true;
               break;
            }
         }
         if (!updated) {
            tickets.add(ticket);
         }
      }
      for (TicketListener listener : listeners) {
         if (updated) {
            listener.ticketUpdated(ticket);
         } else {
            listener.ticketAdded(ticket);
         }
      }
   }

   /** Adds an action to its ticket; an action of an unknown ticket is dropped. */
   public void addTicketData(TicketData ticketData) {
      Ticket ticket = getTicket(ticketData.getTicketNo());
      if (ticket == null) {
         return;
      }
      synchronized (this) {
         ticket.addTicketData(ticketData);
      }
      for (TicketListener listener : listeners) {
         listener.ticketDataAdded(ticketData);
      }
   }

   public void removeTicket(long ticketNo) {
      Ticket ticket;
      synchronized (this) {
         ticket = getTicket(ticketNo);
         if (ticket == null) {
            return;
         }
         tickets.remove(ticket);
      }
      for (TicketListener listener : listeners) {
         listener.ticketRemoved(ticket);
      }
   }
}
