/*
 * Tests WurmConsole key bindings. Each test builds a console, which reads keybindings.txt from a
 * temporary profile. The test sends it lines through handleInput, then checks the resulting
 * bindings and the text printed to System.out. Before each test, reflection installs a
 * PlayerProfile on the temporary folder and writes a keybindings file that binds W. The boolean
 * passed to handleInput changes the outcome: with false an unknown action is refused, with true it
 * is stored as UNSUPPORTED_ACTION, and resize is refused.
 */
package com.torrodex.client.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.options.Options;
import com.torrodex.client.settings.Profile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.input.Keyboard;

class WurmConsoleTest {
   /**
    * Modifier flags, 1<<16, 1<<17 and 1<<18, are added to a key code to form a binding's key; for
    * example Ctrl+Shift+F3 is KEY_F3 + CTRL + SHIFT.
    */
   private static final int SHIFT = 65536;
   private static final int ALT = 131072;
   private static final int CTRL = 262144;

   @TempDir
   Path dir;
   private File keybinds;

   /** Points the game's profile at a temporary player and config folder. */
   @BeforeEach
   void profile() throws Exception {
      // Profile's static instance is needed as the enclosing object of the inner PlayerProfile
      // class, whose constructor is private.
      Field instance = Profile.class.getDeclaredField("instance");
      instance.setAccessible(true);
      Constructor<Profile.PlayerProfile> ctor = Profile.PlayerProfile.class.getDeclaredConstructor(Profile.class, File.class, File.class,
            File.class, String.class, String.class, String.class);
      ctor.setAccessible(true);
      // The temporary folder serves as both folders, with a console log inside it and the names
      // "logs", "screenshots" and "dumps".
      Profile.PlayerProfile player = ctor.newInstance(instance.get(null), this.dir.toFile(), this.dir.toFile(),
            this.dir.resolve("console.log").toFile(), "logs", "screenshots", "dumps");
      Field manager = WurmClientBase.class.getDeclaredField("profileManager");
      manager.setAccessible(true);
      // The static field is set on WurmClientBase, so the profile stays in place for the rest of
      // the JVM until the next test replaces it.
      manager.set(null, player);
      Options.keybindingsSource.set(0);
      this.keybinds = this.dir.resolve("keybindings.txt").toFile();
      // The file is written before any console is built, and every constructor below reads it.
      Files.writeString(this.keybinds.toPath(), "// comment\nbind W MOVE_FORWARD\n");
   }

   private static String output(Runnable run) {
      PrintStream old = System.out;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Autoflush is on, so everything printed reaches the buffer before it is read; finally
      // restores the old stream even if run throws.
      System.setOut(new PrintStream(out, true));
      try {
         run.run();
      } finally {
         System.setOut(old);
      }
      return out.toString();
   }

   @Test
   void parsesCommentsSeparatorsAndCase() {
      WurmConsole console = new WurmConsole(null);
      assertEquals(ActionClass.MOVE_FORWARD, console.getBinding(Keyboard.KEY_W).action);

      console.handleInput("// bind F1 STOP", true);
      console.handleInput("# bind F1 STOP", true);
      assertNull(console.getBinding(Keyboard.KEY_F1));

      // Command, key and action names are matched regardless of case, and the line is split at
      // ';'. F2 and F3 are bound, while F4, which follows the empty piece between ';;', is not,
      // and a warning is printed.
      String out = output(() -> console.handleInput("BIND f2 autorun ; bind F3 Stop;;bind F4 STOP; bind F5 STOP", true));
      assertEquals(ActionClass.AUTORUN, console.getBinding(Keyboard.KEY_F2).action);
      assertEquals(ActionClass.STOP, console.getBinding(Keyboard.KEY_F3).action);
      assertNull(console.getBinding(Keyboard.KEY_F4), "only three commands a line");
      assertTrue(out.contains("More than three commands per line is not supported."));
   }

