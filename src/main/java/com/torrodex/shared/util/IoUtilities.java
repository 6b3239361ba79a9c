package com.torrodex.shared.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public final class IoUtilities {
   private IoUtilities() {
   }

   /**
    * Closes the stream, ignoring null and any error while closing.
    */
   public static void closeClosable(final Closeable closeable) {
      if (closeable == null) {
         return;
      }
      try {
         closeable.close();
      } catch (IOException e) {
         // Nothing more can be done with a stream that fails to close.
      }
   }
}
