/*
 * Drives a SimpleServerConnectionClass against a GameServer running in this JVM, with a Recorder
 * listener that turns selected handler calls into strings in the calls list so the tests can match
 * them exactly. Each test starts the server and signs in (login info, connect, ticket). Most tests
 * then log in, pumping connection.update() in updateUntil until the connection stops connecting.
 * The server is closed after every test. The global WurmClientBase.steamHandler is created once;
 * where a test swaps it, the test restores it in a finally block.
 */
package com.torrodex.client.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.game.TicketsManager;
import com.torrodex.client.game.World;
import com.torrodex.client.game.inventory.InventoryMetaItem;
import com.torrodex.client.steam.SteamHandler;
import com.torrodex.shared.constants.StructureConstantsEnum;
import com.torrodex.shared.constants.StructureTypeEnum;
import com.torrodex.shared.constants.TicketGroup;
import com.torrodex.stubs.gameserver.GameServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The connection against the stand-in game server in this process: sign-in and login, the
 * denials, a message of each family decoded into its handler, and the end of the connection.
 */
class SimpleServerConnectionClassTest {
   /**
    * Each entry is the handler name, a space and Arrays.asList of the recorded arguments, for
    * example "addFence [506, 514, FENCE_PALISADE_GATE, gate]". Tests compare whole entries by
    * equality, so argument order in record and float formatting such as 2062.0 are part of what is
    * checked.
    */
   private final List<String> calls = new ArrayList<>();
   private final World world = new World(null);
   /**
    * Field initializers run in declaration order, and the Recorder constructor reads world, so
    * world must stay declared above this line. JUnit builds a new test instance per test, so each
    * test gets a fresh connection and calls list.
    */
   private final SimpleServerConnectionClass connection = new SimpleServerConnectionClass(new Recorder());
   /**
    * Assigned only by startServer and closed in stopServer, so every test must call startServer
    * first, or the after-each close throws a NullPointerException.
    */
   private GameServer server;

   /** The real listener, with the handlers that reach the HUD or the renderers recorded instead. */
   private final class Recorder extends ServerConnectionListenerClass {
      /**
       * The world passed here is the one the tests inspect, so handlers left unoverridden, such as
       * inventory, reach it through the base class.
       */
      Recorder() {
         super(null, world);
      }

      private void record(String name, Object... args) {
         calls.add(name + " " + Arrays.asList(args));
      }

      /**
       * Only position, layer, kingdom, counter and bridge id are kept; the login test expects them
       * as [2050.0, 2050.0, h, 0, 1, 1, -10].
       */
      @Override
      public void loginResult(String message, String model, float x, float y, float h, float yRot, int layer,
            long wurmTimeSeconds, long serverTimeMillis, byte commandType, byte kingdomId, int counter, byte bloodKingdom,
            long bridgeId, float groundOffset) {
         record("loginResult", x, y, h, layer, kingdomId, counter, bridgeId);
      }

      /**
       * Overridden with an empty body, so server time is neither recorded nor passed to the base
       * listener.
       */
      @Override
      void serverTime(long wurmTimeSeconds, long serverTimeMillis) {
      }

      @Override
      void setCurrentServerInformation(boolean isEpic, int cluster, String serverName) {
         record("serverInformation", serverName);
      }

      /**
       * Records "startMoving []", the entry the login test waits for.
       */
      @Override
      void startMoving() {
         record("startMoving");
      }

      @Override
      public void textMessage(String title, float r, float g, float b, String message, byte onScreenType) {
         record("textMessage", title, message);
      }

      @Override
      public void addTheCreature(long id, String modelName, String lName, String hoverText, byte materialId, float x,
            float y, float h, float rot, byte layer, boolean floating, byte type, boolean solid, int soundSourceID,
            byte kingdomId, byte bloodKingdom, byte rarity, long bridgeId, byte modtype) {
         record("addTheCreature", id, modelName, lName, x, y, rot, type, solid, soundSourceID, kingdomId, bridgeId);
      }

      @Override
      void addItem(long id, String modelName, String lName, String hoverText, byte materialId, float x, float y, float h,
            float rot, byte layer, String description, short iconId, float scale, long bridgeId, byte rarity,
            byte placeable, long parent, int cMod) {
         record("addItem", id, modelName, description, iconId, scale, parent, cMod);
      }

