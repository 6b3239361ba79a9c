package com.torrodex.client.game;

/**
 * One line of a support ticket: the ticket itself (action 0, see Ticket) or one of its actions.
 */
public class TicketData {
   private final long ticketNo;
   private final int actionNo;
   private String message;
   private String description;
   private byte colourCode;

   public TicketData(long ticketNo, int actionNo, String message, String description) {
      this(ticketNo, actionNo, message, description, (byte) 0);
   }

   protected TicketData(long ticketNo, int actionNo, String message, String description, byte colourCode) {
      this.ticketNo = ticketNo;
      this.actionNo = actionNo;
      this.message = message;
      this.description = description;
      this.colourCode = colourCode;
   }

   /** A ticket's own line changes when the server sends the ticket again. */
   void set(String message, String description, byte colourCode) {
      this.message = message;
      this.description = description;
      this.colourCode = colourCode;
   }

   public long getTicketNo() {
      return ticketNo;
   }

   public int getActionNo() {
      return actionNo;
   }

   public String getMessage() {
      return message;
   }

   public String getDescription() {
      return description;
   }

   /** Index into ColorDefinitions.getColor. */
   public byte getColourCode() {
      return colourCode;
   }

   /** A key unique over all tickets and actions, for the support tree: "T12", "T12A3". */
   public String getKey() {
      return actionNo == 0 ? "T" + ticketNo : "T" + ticketNo + "A" + actionNo;
   }

   /** The name shown for the ticket, e.g. its number. */
   public String getName() {
      return "Ticket #" + ticketNo;
   }

   /** The id the default action on this line is sent to: the ticket's number. */
   public long getWurmId() {
      return ticketNo;
   }
}
