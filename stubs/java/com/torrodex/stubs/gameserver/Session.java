// Stands in for the game server's side of one client connection.
package com.torrodex.stubs.gameserver;

import com.torrodex.shared.constants.PlayerAction;
import com.torrodex.shared.constants.ProtoConstants;
import com.torrodex.shared.constants.SteamVersion;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One client: answers a status query, or takes the sign-in ticket and the login, sends the world
 * around the player and keeps it filled as the player moves, echoes chat, answers popup requests,
 * logs every frame it receives and plays job scripts.
 */
final class Session implements Runnable, ProtoConstants {
   /** The near terrain the client holds: a square of this many tiles, in blocks of BLOCK tiles. */
   private static final int WINDOW = 256;
   private static final int BLOCK = 16;
   /** Every this many tiles the client holds one distant sample. */
   private static final int FAR_STEP = 16;

   private final GameServer server;
   private final Socket socket;
   private final int number;
   private final DataInputStream in;
   private final DataOutputStream out;
   private final Set<Long> creatures = ConcurrentHashMap.newKeySet();
   private final Set<Long> groundItems = ConcurrentHashMap.newKeySet();
   private final Set<Long> inventoryItems = ConcurrentHashMap.newKeySet();

   /** The user id of the accepted sign-in ticket, or null. */
   private String ticketSteamId;
   private String playerName = "";
   /** Whether the client asked for the extra bytes of the terrain strips. */
   private boolean extraTileData;
   private volatile boolean loggedIn;
   /** The north-west tile of the near terrain the client holds; -1 before the first. */
   private int windowX = -1;
   private int windowY = -1;
   /** The next id of an annotation or ticket the client asks for. */
   private long nextId = 20000;

   Session(GameServer server, Socket socket, int number) throws IOException {
      this.server = server;
      this.socket = socket;
      this.number = number;
      socket.setTcpNoDelay(true);
      in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
   }

   boolean isLoggedIn() {
      return loggedIn;
   }

   private void log(String text) {
      System.out.println("[client " + number + "] " + text);
   }

   @Override
   public void run() {
      try {
         while (!socket.isClosed()) {
            byte[] frame = new byte[in.readInt()];
            in.readFully(frame);
            DataInputStream payload = new DataInputStream(new ByteArrayInputStream(frame));
            Messages.Message message = Messages.clientMessage(payload.readByte());
            if (message == null) {
               log("<- unknown opcode " + frame[0]);
               continue;
            }
            List<Object> values = Messages.decode(message, payload);
            log("<- " + message.name + " " + Messages.describe(values));
            handle(message.opcode, values);
         }
      } catch (EOFException e) {
         log("left");
      } catch (IOException e) {
         log("connection lost: " + e.getMessage());
      } finally {
         close();
      }
   }

   void close() {
      loggedIn = false;
      server.remove(this);
      try {
         socket.close();
      } catch (IOException e) {
         // closed already
      }
   }

   private void handle(byte opcode, List<Object> values) throws IOException {
      switch (opcode) {
         case CMD_STATUS_QUERY:
            send("statusReply", server.getName(), server.getPlayerCount(), server.getMaxPlayers(),
                  SteamVersion.getCurrentVersion().toString(), server.getPassword() != null);
            close();
            break;
         case CMD_STEAM_AUTH_TICKET:
            checkTicket(values.get(0));
            break;
         case CMD_LOGIN:
            extraTileData = (Boolean) values.get(4);
            login((String) values.get(0), (String) values.get(2), (String) values.get(3));
            break;
         case CMD_MOVE_TO:
         case CMD_MOVE_TO_MOD:
            if (loggedIn) {
               sendTerrainAround((int) ((Float) values.get(0) / 4), (int) ((Float) values.get(1) / 4));
            }
            break;
         case CMD_MESSAGE:
            chat((String) values.get(0), (String) values.get(1));
            break;
         case CMD_REQUEST_ACTIONS:
            send("addAvailableActions", values.get(0), actionsFor((List<?>) values.get(2)), "");
            break;
         case CMD_REQUEST_MAP_PERMISSIONS:
            send("setMapPermissionsAnnotations", true, true);
            break;
         case CMD_ADD_ANNOTATION:
            send("addMapAnnotations", nextId++, values.get(3), values.get(0), values.get(1), values.get(2), values.get(4), values.get(5));
            break;
         case CMD_NEW_TICKET:
            send("updateSupportTicket", nextId++, 1, "Ticket from " + playerName, values.get(1), 0);
            break;
         case CMD_REQUEST_CREATION_LIST:
            send("addCreationCategoryLists", Messages.list(Messages.list(1, "Carpentry", 61), Messages.list(2, "Cooking", 62)), 2);
            send("addItemToCreationList", 1, "shaft", 61);
            send("addItemToCreationList", 2, "bread", 300);
            break;
         case CMD_REQUEST_CREATION_LIST_FOR_STRUCTURE:
            send("clearItemListsForCreationWindow");
            send("addCreationGroundItem", "fence plan", values.get(0), 1f, 0f, 0f, 61, 1);
            send("setCurrentCategoryForCreationWindow", "Fences");
            send("addCreationItem", "wooden fence", 90, 152, 61);
            send("addCreationItem", "palisade", 70, 153, 61);
            send("sortCreationItemList");
            break;
         default:
            // logged only
      }
   }

