package com.torrodex.shared.constants;

import com.torrodex.common.CommonProperties;

/**
 * A version such as "1.2.3" as servers and the client report it. Two versions are compatible
 * when their first two numbers agree.
 */
public final class SteamVersion {
   private final String text;
   private final int major;
   private final int minor;

   /**
    * Reads the leading digits of the first two dot-separated parts; missing or unreadable parts
    * count as 0, and null reads as "".
    */
   public SteamVersion(final String text) {
      this.text = text == null ? "" : text.trim();
      final String[] parts = this.text.split("\\.");
      this.major = parts.length > 0 ? leadingNumber(parts[0]) : 0;
      this.minor = parts.length > 1 ? leadingNumber(parts[1]) : 0;
   }

   private static int leadingNumber(final String part) {
      int end = 0;
      while (end < part.length() && end < 9 && Character.isDigit(part.charAt(end))) {
         end++;
      }
      return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
   }

   /**
    * The version of this build (CommonProperties.VERSION).
    */
   public static SteamVersion getCurrentVersion() {
      return new SteamVersion(CommonProperties.VERSION.getProperty().getValue());
   }

   public boolean isCompatibleWith(final SteamVersion other) {
      return this.major == other.major && this.minor == other.minor;
   }

   public boolean isCompatibleWith(final String other) {
      return isCompatibleWith(new SteamVersion(other));
   }

   @Override
   public String toString() {
      return this.text;
   }
}
