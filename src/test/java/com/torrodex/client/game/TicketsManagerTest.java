/*
 * Checks that the shared ticket manager tells a registered listener about tickets and their data
 * lines in order. It also checks that the flash flag is raised only when a ticket's shown state
 * changes. The listener turns each callback into a string, so the whole sequence can be compared
 * at once.
 */
package com.torrodex.client.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrodex.shared.constants.TicketGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TicketsManagerTest {

   @Test
   void ticketsAndTheirActionsArriveInOrderAndFlashOnChange() {
      TicketsManager tickets = TicketsManager.getInstance();
      // The manager is one shared instance, so clearing it keeps tickets from other tests out of
      // size() and out of the event list.
      tickets.removeAllTickets();
      List<String> events = new ArrayList<>();
      tickets.registerListener(new TicketListener() {
         @Override
         public void ticketAdded(Ticket ticket) {
            events.add("added " + ticket.getKey() + (ticket.doFlash() ? " flash" : ""));
         }

         @Override
         public void ticketUpdated(Ticket ticket) {
            events.add("updated " + ticket.getKey() + (ticket.doFlash() ? " flash" : ""));
         }

         @Override
         public void ticketRemoved(Ticket ticket) {
            events.add("removed " + ticket.getKey());
         }

         @Override
         public void ticketDataAdded(TicketData data) {
            events.add("data " + data.getKey());
         }
      });

      tickets.updateTicket(new Ticket(7L, TicketGroup.OPEN, "lost horse", "Ticket 7", (byte) 1));
      tickets.addTicketData(new TicketData(7L, 1, "taken by GM", ""));
      tickets.addTicketData(new TicketData(7L, 2, "answered", "found it"));
      // Ticket 8 was never added, so this data produces no event.
      tickets.addTicketData(new TicketData(8L, 1, "no such ticket", ""));
      // The same ticket again changes nothing shown; then its group changes.
      tickets.updateTicket(new Ticket(7L, TicketGroup.OPEN, "lost horse", "Ticket 7", (byte) 1));
      tickets.updateTicket(new Ticket(7L, TicketGroup.TAKEN, "lost horse", "Ticket 7", (byte) 1));
      Ticket ticket = tickets.getTicket(7L);
      // A data key joins the ticket key to the data number, so ticket 7, data 1 becomes T7A1.
      assertEquals(List.of("T7A1", "T7A2"), List.of(ticket.getTicketData().get(0).getKey(), ticket.getTicketData().get(1).getKey()));
      assertEquals(1, tickets.size());
      tickets.removeTicket(7L);

      assertEquals(List.of("added T7 flash", "data T7A1", "data T7A2", "updated T7", "updated T7 flash", "removed T7"),
            events);
      assertTrue(tickets.getTickets().isEmpty());
      // The removed Ticket object still keeps its data list.
      assertFalse(ticket.getTicketData().isEmpty());
   }
}