   /** Accepts a ticket "steamId:16 hex digits" as the Steam stand-in issues them; refuses others. */
   private void checkTicket(Object ticketBytes) throws IOException {
      byte[] bytes = new byte[ticketBytes == null ? 0 : ((List<?>) ticketBytes).size()];
      for (int i = 0; i < bytes.length; i++) {
         bytes[i] = (Byte) ((List<?>) ticketBytes).get(i);
      }
      String ticket = new String(bytes, StandardCharsets.UTF_8);
      if (ticket.isEmpty()) {
         send("steamAuthResult", false, "No Steam sign-in ticket was sent.");
      } else if (!ticket.matches("\\d+:[0-9a-fA-F]{16}")) {
         send("steamAuthResult", false, "The Steam sign-in ticket is not valid.");
      } else {
         ticketSteamId = ticket.substring(0, ticket.indexOf(':'));
         send("steamAuthResult", true, "");
      }
   }

   private void login(String name, String serverPassword, String steamId) throws IOException {
      if (ticketSteamId == null || !ticketSteamId.equals(steamId)) {
         send("loginReply", false, "You are not signed in with Steam.", -1L, false, false);
      } else if (server.getPassword() != null && !server.getPassword().equals(serverPassword)) {
         send("loginReply", false, "Wrong server password.", -1L, false, false);
      } else if (server.getPlayerCount() >= server.getMaxPlayers()) {
         send("loginReply", false, "The server is full.", -1L, false, false);
      } else {
         playerName = name;
         send("loginReply", true, "Logged in to " + server.getName(), 0L, server.isDev(), server.canFly());
         enterWorld();
         if (server.getStartScript() != null) {
            play(server.getStartScript());
         }
      }
   }

   /**
    * The login sequence after the reply: server information, the kingdom, the player placed at the
    * spawn point, the clock, the terrain around the player, then the player may move.
    */
   private void enterWorld() throws IOException {
      float x = Terrain.SPAWN_X * 4 + 2;
      float y = Terrain.SPAWN_Y * 4 + 2;
      float h = server.getTerrain().height(Terrain.SPAWN_X, Terrain.SPAWN_Y) / 10.0f;
      send("setCurrentServerInformation", false, 0, server.getName());
      send("addToKingdomList", 1, "Freedom", "Freedom Isles.");
      send("loginResult", "Welcome to " + server.getName() + ", " + playerName + ".", "model.creature.humanoid.human.player",
            x, y, h, 0f, 0, server.getGameTime(), System.currentTimeMillis(), 0, 1, 1, 0, -10L, 0f);
      sendServerTime();
      send("tileSomeStripFar", Terrain.SIZE / FAR_STEP, Terrain.SIZE / FAR_STEP, server.getTerrain().farHeights(FAR_STEP), 0,
            0, server.getTerrain().farTypes(FAR_STEP));
      sendTerrainAround(Terrain.SPAWN_X, Terrain.SPAWN_Y);
      send("startMoving");
      loggedIn = true;
   }

   void sendServerTime() throws IOException {
      send("serverTime", server.getGameTime(), System.currentTimeMillis());
   }

   /**
    * Moves the near window so that the player's tile is within its middle half, and sends the
    * surface and cave strips of the blocks the client does not hold yet.
    */
   private void sendTerrainAround(int tileX, int tileY) throws IOException {
      if (windowX >= 0 && Math.abs(tileX - (windowX + WINDOW / 2)) < WINDOW / 4
            && Math.abs(tileY - (windowY + WINDOW / 2)) < WINDOW / 4) {
         return;
      }
      int newX = Math.max(0, Math.min(Terrain.SIZE - WINDOW, (tileX - WINDOW / 2) / BLOCK * BLOCK));
      int newY = Math.max(0, Math.min(Terrain.SIZE - WINDOW, (tileY - WINDOW / 2) / BLOCK * BLOCK));
      for (int y = newY; y < newY + WINDOW; y += BLOCK) {
         int runStart = -1;
         for (int x = newX; x <= newX + WINDOW; x += BLOCK) {
            boolean needed = x < newX + WINDOW && !isHeld(x, y);
            if (needed && runStart < 0) {
               runStart = x;
            } else if (!needed && runStart >= 0) {
               sendStrip(runStart, y, x - runStart);
               runStart = -1;
            }
         }
      }
      windowX = newX;
      windowY = newY;
   }

