/*
 * Hashes a whole stream with SHA-1 and returns the digest as lowercase hex, two digits per byte,
 * so the 20-byte digest gives 40 characters.
 */
package com.torrodex.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtil {
   private HashUtil() {
   }

   /**
    * Reads the stream to its end and returns a hash of its bytes, as text.
    */
   public static String hash(final InputStream in) throws IOException {
      try {
         MessageDigest digest = MessageDigest.getInstance("SHA-1");
         byte[] buffer = new byte[8192];
         int read;
         while ((read = in.read(buffer)) > 0) {
            digest.update(buffer, 0, read);
         }
         StringBuilder text = new StringBuilder();
         for (byte b : digest.digest()) {
            // The mask stops negative bytes from sign-extending, so -1 prints as ff rather than
            // ffffffff.
            text.append(String.format("%02x", b & 255));
         }
         return text.toString();
      } catch (NoSuchAlgorithmException e) {
         throw new IOException(e);
      } finally {
         // Closes the stream whether hashing succeeds or throws, so callers cannot reuse it
         // afterwards.
         in.close();
      }
   }
}
