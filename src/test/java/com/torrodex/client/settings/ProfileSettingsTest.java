/*
 * Works against the single Profile instance to check options saved per config, a player's password
 * stored encrypted in password.txt, and a key bindings file that starts from the defaults and is
 * rewritten through WurmSettingsFX. Names carrying System.nanoTime give a fresh player or config
 * directory on each run, so the first-use defaults are exercised every time. loadConfig decides
 * which config the global Options values belong to.
 */
package com.torrodex.client.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrodex.client.launcherfx.WurmSettingsFX;
import com.torrodex.client.options.Options;
import com.torrodex.client.startup.DesEncrypter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Configs, players, saved passwords and key bindings kept through Profile. */
class ProfileSettingsTest {
   /**
    * The whole file is read as UTF-8 text.
    */
   private static String read(File file) throws Exception {
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
   }

   @Test
   void optionsPersistPerConfig() {
      Profile profile = Profile.getProfile();
      profile.loadConfig("launcher-test-a");
      Options.connectByIpIp.setString("10.0.0.7");
      profile.storeConfig();
      profile.loadConfig("launcher-test-b");
      Options.connectByIpIp.setString("127.0.0.1");
      profile.storeConfig();
      profile.loadConfig("launcher-test-a");
      assertEquals("10.0.0.7", Options.connectByIpIp.value());
      profile.loadConfig("launcher-test-b");
      assertEquals("127.0.0.1", Options.connectByIpIp.value());
   }

   @Test
   void savedPasswordIsEncryptedAndReadBack() throws Exception {
      Profile profile = Profile.getProfile();
      profile.loadPlayer("Launchertester");
      profile.setPassword("s3cret pass");
      // The password file must not contain the plain text, only its encrypted form.
      assertFalse(read(new File(profile.getPlayerDir(), "password.txt")).contains("s3cret"));
      assertEquals("s3cret pass", profile.getPassword());
      profile.loadPlayer("Launchertester" + System.nanoTime());
      // A freshly named player has no password.txt, and getPassword gives an empty string for it
      // rather than failing.
      assertEquals("", profile.getPassword(), "a player without password.txt has no saved password");
      // Text that is not in encrypted form decrypts to an empty string and does not throw.
      assertEquals("", new DesEncrypter().decrypt("not encrypted", "thisisnotsecurebutpeopleaskedforit"));
   }

   @Test
   void keyBindingsStartFromTheDefaultsAndKeepChanges() throws Exception {
      Profile profile = Profile.getProfile();
      // Loading a config name that has never been used creates its key bindings file already
      // filled with the defaults.
      profile.loadConfig("launcher-test-keys-" + System.nanoTime());
      File keys = new File(profile.getConfigDir(), Profile.KEYBINDS_NAME);
      assertTrue(read(keys).contains("bind W MOVE_FORWARD"));
      WurmSettingsFX.addKeybind("\"say hi\"", "Ctrl+H", true);
      // An empty command for W removes the default W binding, so no W line is left in the saved
      // file.
      WurmSettingsFX.addKeybind("", "W", false);
      profile.storeConfig();
      String saved = read(keys);
      assertTrue(saved.contains("bind Ctrl+H \"say hi\""));
      assertFalse(saved.contains("bind W "));
      WurmSettingsFX.loadAllKeybinds(keys);
      // No storeConfig follows, so this call writes the file itself; the lower-case "ctrl+h"
      // matches the stored Ctrl+H binding and removes it.
      WurmSettingsFX.addKeybind("", "ctrl+h", true);
      assertFalse(read(keys).contains("say hi"));
   }
}
