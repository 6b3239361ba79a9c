package com.torrodex.client.debug;

/**
 * An amount of memory, in bytes.
 */
public class MegaDebug extends AbstractDebug {
   public MegaDebug(final String description) {
      super(description);
   }
}