   private boolean isHeld(int x, int y) {
      return windowX >= 0 && x >= windowX && x < windowX + WINDOW && y >= windowY && y < windowY + WINDOW;
   }

   private void sendStrip(int x, int y, int width) throws IOException {
      Terrain terrain = server.getTerrain();
      byte[][] extra = extraTileData ? new byte[width][BLOCK] : null;
      send("tileSomeStrip", width, BLOCK, terrain.tiles(x, y, width, BLOCK, false), terrain.water(width, BLOCK), x, y, extra);
      send("tileSomeStripCave", x, y, width, terrain.tiles(x, y, width, BLOCK, true), BLOCK, terrain.water(width, BLOCK),
            extra);
   }

   /** Echoes a chat line to its window; "#name" plays the job script of that name instead. */
   private void chat(String window, String text) throws IOException {
      if (text.startsWith("#")) {
         play(text.substring(1).trim());
      } else {
         send("textMessage", window, 1f, 1f, 1f, "<" + playerName + "> " + text, 0);
      }
   }

   /** The actions of the thing clicked: a creature, a ground item, an inventory item, else a tile. */
   private List<Object> actionsFor(List<?> targets) {
      List<PlayerAction> actions = new ArrayList<>();
      actions.add(PlayerAction.EXAMINE);
      Object target = targets.isEmpty() ? null : targets.get(0);
      if (creatures.contains(target)) {
         actions.add(PlayerAction.LEAD);
      } else if (groundItems.contains(target)) {
         actions.add(PlayerAction.TAKE);
         actions.add(PlayerAction.OPEN);
      } else if (inventoryItems.contains(target)) {
         actions.add(PlayerAction.DROP);
         actions.add(PlayerAction.OPEN);
      } else {
         actions.add(PlayerAction.DIG);
         actions.add(PlayerAction.FORAGE);
      }
      List<Object> list = new ArrayList<>();
      for (PlayerAction action : actions) {
         list.add(Messages.list(action.getId(), action.getName()));
      }
      return list;
   }

   /** Plays a job script on its own thread: a file, or gameserver/NAME.txt on the class path. */
   void play(String name) {
      Thread player = new Thread(() -> {
         try {
            runScript(name);
         } catch (IOException e) {
            log("script " + name + " stopped: " + e.getMessage());
         }
      }, "Script " + name);
      player.setDaemon(true);
      player.start();
   }

   private void runScript(String name) throws IOException {
      File file = new File(name);
      InputStream stream = file.isFile() ? Files.newInputStream(file.toPath())
            : Session.class.getResourceAsStream("/gameserver/" + name + ".txt");
      if (stream == null) {
         log("no script " + name);
         send("textMessage", ":Event", 1f, 0.5f, 0.5f, "No script " + name + ".", 0);
         return;
      }
      log("playing script " + name);
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
         String line;
         while ((line = reader.readLine()) != null) {
            runLine(line);
         }
      }
   }

   /**
    * One script or console line: a message name and its values, "wait MILLISECONDS", or
    * "run NAME" for another script; blank lines and lines starting with # are skipped.
    */
   void runLine(String line) throws IOException {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
         return;
      }
      int space = line.indexOf(' ');
      String name = space < 0 ? line : line.substring(0, space);
      List<Object> values = Messages.parse(space < 0 ? "" : line.substring(space + 1));
      if (name.equals("wait")) {
         try {
            Thread.sleep(((Number) values.get(0)).longValue());
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
         }
      } else if (name.equals("run")) {
         runScript(String.valueOf(values.get(0)));
      } else {
         Messages.Message message = Messages.serverMessage(name);
         if (message == null) {
            log("unknown message in script: " + line);
            return;
         }
         remember(name, values);
         try {
            write(Messages.encode(message, values));
         } catch (RuntimeException e) {
            log("bad values in script line: " + line + " (" + e + ")");
            return;
         }
         if (name.equals("teleport") && !(Boolean) values.get(0)) {
            // The client forgets its near tiles on a teleport and waits for those of the new place.
            windowX = -1;
            sendTerrainAround((int) ((Number) values.get(1)).floatValue() / 4, (int) ((Number) values.get(2)).floatValue() / 4);
         }
      }
   }

   /** Keeps the ids of what a script adds, for the popup answers. */
   private void remember(String name, List<Object> values) {
      if (name.equals("addTheCreature")) {
         creatures.add(((Number) values.get(0)).longValue());
      } else if (name.equals("addItem")) {
         groundItems.add(((Number) values.get(0)).longValue());
      } else if (name.equals("addInventoryItem")) {
         inventoryItems.add(((Number) values.get(1)).longValue());
      }
   }

   void send(String name, Object... values) throws IOException {
      write(Messages.encode(Messages.serverMessage(name), Messages.list(values)));
   }

   private void write(byte[] frame) throws IOException {
      synchronized (out) {
         out.writeInt(frame.length);
         out.write(frame);
         out.flush();
      }
   }
}
