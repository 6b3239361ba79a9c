package com.torrodex.client.debug;

/**
 * An amount of memory, in bytes; shown in megabytes.
 */
public class MegaDebug extends AbstractDebug {
   public MegaDebug(final String description) {
      super(description);
   }

   @Override
   protected String format(final long value) {
      return String.format("%.1f", value / 1048576.0);
   }
}