      @Override
      public void addWall(long houseId, int x, int y, int heightOffset, byte dir, StructureTypeEnum type, String material,
            float r, float g, float b, float a, byte layer, String doorName, boolean overrideReverse) {
         record("addWall", houseId, x, y, dir, type, material, doorName);
      }

      @Override
      void addFence(int x, int y, int heightOffset, byte dir, StructureConstantsEnum type, float r, float g, float b,
            float a, byte layer, String name) {
         record("addFence", x, y, type, name);
      }

      /**
       * The width is kept but the height is dropped, so the expected entry for a 300 by 200 form
       * is "[-1, Name, 300, text{text='Hi'}]".
       */
      @Override
      void showBMLForm(short id, String title, int width, int height, boolean closeable, boolean resizeable, float r,
            float g, float b, String bml) {
         record("showBMLForm", id, title, width, bml);
      }
   }

   @BeforeAll
   static void signInService() {
      // Only creates a handler when none exists, so every test in the JVM shares one SteamHandler
      // and reads its id for login.
      if (WurmClientBase.steamHandler == null) {
         WurmClientBase.steamHandler = new SteamHandler();
      }
   }

   @AfterEach
   void stopServer() throws IOException {
      server.close();
   }

   private void startServer(String password) throws IOException {
      // Port 0 leaves the choice of port to the server, which is why signIn asks server.getPort();
      // "Test" is the name later matched in "serverInformation [Test]".
      server = new GameServer(0, "Test", password, 10, true, false, null);
      server.start();
   }

