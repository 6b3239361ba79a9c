package com.torrodex.client.debug;

/**
 * Time spent, in nanoseconds.
 */
public class TimeDebug extends AbstractDebug {
   public TimeDebug(final String description) {
      super(description);
   }
}