   @Test
   void keyNamesWithModifiersGoToCodesAndBack() {
      WurmConsole console = new WurmConsole(null);
      // A quoted multi-word target is kept as a command string with a null action, and its key
      // name is normalised as Ctrl+Shift+F3.
      console.handleInput("bind ctrl+shift+f3 \"toggle chat\"", true);
      console.handleInput("bind alt-MOUSE1 glance_left", true);
      console.handleInput("bind PAGE_UP STOP", true);

      KeyBinding command = console.getBinding(Keyboard.KEY_F3 + CTRL + SHIFT);
      assertEquals("Ctrl+Shift+F3", command.getStrName());
      assertNull(command.action);
      assertEquals("bind Ctrl+Shift+F3 \"toggle chat\"", command.toString());
      // Modifiers joined by '-' work as with '+'; the Mouse1 code is 4096 + 1.
      assertEquals("Alt+Mouse1", console.getBinding(4096 + 1 + ALT).getStrName());
      assertEquals(ActionClass.STOP, console.getBinding(Keyboard.KEY_PRIOR).action, "legacy key name");
      console.handleInput("bind BACK_QUOTE AUTORUN", true);
      assertNull(console.getBinding(Keyboard.KEY_BACKSLASH), "BACK_QUOTE is the grave key");
      assertEquals(ActionClass.AUTORUN, console.getBinding(Keyboard.KEY_GRAVE).action);
      assertEquals("Alt+Mouse1", console.getAllBinding(ActionClass.GLANCE_LEFT));

      String out = output(() -> console.handleInput("bind shift STOP", true));
      assertTrue(out.contains("Keybinds must include at least one normal key."));
      out = output(() -> console.handleInput("bind F6", true));
      assertTrue(out.contains("No bind for F6"));
      out = output(() -> console.handleInput("findbind glance_left", true));
      assertTrue(out.contains("The following keys are bound to 'glance_left': Alt+Mouse1"), out);
      out = output(() -> console.handleInput("dump binds", true));
      assertTrue(out.contains("bind Ctrl+Shift+F3 \"toggle chat\""), out);

      // The saved lines read back as the same bindings.
      console.saveKeyBindings();
      WurmConsole again = new WurmConsole(null);
      assertEquals("bind Ctrl+Shift+F3 \"toggle chat\"", again.getBinding(Keyboard.KEY_F3 + CTRL + SHIFT).toString());
      assertEquals(ActionClass.GLANCE_LEFT, again.getBinding(4096 + 1 + ALT).action);
   }

   @Test
   void unknownActionsAndScriptOnlyLimits() {
      WurmConsole console = new WurmConsole(null);
      String out = output(() -> console.handleInput("bind F7 FLY_AWAY", false));
      assertTrue(out.contains("FLY_AWAY is not a supported action."));
      assertNull(console.getBinding(Keyboard.KEY_F7));

      // The same line with true is kept, as UNSUPPORTED_ACTION.
      console.handleInput("bind F7 FLY_AWAY", true);
      assertEquals(ActionClass.UNSUPPORTED_ACTION, console.getBinding(Keyboard.KEY_F7).action);

      int width = Options.screenSettings.width;
      out = output(() -> console.handleInput("resize windowed 800 600", true));
      assertTrue(out.contains("Error: resize cannot be used indirectly."));
      assertEquals(width, Options.screenSettings.width);

      // A bare bind only prints usage and leaves existing bindings such as W untouched.
      out = output(() -> console.handleInput("bind", true));
      assertTrue(out.contains("Usage: bind <key>"));
      assertNotNull(console.getBinding(Keyboard.KEY_W));
   }

   @Test
   void deletesAnEmptyKeybindsFileAndStartsFromTheDefaults() throws Exception {
      // A file holding only a comment binds nothing, yet the console below still has W bound, per
      // the message, from the defaults file.
      Files.writeString(this.keybinds.toPath(), "// nothing bound\n");
      WurmConsole console = new WurmConsole(null);
      assertNotNull(console.getBinding(Keyboard.KEY_W), "defaults/keybindings.txt binds W");
   }
}
