/*
 * Checks that SteamVersion treats two versions as compatible when their major and minor numbers
 * match, whatever the patch or suffix, and that null or unreadable versions count as zero.
 */
package com.torrodex.shared.constants;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SteamVersionTest {

   @Test
   void versionsAgreeingInMajorAndMinorAreCompatible() {
      final SteamVersion version = new SteamVersion("1.4.2");
      assertTrue(version.isCompatibleWith("1.4.9-beta"));
      assertFalse(version.isCompatibleWith(new SteamVersion("1.5.2")));
      assertFalse(version.isCompatibleWith("2.4"));
   }

   @Test
   void missingOrUnreadableVersionsReadAsZero() {
      // A null version and the unreadable "x.y" both read as 0.0, so they match.
      assertTrue(new SteamVersion(null).isCompatibleWith("x.y"));
      assertEquals("", new SteamVersion(null).toString());
   }
}
