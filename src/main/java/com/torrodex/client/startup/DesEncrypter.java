/*
 * Encrypts text into Base64 ciphertext, and decrypts it back, with a DES key derived from a pass
 * phrase. encrypt and decrypt each build a new cipher through cipher(). That cipher uses the fixed
 * salt and iteration count below, so only the same pass phrase restores the text. Encryption
 * errors become an IllegalStateException, while decryption errors print a message instead.
 */
package com.torrodex.client.startup;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Reversible encryption of the saved password with a pass phrase: DES with a key made from the
 * pass phrase (PBEWithMD5AndDES), written as Base64 text.
 */
public class DesEncrypter {
   private static final String ALGORITHM = "PBEWithMD5AndDES";
   /**
    * The salt and iteration count feed the key derivation, so changing either one changes the
    * derived key and makes every saved ciphertext unreadable.
    */
   private static final byte[] SALT = { (byte) 0xA9, (byte) 0x9B, (byte) 0xC8, (byte) 0x32, (byte) 0x56, (byte) 0x35, (byte) 0xE3,
         (byte) 0x03 };
   private static final int ITERATIONS = 19;

   public String encrypt(String plainText, String passPhrase) {
      try {
         // The text is encoded as UTF-8 before encryption and decrypt decodes with the same
         // charset, so non-ASCII characters survive the round trip.
         byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, passPhrase).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
         return Base64.getEncoder().encodeToString(encrypted);
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException("Cannot encrypt with " + ALGORITHM, e);
      }
   }

   /**
    * Text that was not made by encrypt with this pass phrase gives "".
    */
   public String decrypt(String encrypted, String passPhrase) {
      try {
         // Base64 decode throws IllegalArgumentException on malformed text, which is why the catch
         // below takes it along with the cipher's errors.
         byte[] plain = cipher(Cipher.DECRYPT_MODE, passPhrase).doFinal(Base64.getDecoder().decode(encrypted));
         return new String(plain, StandardCharsets.UTF_8);
      } catch (GeneralSecurityException | IllegalArgumentException e) {
         System.out.println("Could not read the saved password.");
         return "";
      }
   }

   private static Cipher cipher(int mode, String passPhrase) throws GeneralSecurityException {
      SecretKey key = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new PBEKeySpec(passPhrase.toCharArray(), SALT, ITERATIONS));
      Cipher cipher = Cipher.getInstance(ALGORITHM);
      // The same salt and count go both into the key spec and into the parameter spec that init
      // needs for a PBE cipher.
      cipher.init(mode, key, new PBEParameterSpec(SALT, ITERATIONS));
      return cipher;
   }
}