   /** Runs the client's update until done, as the client's wait loops do. */
   private void updateUntil(BooleanSupplier done) throws Exception {
      // At most 500 rounds of update with 10 ms sleeps, about five seconds, before the assertion
      // below fails; an IOException from update ends the loop by propagating, which the last test
      // relies on.
      for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
         connection.update();
         Thread.sleep(10);
      }
      assertTrue(done.getAsBoolean());
   }

   private boolean called(String call) {
      return calls.contains(call);
   }

   /** Connects and sends the ticket, as WurmClientBase.performConnection does. */
   private void signIn(String serverPassword) throws Exception {
      // Login info must be set before connecting and the ticket sent after, in this order.
      connection.setLoginInfo("tester", "secret", serverPassword, false);
      connection.disconnectAndConnectTo("127.0.0.1", server.getPort());
      connection.sendSteamAuthTicket(false);
      updateUntil(() -> !connection.isConnecting());
   }

   private void login(String steamId) throws Exception {
      connection.login(steamId);
      updateUntil(() -> !connection.isConnecting());
   }

   @Test
   void loginPlacesThePlayerOnTheTerrainAndLetsItMove() throws Exception {
      startServer(null);
      signIn("");
      // An empty server password is accepted when the server was started with null.
      assertTrue(connection.GetSteamAuthenticateSucces());
      login(WurmClientBase.steamHandler.getSteamIdAsString());
      assertTrue(connection.isLoggedIn());
      assertTrue(connection.isDev());
      assertFalse(connection.canFly());
      // startMoving may arrive after login has finished, so updates keep running until it does.
      updateUntil(() -> called("startMoving []"));

      // The expected height is read back from the near terrain that the server filled, so the test
      // follows whatever heights were sent rather than a fixed value.
      float h = world.getNearTerrainBuffer().getHeight(512, 512);
      assertTrue(called("serverInformation [Test]"));
      // The calls list is the failure message, so a mismatch shows every handler entry that did
      // arrive.
      assertTrue(called("loginResult [2050.0, 2050.0, " + h + ", 0, 1, 1, -10]"), calls.toString());
      assertTrue(world.getNearTerrainBuffer().isValid(2050 + 400, 2050 - 400));
   }

   @Test
   void signInAndLoginAreDenied() throws Exception {
      startServer("open sesame");
      SteamHandler signedIn = WurmClientBase.steamHandler;
      try {
         // A handler returning an empty ticket makes sign-in fail on the client side with the
         // message checked below.
         WurmClientBase.steamHandler = new SteamHandler() {
            @Override
            public byte[] getAuthTicket() {
               return new byte[0];
            }
         };
         signIn("open sesame");
         assertFalse(connection.GetSteamAuthenticateSucces());
         assertEquals("No Steam sign-in ticket was sent.", connection.getSteamAuthenticateFailedMessage());
      } finally {
         // Restored in finally so the later sign-ins here, and other tests, use the real handler
         // even if an assertion above fails.
         WurmClientBase.steamHandler = signedIn;
      }

      signIn("wrong");
      // A wrong server password still passes sign-in; it is refused only at login, with
      // getRetryIn() of -1.
      assertTrue(connection.GetSteamAuthenticateSucces());
      login(signedIn.getSteamIdAsString());
      assertFalse(connection.isLoggedIn());
      assertEquals(-1L, connection.getRetryIn());
      assertEquals("Wrong server password.", connection.getLoginStatus());

      signIn("open sesame");
      // The right password with a Steam id not matching the signed-in one is refused with its own
      // status text.
      login("12345");
      assertFalse(connection.isLoggedIn());
      assertEquals("You are not signed in with Steam.", connection.getLoginStatus());
   }

   @Test
   void eachMessageFamilyReachesItsHandler(@TempDir File dir) throws Exception {
      startServer(null);
      signIn("");
      login(WurmClientBase.steamHandler.getSteamIdAsString());
      File script = new File(dir, "families.txt");
      Files.write(script.toPath(), Arrays.asList(
            "addTheCreature 3001 model.creature.horse \"horse\" \"a horse\" 0 2062 2054 2.8 90 0 false 0 true -1 1 0 0 -10 0",
            "addItem 4001 model.container.chest \"chest\" \"a chest\" 14 2056 2044 2.5 0 0 \"A chest.\" 240 1.5 -10 0 0 -10 3",
            "addWall 5001 516 508 0 0 2 \"wood\" 1 1 1 1 0 \"Cottage door\" false",
            "addFence 506 514 0 0 21 1 1 1 1 0 \"gate\"",
            "textMessage \":Event\" 1 1 1 \"You feel the wind.\" 0",
            "showBMLForm -1 \"Name\" 300 200 true true 1 1 1 \"text{text='Hi'}\"",
            "openInventoryWindow -1 \"Inventory\"",
            "addInventoryItem -1 7001 -1 244 \"backpack\" \"a backpack\" \"mine\" 16 40 2 1.2 0.5 0.25 1 12 3 9 0 0 0",
            "clearSupportTickets",
            "updateSupportTicket 9001 1 \"Stuck\" \"I am stuck.\" 0"));
      // Sends a local-channel message of '#' plus the script path; the handler calls from the
      // script's lines are then recorded.
      connection.sendmessage5(":Local", "#" + script.getAbsolutePath());
      // Waits for ticket 9001, the item on the script's last line, held in the TicketsManager
      // singleton.
      updateUntil(() -> TicketsManager.getInstance().getTicket(9001L) != null);

      assertTrue(called("addTheCreature [3001, model.creature.horse, horse, 2062.0, 2054.0, 90.0, 0, true, -1, 1, -10]"));
      assertTrue(called("addItem [4001, model.container.chest, A chest., 240, 1.5, -10, 3]"));
      // The wall's type 2 must arrive as DOOR, and in the next line the fence's 21 as
      // FENCE_PALISADE_GATE.
      assertTrue(called("addWall [5001, 516, 508, 0, DOOR, wood, Cottage door]"));
      assertTrue(called("addFence [506, 514, FENCE_PALISADE_GATE, gate]"));
      assertTrue(called("textMessage [:Event, You feel the wind.]"));
      assertTrue(called("showBMLForm [-1, Name, 300, text{text='Hi'}]"));
      // Inventory handlers are not overridden, so the backpack is read from the world's inventory
      // manager, window -1.
      InventoryMetaItem backpack = world.getInventoryManager().getWindow(-1L).getItem(7001L);
      assertEquals("backpack", backpack.getBaseName());
      assertEquals(0.5f, backpack.getR());
      assertEquals(12, backpack.getPrice());
      assertEquals(3, backpack.getImproveIconId());
      assertEquals(9, backpack.getTypeBits());
      assertEquals(TicketGroup.OPEN, TicketsManager.getInstance().getTicket(9001L).getTicketGroup());
   }

   @Test
   void endOfTheConnectionIsAnIOException() throws Exception {
      startServer(null);
      signIn("");
      connection.disconnect("Closing client");
      // After disconnect, the next update throws IOException.
      assertThrows(IOException.class, connection::update);

      // The same connection object can sign in again after the disconnect.
      signIn("");
      login(WurmClientBase.steamHandler.getSteamIdAsString());
      server.close();
      // The condition is never true, so only an IOException from update can satisfy assertThrows;
      // otherwise the assertion after 500 rounds fails with an AssertionFailedError.
      assertThrows(IOException.class, () -> updateUntil(() -> false));
   }
}
