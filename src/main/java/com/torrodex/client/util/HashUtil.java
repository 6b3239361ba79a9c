package com.torrodex.client.util;

import java.io.IOException;
import java.io.InputStream;

public final class HashUtil {
   private HashUtil() {
   }

   /**
    * Reads the stream to its end and returns a hash of its bytes, as text.
    */
   public static String hash(final InputStream in) throws IOException {
      throw new UnsupportedOperationException("not written yet");
   }
}
