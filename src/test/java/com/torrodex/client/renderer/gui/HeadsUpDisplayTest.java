/*
 * Builds a whole client through reflection with its profile in a temporary folder, and connects it
 * to a GameServer running in the same process. The tests then drive the HUD as the game window
 * would: typing and key bindings, chat and its logs, action popups and saved window places. What
 * the server prints is captured from System.out, and received() searches that log for the messages
 * that reached it. updateUntil pumps the connection until a condition holds. Client, HUD, console
 * and server are static and shared, so every test runs in one session and sees what earlier ones
 * left behind, such as key bindings.
 */
package com.torrodex.client.renderer.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrodex.client.GLWindow;
import com.torrodex.client.WurmClientBase;
import com.torrodex.client.comm.ServerConnectionListenerClass;
import com.torrodex.client.comm.SimpleServerConnectionClass;
import com.torrodex.client.console.WurmConsole;
import com.torrodex.client.game.SkillLogic;
import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.PickableUnit;
import com.torrodex.client.settings.Profile;
import com.torrodex.client.settings.WindowPosition;
import com.torrodex.mesh.Tiles;
import com.torrodex.shared.constants.PlayerAction;
import com.torrodex.stubs.gameserver.GameServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.input.Keyboard;

/**
 * The HUD of a client built as the game builds it, connected to the stand-in game server: chat,
 * key routing, action menus and saved window places.
 */
class HeadsUpDisplayTest {
   @TempDir
   static Path dir;
   /**
    * Collects everything the server prints once System.out is redirected; received() searches it.
    */
   private static final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
   private static PrintStream out;
   private static GameServer server;
   private static SimpleServerConnectionClass connection;
   private static WurmConsole console;
   private static HeadsUpDisplay hud;

   /** A client with a profile in a temporary folder, signed in to the stand-in; its log is kept. */
   @BeforeAll
   static void client() throws Exception {
      GLWindow.open();
      // Profile's static instance is read reflectively and passed as the enclosing instance of the
      // inner PlayerProfile constructor.
      Field instance = Profile.class.getDeclaredField("instance");
      instance.setAccessible(true);
      Constructor<Profile.PlayerProfile> profile = Profile.PlayerProfile.class.getDeclaredConstructor(Profile.class, File.class, File.class,
            File.class, String.class, String.class, String.class);
      profile.setAccessible(true);
      set(WurmClientBase.class, null, "profileManager", profile.newInstance(instance.get(null), dir.toFile(), dir.toFile(),
            dir.resolve("console.log").toFile(), "logs", "screenshots", "dumps"));
      // Bindings come from the empty keybindings.txt, timestamps are off, and the window file for
      // 1024x768 places the chat window, all before the client is constructed.
      Options.keybindingsSource.set(0);
      Options.timestamps.set(false);
      Files.writeString(dir.resolve("keybindings.txt"), "");
      Files.writeString(dir.resolve("windows_1024x768.txt"), "chat=30 40 300 150 2\n");

      Constructor<WurmClientBase> ctor = WurmClientBase.class.getDeclaredConstructor();
      ctor.setAccessible(true);
      WurmClientBase client = ctor.newInstance();
      // The HUD and console come from the client's private fields, and the new connection,
      // listening for this client and the HUD's world, replaces the client's own.
      hud = (HeadsUpDisplay) get(client, "hud");
      console = (WurmConsole) get(client, "console");
      connection = new SimpleServerConnectionClass(new ServerConnectionListenerClass(client, hud.getWorld()));
      set(WurmClientBase.class, client, "serverConnection", connection);
      // The HUD size matches the screen size in the window file's name.
      hud.init(1024, 768);

      out = System.out;
      // Output is swapped, with autoflush on, before the server starts so its log lines land in
      // serverLog.
      System.setOut(new PrintStream(serverLog, true));
      server = new GameServer(0, "Test", null, 10, true, false, null);
      server.start();
      connection.setLoginInfo("tester", "secret", "", false);
      // Login details must be set before connecting to the local server on the port it reports;
      // the test then pumps until the connection is no longer in progress.
      connection.disconnectAndConnectTo("127.0.0.1", server.getPort());
      connection.sendSteamAuthTicket(false);
      updateUntil(() -> !connection.isConnecting());
   }

   @AfterAll
   static void stop() throws Exception {
      // Standard output is given back before the server closes.
      System.setOut(out);
      server.close();
   }

   private static Object get(Object owner, String name) throws Exception {
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
   }

   private static void set(Class<?> type, Object owner, String name, Object value) throws Exception {
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      field.set(owner, value);
   }

