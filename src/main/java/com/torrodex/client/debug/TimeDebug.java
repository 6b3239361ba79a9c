package com.torrodex.client.debug;

/**
 * Time spent, in nanoseconds; shown in milliseconds.
 */
public class TimeDebug extends AbstractDebug {
   public TimeDebug(final String description) {
      super(description);
   }

   @Override
   protected String format(final long value) {
      return String.format("%.1f", value / 1000000.0);
   }
}
