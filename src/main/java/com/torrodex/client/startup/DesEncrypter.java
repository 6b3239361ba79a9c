package com.torrodex.client.startup;

/**
 * Reversible encryption of the saved password with a pass phrase.
 */
public class DesEncrypter {
   public String encrypt(String plainText, String passPhrase) {
      throw new UnsupportedOperationException("not written yet");
   }

   public String decrypt(String encrypted, String passPhrase) {
      throw new UnsupportedOperationException("not written yet");
   }
}