   private static void updateUntil(BooleanSupplier done) throws Exception {
      // At most 500 rounds of update and a 10 ms sleep, about five seconds; if the condition never
      // holds, the assert shows the server log.
      for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
         connection.update();
         Thread.sleep(10);
      }
      assertTrue(done.getAsBoolean(), serverLog.toString());
   }

   /** Whether the stand-in received this message. */
   private static boolean received(String message) {
      // Lines for messages the server received begin with "<- ".
      return serverLog.toString().contains("<- " + message);
   }

   private static void type(int keyCode, char keyChar) {
      // One full keystroke: pressed, typed, then released.
      hud.keyPressed(keyCode, keyChar);
      hud.keyTyped(keyChar);
      hud.keyReleased(keyCode, keyChar);
   }

   @Test
   void keysGoToTheTypingFieldOrToTheBindingsAndChatTravelsThroughItsTab() throws Exception {
      // X and F3 are bound through the console, as a player would type the commands.
      console.handleInput("bind X \"say bound x\"", true);
      console.handleInput("bind F3 \"say bound f3\"", true);
      final ChatManager.TextTab local = hud.textTabs.get(":Local");

      // X before startTyping runs its binding. While typing, X goes into the field, and F3, which
      // has no character, still runs its binding.
      type(Keyboard.KEY_X, 'x');
      hud.startTyping();
      type(Keyboard.KEY_X, 'x');
      type(Keyboard.KEY_F3, '\0');
      assertEquals("x", local.inputField.getText());
      // Return sends the line and clears the field.
      type(Keyboard.KEY_RETURN, '\r');
      assertEquals("", local.inputField.getText());
      updateUntil(() -> received("message [:Local, x]"));
      assertTrue(received("message [:Local, bound x]"));
      assertTrue(received("message [:Local, bound f3]"));
      // Only the key pressed while nobody typed ran its binding.
      assertEquals(2, serverLog.toString().split("<- message \\[:Local, bound x]", -1).length);

      // Chat from the server lands in its tab: the local one, or a new one for another window.
      final File script = dir.resolve("chat.txt").toFile();
      // The multicolour line's parts join into one text, "<Bob> wtb", in the Trade tab.
      Files.write(script.toPath(), Arrays.asList("textMessage \":Local\" 1 1 1 \"<Ann> hi\" 0",
            "textMessage \"Trade\" 1 1 1 \"<Bob> wts\" 0", "multicolorTextMessage \"Trade\" [[\"<Bob> \",0],[\"wtb\",3]] 1"));
      // The script's path goes to the server in a say line starting with '#', and the test then
      // waits for the scripted lines to show in the tabs.
      console.handleInput("say #" + script.getAbsolutePath(), true);
      updateUntil(() -> hud.textTabs.containsKey("Trade") && hud.textTabs.get("Trade").textPanel.contains("<Bob> wtb"));
      assertTrue(local.textPanel.contains("<Ann> hi"));
      assertTrue(hud.textTabs.get("Trade").textPanel.contains("<Bob> wts"));
      // Each line, plain or coloured, also goes to its tab's log after the time, though time stamps are off.
      final String month = new SimpleDateFormat("yyyy-MM").format(new Date());
      // The pattern requires a [hh:mm:ss] prefix before the line and a line break after it.
      assertTrue(Files.readString(dir.resolve("logs/_Local." + month + ".txt")).matches("(?s).*\\[\\d\\d:\\d\\d:\\d\\d] <Ann> hi\\R.*"));
      final String trade = Files.readString(dir.resolve("logs/Trade." + month + ".txt"));
      assertTrue(trade.contains("] <Bob> wts") && trade.contains("] <Bob> wtb"), trade);
   }

   @Test
   void anActionMenuAsksTheServerNestsSubmenusAndSendsTheChosenAction() throws Exception {
      // Requesting a popup for object 3001 asks the server for its actions; the menu is filled
      // when the answer arrives.
      hud.popupRequested(300, 300, "Horse", 3001L);
      updateUntil(() -> labels(hud.popups.get(0)).contains("Examine"));
      assertTrue(received("requestActions [1, -1, [3001]]"));
      press(hud.popups.get(0), "Examine");
      // Choosing an action closes the menu.
      assertTrue(hud.popups.isEmpty());
      updateUntil(() -> received("action [3001, 1]"));

      // -2 makes a submenu of the two actions after it; the server's own answer comes too late.
      hud.popupRequested(300, 300, "Horse", 3001L);
      // The menu is filled directly here, so "Ride" at -2 takes Mount and Dismount under it and
      // the top level shows only Ride and Lead.
      hud.popupReceived((byte) 2, Arrays.asList(new PlayerAction((short) -2, "Ride"), new PlayerAction((short) 10, "Mount"),
            new PlayerAction((short) 11, "Dismount"), PlayerAction.LEAD), "");
      final ContainerComponent menu = hud.popups.get(0);
      assertEquals(Arrays.asList("Ride", "Lead"), labels(menu));
      final WButton ride = button(menu, "Ride");
      // Hovering over Ride opens its submenu as the second popup.
      hud.mouseMoved(ride.x + 1, ride.y + 1);
      assertEquals(Arrays.asList("Mount", "Dismount"), labels(hud.popups.get(1)));
      press(hud.popups.get(1), "Dismount");
      updateUntil(() -> received("action [3001, 11]"));
      // Only the chosen action 11 is sent, not its sibling 10.
      assertFalse(received("action [3001, 10]"));
   }

   private static List<WButton> buttons(ContainerComponent popup) {
      final List<WButton> found = new ArrayList<>();
      // Scans each row of the popup at one x just inside its left border and keeps each distinct
      // button hit, so the list runs top to bottom.
      for (int y = popup.y; y < popup.y + popup.height; y++) {
         final WurmComponent c = popup.getComponentAt(popup.x + WurmPopup.L_BORDER + 2, y);
         if (c instanceof WButton && !found.contains(c)) {
            found.add((WButton) c);
         }
      }
      return found;
   }

   private static List<String> labels(ContainerComponent popup) {
      final List<String> labels = new ArrayList<>();
      for (WButton b : buttons(popup)) {
         labels.add(b.label);
      }
      return labels;
   }

   private static WButton button(ContainerComponent popup, String label) {
      // Throws NoSuchElementException when no button has the label.
      return buttons(popup).stream().filter(b -> b.label.equals(label)).findFirst().orElseThrow();
   }

   /** Clicks the button through the HUD, as the game window's mouse does. */
   private static void press(ContainerComponent popup, String label) {
      final WButton b = button(popup, label);
      // The HUD must report the press as handled for the release to complete the click.
      assertTrue(hud.mousePressed(b.x + 1, b.y + 1, 0, 1));
      hud.mouseReleased(b.x + 1, b.y + 1, 0);
   }

   @Test
   void theHoveredTileIsNamedAndDescribedBesideThePointerButNotThroughTheGui() throws Exception {
      final World world = hud.getWorld();
      world.getPlayer().getSkillSet().addSkill(new SkillLogic(world, 1L, 0L, "Gardening", 50f, 50f, (byte) 0));
      final int[][] tiles = new int[8][8];
      for (int[] column : tiles) {
         // Every tile is grass, with the type id in the top byte and 50 in the low bits, packed
         // the same way as the cave tiles.
         Arrays.fill(column, (Tiles.Tile.TILE_GRASS.id & 0xFF) << 24 | 50);
      }
      world.getNearTerrainBuffer().tileStrip((short) 0, (short) 0, (short) 8, (short) 8, tiles, new short[8][8], null);
      // TilePicker is built reflectively for tile (2, 2) and set as the world's hovered object.
      final Constructor<?> tilePicker = Class.forName("com.torrodex.client.renderer.TilePicker").getDeclaredConstructor(World.class, int.class, int.class,
            int.class);
      tilePicker.setAccessible(true);
      world.setCurrentHoveredObject((PickableUnit) tilePicker.newInstance(world, 2, 2, 0));

      // (1000, 740) lies outside the chat window, so the hovered tile's name and description are
      // shown.
      hud.mouseMoved(1000, 740);
      assertEquals(Arrays.asList("Grass", "The grass has been cut short."), hud.hoverLines());
      // Over a window only the window is asked.
      final WurmComponent chat = (WurmComponent) get(hud, "chatWindow");
      hud.mouseMoved(chat.x + 5, chat.y + 5);
      assertTrue(hud.hoverLines().isEmpty());
   }

   @Test
   void windowPlacesAreRestoredPerScreenSizeAndSavedWithTheirState() throws Exception {
      final WurmComponent chat = (WurmComponent) get(hud, "chatWindow");
      // The chat window starts where windows_1024x768.txt placed it.
      assertEquals(Arrays.asList(30, 40, 300, 150), Arrays.asList(chat.x, chat.y, chat.width, chat.height));
      final WWindow window = (WWindow) chat;
      assertTrue(window.dragger.isDisabled(), "flag 2 locks the position");
      // Minimising sets flag 1 alongside the locking flag 2, so the saved hint ends in 3.
      window.toggleSize();
      assertEquals("30 40 300 150 3", window.createPositionHints().toString());
      // Hints with flags 0 restore the window unminimised at the new place and size.
      window.restorePositionHints(WindowPosition.parseFromString("50 60 320 160 0"));
      assertFalse(window.isMinimized());
      assertEquals(Arrays.asList(50, 60, 320, 160), Arrays.asList(chat.x, chat.y, chat.width, chat.height));

      // A new screen size saves the places of the old one.
      hud.setSize(800, 600);
      assertTrue(Files.readString(dir.resolve("windows_1024x768.txt")).contains("chat=50 60 320 160 0"));
   }
}
