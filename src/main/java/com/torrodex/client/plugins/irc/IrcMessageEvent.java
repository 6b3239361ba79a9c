package com.torrodex.client.plugins.irc;

import com.torrodex.shared.util.MulticolorLineSegment;

import java.util.List;

/**
 * A line for a channel's tab: either coloured segments, or one text in one colour.
 */
public class IrcMessageEvent extends IrcEvent {
   private final String channel;
   private final List<MulticolorLineSegment> segments;
   private final float[] color;
   private final String text;
   private final boolean notify;
   private final boolean alwaysOpen;

   IrcMessageEvent(final String channel, final List<MulticolorLineSegment> segments, final float[] color, final String text,
         final boolean notify, final boolean alwaysOpen) {
      this.channel = channel;
      this.segments = segments;
      this.color = color;
      this.text = text;
      this.notify = notify;
      this.alwaysOpen = alwaysOpen;
   }

   public String getChannel() {
      return this.channel;
   }

   /**
    * @return the segments, or null for a one-colour line
    */
   public List<MulticolorLineSegment> getSegments() {
      return this.segments;
   }

   public float[] getColor() {
      return this.color;
   }

   public String getText() {
      return this.text;
   }

   /**
    * @return whether the line may flag the tab as having news
    */
   public boolean isNotify() {
      return this.notify;
   }

   /**
    * @return whether the tab is opened for the line even if it is closed
    */
   public boolean isAlwaysOpen() {
      return this.alwaysOpen;
   }
}
