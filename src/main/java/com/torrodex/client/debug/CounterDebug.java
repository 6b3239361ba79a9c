package com.torrodex.client.debug;

/**
 * A count, such as primitives rendered.
 */
public class CounterDebug extends AbstractDebug {
   public CounterDebug(final String description) {
      super(description);
   }

   @Override
   protected String format(final long value) {
      return Long.toString(value);
   }
}
