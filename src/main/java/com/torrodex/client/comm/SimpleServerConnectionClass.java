/*
 * Keeps one TCP connection to the game server, writes the client's requests as length-prefixed
 * frames, and turns the server's frames into calls on the listener. disconnectAndConnectTo opens
 * the socket and starts a daemon reader thread that only queues raw frames. update(), run by the
 * caller's loop, drains that queue, decodes each frame by its first byte in handle(), then
 * rethrows the first connection failure. Sign-in and login set connecting before sending, and
 * their reply opcodes store results in volatile fields before clearing it. Every send* method goes
 * through send(), which locks the output stream so frames never interleave.
 */
package com.torrodex.client.comm;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.renderer.gui.CreationFrame;
import com.torrodex.client.renderer.gui.CreationListItem;
import com.torrodex.client.renderer.gui.Recipe;
import com.torrodex.client.renderer.gui.RecipeGroup;
import com.torrodex.client.renderer.gui.RecipeIngredient;
import com.torrodex.client.renderer.gui.RecipeIngredientGroup;
import com.torrodex.math.Vector3f;
import com.torrodex.shared.constants.BridgeConstants;
import com.torrodex.shared.constants.PlayerAction;
import com.torrodex.shared.constants.ProtoConstants;
import com.torrodex.shared.constants.StructureConstants;
import com.torrodex.shared.constants.StructureConstantsEnum;
import com.torrodex.shared.constants.StructureTypeEnum;
import com.torrodex.shared.constants.TicketGroup;
import com.torrodex.shared.util.MulticolorLineSegment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

/**
 * The connection to the game server: sign-in and login, the client's messages (send*, moveTo...),
 * and update(), which reads the server's messages and hands each to the listener on the game
 * thread. A reader thread collects the frames as they arrive; the frames are described in
 * ProtoConstants.
 */
public final class SimpleServerConnectionClass implements ProtoConstants {
   /**
    * Used only when handle() meets an opcode it has no case for.
    */
   private static final Logger logger = Logger.getLogger(SimpleServerConnectionClass.class.getName());

   /**
    * Receives the decoded server messages on whatever thread calls update(); the sign-in and login
    * replies are stored in this class's fields instead.
    */
   private final ServerConnectionListenerClass listener;

   /**
    * Held from setLoginInfo until login() writes them with writeUTF, so setLoginInfo has to come
    * first; writeUTF throws NullPointerException on a null string.
    */
   private String username;
   private String password;
   private String serverPassword;
   private boolean extraTileData;

   /**
    * Volatile because disconnectAndConnectTo may replace it while another thread sends. Each
    * method copies it into a local once, so a single call never mixes two connections.
    */
   private volatile Connection connection;
   /**
    * Written by handle() on the update() thread and by disconnectAndConnectTo, and read through
    * the getters from any thread, hence volatile.
    */
   private volatile boolean connecting;
   private volatile boolean steamAuthenticateSuccess;
   /**
    * Starts empty and is only ever replaced by a readUTF result, so the getter never returns null.
    */
   private volatile String steamAuthenticateFailedMessage = "";
   private volatile boolean loggedIn;
   /**
    * Like the failure message, starts empty and is set only from readUTF, so it is never null.
    */
   private volatile String loginStatus = "";
   /**
    * retryIn, dev and mayFly keep their values from the last login reply; disconnectAndConnectTo
    * does not reset them.
    */
   private volatile long retryIn;
   private volatile boolean dev;
   private volatile boolean mayFly;

   /** Writes the payload of one message. */
   private interface Payload {
      /**
       * Writes only the fields after the opcode. An empty lambda gives a frame holding the opcode
       * alone.
       */
      void write(DataOutputStream out) throws IOException;
   }

   /**
    * One TCP connection; its thread reads frames into the queue until the stream ends, and the
    * first failure is kept for update() to throw.
    */
   private static final class Connection implements Runnable {
      /**
       * The reader thread and the senders share this object: the thread owns the input side,
       * senders share the output side, and update() reads the queue and the failure.
       */
      private final Socket socket;
      /**
       * Used only by the reader thread in run().
       */
      private final DataInputStream in;
      /**
       * Shared by every sender; send() locks on it for each frame and flushes at the end.
       */
      private final DataOutputStream out;
      /**
       * A lock-free queue, because the reader thread adds whole frames while update() polls them
       * on another thread.
       */
      private final Queue<byte[]> frames = new ConcurrentLinkedQueue<>();
      /**
       * Holds the first IOException only; volatile so update() sees a write made on the reader
       * thread.
       */
      private volatile IOException failure;

      Connection(String host, int port) throws IOException {
         // Connects before returning, so a refused or unreachable host throws here and out of
         // disconnectAndConnectTo.
         socket = new Socket(host, port);
         // Turns off Nagle's algorithm, so small frames such as movement reports leave at once
         // instead of waiting to be coalesced.
         socket.setTcpNoDelay(true);
         in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
         out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
      }

      @Override
      public void run() {
         try {
            while (true) {
               // Each frame is a big-endian int length followed by that many bytes, the first of
               // which is the opcode. A length of 5 means an opcode and four payload bytes.
               byte[] frame = new byte[in.readInt()];
               // Blocks until the whole frame has arrived; a stream that ends partway throws
               // EOFException.
               in.readFully(frame);
               frames.add(frame);
            }
         } catch (EOFException e) {
            // Replaces the bare end-of-stream exception with one that carries a readable message
            // for update() to throw.
            fail(new EOFException("The server closed the connection"));
         } catch (IOException e) {
            fail(e);
         }
      }

      /**
       * Keeps the first cause and closes the socket. Closing makes the reader thread's blocked
       * read throw, which calls fail again, but the first cause stays; closing an already closed
       * socket does nothing.
       */
      void fail(IOException e) {
         if (failure == null) {
            failure = e;
         }
         try {
            socket.close();
         } catch (IOException closeFailed) {
            // closed already
         }
      }
   }

   /**
    * Opens no socket; disconnectAndConnectTo must run before any send or update().
    */
   public SimpleServerConnectionClass(ServerConnectionListenerClass listener) {
      this.listener = listener;
   }

   public ServerConnectionListenerClass getServerConnectionListener() {
      return listener;
   }

   /** extraTileData asks the server to send the extra bytes of the terrain strips. */
   public void setLoginInfo(String username, String password, String serverPassword, boolean extraTileData) {
      this.username = username;
      this.password = password;
      this.serverPassword = serverPassword;
      this.extraTileData = extraTileData;
   }

   /** Closes any open connection and opens one to host:port. */
   public void disconnectAndConnectTo(String host, int port) throws IOException {
      // Failing the old connection closes its socket, which ends its reader thread. Its unread
      // frames and its failure are dropped, because update() only looks at the field replaced
      // below.
      if (connection != null) {
         connection.fail(new IOException("Reconnecting"));
      }
      // Clears the previous server's sign-in and login state, so isConnecting,
      // GetSteamAuthenticateSucces and isLoggedIn start from false.
      connecting = false;
      steamAuthenticateSuccess = false;
      loggedIn = false;
      // If the socket cannot be opened, the exception leaves before this assignment. The field
      // then still holds the old, failed connection, and the next update() throws its failure.
      connection = new Connection(host, port);
      Thread reader = new Thread(connection, "Server connection reader");
      // A daemon thread, so a reader blocked on the socket does not keep the JVM running at exit.
      reader.setDaemon(true);
      reader.start();
   }

   /** Closes the connection; the next update() throws an IOException. */
   public void disconnect(String reason) {
      // Does nothing when no connection was ever opened.
      Connection current = connection;
      if (current != null) {
         // Sends the reason before closing, because send would fail on an already closed socket.
         // The failure then set by fail() makes the next update() throw.
         send(CMD_DISCONNECT, out -> out.writeUTF(reason));
         current.fail(new IOException("Disconnected: " + reason));
      }
   }

   /** Reads the messages that arrived and hands them to the listener; end of stream throws. */
   public void update() throws IOException {
      // Reads the volatile field once, so the drain and the failure check use the same connection.
      Connection current = connection;
      byte[] frame;
      // Drains every queued frame before checking for failure, so messages that arrived before the
      // stream ended are still delivered.
      while ((frame = current.frames.poll()) != null) {
         // Each frame gets its own stream, so a handler that reads too few bytes leaves nothing
         // behind for the next message. One that reads too many throws EOFException out of
         // update().
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
         handle(in.readByte(), in);
      }
      // Once set, this failure is thrown on every later call for this connection, each time after
      // the queue is empty.
      if (current.failure != null) {
         throw current.failure;
      }
   }

   /** Sends the sign-in ticket; isConnecting() is true until the answer arrives. */
   public void sendSteamAuthTicket(boolean renewed) {
      // The ticket is fetched before connecting is set, so if fetching throws, the flag is left as
      // it was.
      byte[] ticket = WurmClientBase.steamHandler.getAuthTicket();
      // Set before sending, so the reply handled on the update() thread can only clear it
      // afterwards. If the connection fails first, it stays true until disconnectAndConnectTo
      // resets it.
      connecting = true;
      send(CMD_STEAM_AUTH_TICKET, out -> {
         // Length-prefixed: an int count, then the ticket bytes.
         writeBytes(out, ticket);
         out.writeBoolean(renewed);
      });
   }

   /** Sends the login; isConnecting() is true until the answer arrives. */
   public void login(String steamId) {
      // Fields go out in this fixed order: the three strings from setLoginInfo, the given id, then
      // the extra-tile-data flag.
      connecting = true;
      send(CMD_LOGIN, out -> {
         out.writeUTF(username);
         out.writeUTF(password);
         out.writeUTF(serverPassword);
         out.writeUTF(steamId);
         out.writeBoolean(extraTileData);
      });
   }

   /** True while an answer to the sign-in or the login is awaited. */
   public boolean isConnecting() {
      return connecting;
   }

   /**
    * True once a sign-in reply reported success; false again after disconnectAndConnectTo.
    */
   public boolean GetSteamAuthenticateSucces() {
      return steamAuthenticateSuccess;
   }

   public String getSteamAuthenticateFailedMessage() {
      return steamAuthenticateFailedMessage;
   }

   /**
    * Mirrors the boolean of the last login reply; false again after disconnectAndConnectTo.
    */
   public boolean isLoggedIn() {
      return loggedIn;
   }

   public String getLoginStatus() {
      return loginStatus;
   }

   /** Seconds until a new login may be tried; -1 and -2 mean never. */
   public long getRetryIn() {
      return retryIn;
   }

   /** True when the login reply grants developer rights. */
   public boolean isDev() {
      return dev;
   }

   /** True when the login reply allows flying. */
   public boolean canFly() {
      return mayFly;
   }

   /** Reports the player's position; keys is the MovementChecker bitmap. */
   public void moveTo(float x, float y, float h, float xRot, byte keys, int layer, boolean speedChange, float moveMod,
         float fallMod) {
      // The body is four floats, the key byte, an int layer, a boolean and two floats, 30 bytes in
      // all. With the opcode the length prefix is 31, and the frame takes 35 bytes on the wire.
      send(CMD_MOVE_TO, out -> {
         out.writeFloat(x);
         out.writeFloat(y);
         out.writeFloat(h);
         out.writeFloat(xRot);
         out.writeByte(keys);
         out.writeInt(layer);
         out.writeBoolean(speedChange);
         out.writeFloat(moveMod);
         out.writeFloat(fallMod);
      });
   }

   /**
    * Reports the player's position with movement flags (0x01 on floor, 0x02 on bridge, 0x04
    * falling, 0x08 ground offset, 0x10 offset not immediate), bridge and ground offset.
    */
   public void moveToMod(float x, float y, float h, float xRot, byte keys, byte flags, int layer, long bridgeId,
         int groundOffset, boolean speedChange) {
      // The body is four floats, the keys and flags bytes, an int layer, a long bridge id, an int
      // offset and a boolean: 35 bytes, so the length prefix is 36.
      send(CMD_MOVE_TO_MOD, out -> {
         out.writeFloat(x);
         out.writeFloat(y);
         out.writeFloat(h);
         out.writeFloat(xRot);
         out.writeByte(keys);
         out.writeByte(flags);
         out.writeInt(layer);
         out.writeLong(bridgeId);
         out.writeInt(groundOffset);
         out.writeBoolean(speedChange);
      });
   }

   /** Echoes the values the server set, each with its changed flag. */
   public void sendMovechanges(boolean mountSpeedChanged, short mountSpeed, boolean windImpactChanged, byte windImpact,
         boolean speedChanged, float speed, boolean windChanged, boolean climbingChanged, boolean climbing) {
      // Each value follows its changed flag and is written even when the flag is false, so the
      // layout never varies. windChanged is the one flag with no value after it.
      send(CMD_MOVE_CHANGES, out -> {
         out.writeBoolean(mountSpeedChanged);
         out.writeShort(mountSpeed);
         out.writeBoolean(windImpactChanged);
         out.writeByte(windImpact);
         out.writeBoolean(speedChanged);
         out.writeFloat(speed);
         out.writeBoolean(windChanged);
         out.writeBoolean(climbingChanged);
         out.writeBoolean(climbing);
      });
   }

   /** The bridge the player is on; -10 for none. */
   public void sendNewBridgeId(long bridgeId) {
      send(CMD_NEW_BRIDGE_ID, out -> out.writeLong(bridgeId));
   }

   public void sendTeleportOkNew(int teleportCounter) {
      send(CMD_TELEPORT_OK, out -> out.writeInt(teleportCounter));
   }

   public void sendFlying(boolean flying) {
      send(CMD_FLYING, out -> out.writeBoolean(flying));
   }

   /** A chat line to the window (e.g. ":Local"). */
   public void sendmessage5(String window, String message) {
      send(CMD_MESSAGE, out -> {
         out.writeUTF(window);
         out.writeUTF(message);
      });
   }

   public void sendPermissionsBack(int questionId) {
      send(CMD_PERMISSIONS_BACK, out -> out.writeInt(questionId));
   }

   public void sendPermissionsAddedManually(String playerName) {
      send(CMD_PERMISSIONS_ADDED_MANUALLY, out -> out.writeUTF(playerName));
   }

   public void sendPermissionsApplyChanges(int questionId, String newName, String newOwner, boolean manage,
         long[] playerIds, boolean[][] allowed) {
      // Layout: the id, two strings, the flag, the counted player ids, then the grid as a row
      // count followed by each row's own count and booleans, so rows may differ in length.
      // Example: {{true, false}} writes int 1, int 2, 01, 00.
      send(CMD_PERMISSIONS_APPLY_CHANGES, out -> {
         out.writeInt(questionId);
         out.writeUTF(newName);
         out.writeUTF(newOwner);
         out.writeBoolean(manage);
         writeLongs(out, playerIds);
         out.writeInt(allowed.length);
         for (boolean[] row : allowed) {
            out.writeInt(row.length);
            for (boolean value : row) {
               out.writeBoolean(value);
            }
         }
      });
   }

   public void sendRequestMapPermissions() {
      // An empty body, so the frame is the opcode alone with a length prefix of 1.
      send(CMD_REQUEST_MAP_PERMISSIONS, out -> { });
   }

   /** A new world map annotation at map position x, y; type 0 private, 1 village, 2 alliance. */
   public void sendAddAnnotation(String serverName, int x, int y, byte annotationType, String name, byte iconId) {
      // Layout: server name, then x and y as ints, the type byte, the name and the icon byte.
      send(CMD_ADD_ANNOTATION, out -> {
         out.writeUTF(serverName);
         out.writeInt(x);
         out.writeInt(y);
         out.writeByte(annotationType);
         out.writeUTF(name);
         out.writeByte(iconId);
      });
   }

   public void sendRemoveAnnotation(long annotationId, byte annotationType) {
      send(CMD_REMOVE_ANNOTATION, out -> {
         out.writeLong(annotationId);
         out.writeByte(annotationType);
      });
   }

   public void sendOpenInventory(long windowId, long parentId) {
      send(CMD_OPEN_INVENTORY, out -> {
         out.writeLong(windowId);
         out.writeLong(parentId);
      });
   }

   public void sendMoveSomeItems(long targetId, long[] itemIds) {
      // The target comes first, then the item ids as an int count followed by the longs.
      send(CMD_MOVE_SOME_ITEMS, out -> {
         out.writeLong(targetId);
         writeLongs(out, itemIds);
      });
   }

   public void sendEquipSomeItems(long[] itemIds) {
      send(CMD_EQUIP_SOME_ITEMS, out -> writeLongs(out, itemIds));
   }

   public void sendRequestFullRecipeList() {
      send(CMD_REQUEST_FULL_RECIPE_LIST, out -> { });
   }

   public void sendRequestForRecipe(short recipeId) {
      send(CMD_REQUEST_FOR_RECIPE, out -> out.writeShort(recipeId));
   }

   public void sendRecipeFavourite(short recipeId, boolean favourite) {
      send(CMD_RECIPE_FAVOURITE, out -> {
         out.writeShort(recipeId);
         out.writeBoolean(favourite);
      });
   }

   public void sendMarkRecipe(short recipeId) {
      send(CMD_MARK_RECIPE, out -> out.writeShort(recipeId));
   }

   public void sendRecipeNotes(short recipeId, String notes) {
      send(CMD_RECIPE_NOTES, out -> {
         out.writeShort(recipeId);
         out.writeUTF(notes);
      });
   }

   public void sendRemoveRecipe(short recipeId) {
      send(CMD_REMOVE_RECIPE, out -> out.writeShort(recipeId));
   }

   /** An action on a target: hovered object, popup choice, select bar or default action. */
   public void sendAction(long targetId, short actionId) {
      // Single and several targets use different opcodes, so the server can tell the layouts
      // apart: one long before the action here, a counted list below.
      send(CMD_ACTION, out -> {
         out.writeLong(targetId);
         out.writeShort(actionId);
      });
   }

   /** An action on several targets at once (the targets of a multi-selection popup). */
   public void sendAction(long[] targetIds, short actionId) {
      send(CMD_ACTION_ON_SEVERAL, out -> {
         writeLongs(out, targetIds);
         out.writeShort(actionId);
      });
   }

   /** An action that needs no target (stop, spam mode, no target, dig...). */
   public void sendLocalAction(short actionId) {
      send(CMD_LOCAL_ACTION, out -> out.writeShort(actionId));
   }

   /** The item the player activates as its source item for following actions; -1 for none. */
   public void sendActivateItem(long itemId) {
      send(CMD_ACTIVATE_ITEM, out -> out.writeLong(itemId));
   }

   /** Asks for the actions available on the target(s); answered by addAvailableActions. */
   public void sendRequestActions(byte requestId, long sourceId, long[] targetIds) {
      // Layout: the request byte, the source long, then the counted target ids.
      send(CMD_REQUEST_ACTIONS, out -> {
         out.writeByte(requestId);
         out.writeLong(sourceId);
         writeLongs(out, targetIds);
      });
   }

   public void sendDefaultAction(long targetId) {
      send(CMD_DEFAULT_ACTION, out -> out.writeLong(targetId));
   }

   public void sendCombatAction(short actionId) {
      send(CMD_COMBAT_ACTION, out -> out.writeShort(actionId));
   }

   public void sendNewTicket(byte category, String text) {
      send(CMD_NEW_TICKET, out -> {
         out.writeByte(category);
         out.writeUTF(text);
      });
   }

   /** The answer to a BML form: its id and the values of its fields by name. */
   public void sendBmlAnswer(int formId, Map<String, String> values) {
      // Layout: the form id, the entry count, then each name and value as a pair, in the map's
      // iteration order.
      send(CMD_BML_ANSWER, out -> {
         out.writeInt(formId);
         out.writeInt(values.size());
         for (Map.Entry<String, String> entry : values.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue());
         }
      });
   }

   /** Agrees to the trade as it stands, or takes the agreement back. */
   public void sendTradeAgree(boolean agree) {
      send(CMD_TRADE_AGREE, out -> out.writeBoolean(agree));
   }

   public void sendCloseTrade() {
      send(CMD_CLOSE_TRADE, out -> { });
   }

   /** The face chosen in the face customisation window, and the mirror that opened it (0 for none). */
   public void sendNewFace(long faceId, long mirrorItemId) {
      send(CMD_NEW_FACE, out -> {
         out.writeLong(faceId);
         out.writeLong(mirrorItemId);
      });
   }

   public void sendRecruitmentAd(String text) {
      send(CMD_RECRUITMENT_AD, out -> out.writeUTF(text));
   }

   /** Puts the item being placed at x, y, h with the rotation, on the target (-1 for nothing). */
   public void sendPlaceItem(long itemId, long targetId, float x, float y, float h, float rot) {
      // Layout: two longs, then four floats for x, y, h and the rotation.
      send(CMD_PLACE_ITEM, out -> {
         out.writeLong(itemId);
         out.writeLong(targetId);
         out.writeFloat(x);
         out.writeFloat(y);
         out.writeFloat(h);
         out.writeFloat(rot);
      });
   }

   /** Asks for the crafting list by category, for the creation list window. */
   public void sendRequestCreationList() {
      send(CMD_REQUEST_CREATION_LIST, out -> { });
   }

   /** Asks what can be built on the fence or structure, for the creation window. */
   public void sendRequestStructureCreationList(long structureId) {
      send(CMD_REQUEST_CREATION_LIST_FOR_STRUCTURE, out -> out.writeLong(structureId));
   }

   /**
    * Writes one frame. A failure is kept on the connection, so the next update() throws it and the
    * client's reconnect loop takes over.
    */
   private void send(byte opcode, Payload payload) {
      // Reads the volatile field once, so the whole frame, and any failure, belongs to one
      // connection.
      Connection current = connection;
      try {
         // The body is built in memory first because its length must be written before it.
         // Example: sendFlying(true) builds the opcode and 01, so the wire gets 00 00 00 02, the
         // opcode, then 01.
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream frame = new DataOutputStream(bytes);
         frame.writeByte(opcode);
         payload.write(frame);
         // Locks the shared stream so frames sent from different threads never interleave; the
         // length, the body and the flush form one unit.
         synchronized (current.out) {
            current.out.writeInt(bytes.size());
            bytes.writeTo(current.out);
            current.out.flush();
         }
      } catch (IOException e) {
         // The error is not passed to the caller. fail() keeps it on the connection and closes the
         // socket, so later sends fail too and the next update() throws.
         current.fail(e);
      }
   }

   /**
    * An int count, then the raw bytes; readBytes reads the same shape.
    */
   private static void writeBytes(DataOutputStream out, byte[] values) throws IOException {
      out.writeInt(values.length);
      out.write(values);
   }

   /**
    * An int count, then each long big-endian; readLongs reads the same shape.
    */
   private static void writeLongs(DataOutputStream out, long[] values) throws IOException {
      out.writeInt(values.length);
      for (long value : values) {
         out.writeLong(value);
      }
   }

   /** Hands one server message to its handler; the payload holds the handler's parameters in order. */
   private void handle(byte opcode, DataInputStream in) throws IOException {
      // Java evaluates arguments left to right, so the reads inside each call consume the payload
      // in wire order, and reordering a call's arguments changes the protocol. The opcode
      // constants come from ProtoConstants, which this class implements.
      switch (opcode) {
         case CMD_STEAM_AUTH_RESULT:
            // The result fields are written before connecting is cleared. Since all three are
            // volatile, a thread that sees connecting false also sees this reply's values.
            steamAuthenticateSuccess = in.readBoolean();
            steamAuthenticateFailedMessage = in.readUTF();
            connecting = false;
            break;
         case CMD_LOGIN_REPLY:
            // As above, every reply field is stored before connecting goes false.
            loggedIn = in.readBoolean();
            loginStatus = in.readUTF();
            retryIn = in.readLong();
            dev = in.readBoolean();
            mayFly = in.readBoolean();
            connecting = false;
            break;
         case CMD_LOGIN_RESULT:
            // Fifteen values: two strings, four floats, an int, two longs, two bytes, an int, a
            // byte, a long and a float.
            listener.loginResult(in.readUTF(), in.readUTF(), in.readFloat(), in.readFloat(), in.readFloat(),
                  in.readFloat(), in.readInt(), in.readLong(), in.readLong(), in.readByte(), in.readByte(),
                  in.readInt(), in.readByte(), in.readLong(), in.readFloat());
            break;
         case CMD_SERVER_TIME:
            // Two longs, passed on in the order received.
            listener.serverTime(in.readLong(), in.readLong());
            break;
         case CMD_CLEAR_TEXT_WINDOW:
            listener.clearTextWindow(in.readUTF());
            break;
         case CMD_TEXT_MESSAGE:
            listener.textMessage(in.readUTF(), in.readFloat(), in.readFloat(), in.readFloat(), in.readUTF(),
                  in.readByte());
            break;
         case CMD_MULTICOLOR_TEXT_MESSAGE:
            // The coloured variant sends the window, then the counted segments, each a text and a
            // colour byte, then a final byte. Both variants reach overloads of textMessage.
            listener.textMessage(in.readUTF(), readSegments(in), in.readByte());
            break;
         case CMD_TELEPORT:
            // Ten values: a boolean, four floats, two ints, a boolean, a byte and an int.
            listener.teleport(in.readBoolean(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(),
                  in.readInt(), in.readInt(), in.readBoolean(), in.readByte(), in.readInt());
            break;
         case CMD_SET_SPEED_MODIFIER:
            listener.setSpeedModifier(in.readFloat());
            break;
         case CMD_ADD_THE_CREATURE:
            // Nineteen values, starting with the id and three strings; the booleans and bytes
            // interleave, so each read must stay at its position.
            listener.addTheCreature(in.readLong(), in.readUTF(), in.readUTF(), in.readUTF(), in.readByte(),
                  in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readByte(), in.readBoolean(),
                  in.readByte(), in.readBoolean(), in.readInt(), in.readByte(), in.readByte(), in.readByte(),
                  in.readLong(), in.readByte());
            break;
         case CMD_MOVE_THE_CREATURE:
            // Moves by an id and three bytes; the next opcode adds a float between the second and
            // the last byte.
            listener.moveTheCreature(in.readLong(), in.readByte(), in.readByte(), in.readByte());
            break;
         case CMD_MOVE_CREATURE:
            listener.moveCreature(in.readLong(), in.readByte(), in.readByte(), in.readFloat(), in.readByte());
            break;
         case CMD_DELETE_CREATURE:
            listener.deleteCreature(in.readLong());
            break;
         case CMD_PLAY_DEAD_THEN_REPLACE_WITH_CORPSE:
            listener.playDeadThenReplaceWithCorpse(in.readLong(), in.readLong(), in.readUTF(), in.readUTF(),
                  in.readUTF(), in.readByte(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(),
                  in.readByte(), in.readUTF(), in.readShort(), in.readFloat(), in.readInt());
            break;
         case CMD_START_MOVING:
            listener.startMoving();
            break;
         case CMD_TILE_SOME_STRIP_FAR:
            // Two shorts, a short grid, two shorts, then a byte grid. Each grid is a row count
            // followed by each row's own count, so a negative count gives a null grid or a null
            // row.
            listener.tileSomeStripFar(in.readShort(), in.readShort(), readShortGrid(in), in.readShort(), in.readShort(),
                  readByteGrid(in));
            break;
         case CMD_TILE_SOME_STRIP:
            // Like the far strip, but with an int grid before the short grid.
            listener.tileSomeStrip(in.readShort(), in.readShort(), readIntGrid(in), readShortGrid(in), in.readShort(),
                  in.readShort(), readByteGrid(in));
            break;
         case CMD_ADD_AVAILABLE_ACTIONS:
            // A request byte, the counted actions (each a short id and a name), then a trailing
            // string.
            listener.addAvailableActions(in.readByte(), readActions(in), in.readUTF());
            break;
         case CMD_ADD_AVAILABLE_SELECTION_BAR_ACTIONS:
            listener.addAvailableSelectionBarActions(in.readByte(), readActions(in));
            break;
         case CMD_UPDATE_SELECTIONBAR_ACTIONS:
            listener.updateSelectionbarActions(in.readLong());
            break;
         case CMD_SET_SELECTED_ITEM_FOR_KEEPING:
            listener.setSelectedItemForKeeping(in.readLong());
            break;
         case CMD_ADD_ITEM:
            listener.addItem(in.readLong(), in.readUTF(), in.readUTF(), in.readUTF(), in.readByte(), in.readFloat(),
                  in.readFloat(), in.readFloat(), in.readFloat(), in.readByte(), in.readUTF(), in.readShort(),
                  in.readFloat(), in.readLong(), in.readByte(), in.readByte(), in.readLong(), in.readInt());
            break;
         case CMD_ADD_NEW_PROJECTILE:
            // Each Vector3f is built from three consecutive floats in x, y, z order, and the three
            // vectors are read one after another.
            listener.addNewProjectile(in.readLong(), in.readByte(), in.readUTF(), in.readUTF(), in.readByte(),
                  new Vector3f(in.readFloat(), in.readFloat(), in.readFloat()),
                  new Vector3f(in.readFloat(), in.readFloat(), in.readFloat()),
                  new Vector3f(in.readFloat(), in.readFloat(), in.readFloat()), in.readFloat(), in.readByte());
            break;
         case CMD_ADD_PROJECTILE:
            // Seventeen values, with two longs coming late, after the three floats that follow the
            // second byte.
            listener.addProjectile(in.readLong(), in.readByte(), in.readUTF(), in.readUTF(), in.readByte(),
                  in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readByte(), in.readFloat(),
                  in.readFloat(), in.readFloat(), in.readLong(), in.readLong(), in.readFloat(), in.readFloat());
            break;
         case CMD_REMOVE_ITEM:
            listener.removeItem(in.readLong());
            break;
         case CMD_TILE_SOME_STRIP_CAVE:
            // Three shorts, an int grid, one short, then a short grid and a byte grid.
            listener.tileSomeStripCave(in.readShort(), in.readShort(), in.readShort(), readIntGrid(in), in.readShort(),
                  readShortGrid(in), readByteGrid(in));
            break;
         case CMD_SET_ACTION_STRING:
            listener.setActionString(in.readLong(), in.readUTF(), in.readShort());
            break;
         case CMD_SET_UPDATE_PLAYER_KINGDOM:
            listener.setUpdatePlayerKingdom(in.readByte());
            break;
         case CMD_SET_TARGET_CREATURE:
            listener.setTargetCreature(in.readLong());
            break;
         case CMD_SET_HAS_TARGET:
            listener.setHasTarget(in.readLong(), in.readBoolean());
            break;
         case CMD_SET_CREATURE_DAMAGE:
            listener.setCreatureDamage(in.readLong(), in.readFloat());
            break;
         case CMD_SET_ITEM_STATE:
            listener.setItemState(in.readLong(), in.readShort());
            break;
         case CMD_RESET_MOVEMENT:
            listener.resetMovement();
            break;
         case CMD_STOP_SOUND_ENGINE:
            listener.stopSoundEngine();
            break;
         case CMD_CHECK_IF_START_SOUND_ENGINE:
            listener.checkIfStartSoundEngine();
            break;
         case CMD_ADD_EFFECT:
            listener.addEffect(in.readLong(), in.readShort(), in.readFloat(), in.readFloat(), in.readFloat(),
                  in.readInt(), in.readUTF(), in.readFloat(), in.readFloat());
            break;
         case CMD_ADD_COMPLEX_EFFECT:
            listener.addComplexEffect(in.readLong(), in.readLong(), in.readShort(), in.readFloat(), in.readFloat(),
                  in.readFloat(), in.readInt(), in.readFloat(), in.readFloat(), in.readInt(), in.readByte(),
                  in.readByte());
            break;
         case CMD_REMOVE_EFFECT:
            listener.removeEffect(in.readLong());
            break;
         case CMD_SET_STAMINA:
            listener.setStamina(in.readFloat(), in.readFloat());
            break;
         case CMD_SET_HUNGER:
            // Two opcodes share setHunger: this short form sends a float and one byte, the long
            // form below five bytes after the float.
            listener.setHunger(in.readFloat(), in.readByte());
            break;
         case CMD_SET_HUNGER_AND_NUTRIENTS:
            listener.setHunger(in.readFloat(), in.readByte(), in.readByte(), in.readByte(), in.readByte(),
                  in.readByte());
            break;
         case CMD_SET_THIRST:
            listener.setThirst(in.readFloat());
            break;
         case CMD_SET_WEIGHT:
            listener.setWeight(in.readFloat());
            break;
         case CMD_SET_TIMELEFT:
            listener.setTimeleft(in.readShort());
            break;
         case CMD_ADD_HOUSE:
            listener.addHouse(in.readLong(), in.readUTF(), in.readShort(), in.readShort(), in.readByte());
            break;
         case CMD_ADD_BRIDGE:
            listener.addBridge(in.readLong(), in.readUTF(), in.readShort(), in.readShort(), in.readByte());
            break;
         case CMD_REMOVE_HOUSE:
            listener.removeHouse(in.readLong());
            break;
         case CMD_REMOVE_STRUCTURE:
            listener.removeStructure(in.readLong());
            break;
         case CMD_BUILD_MARK:
            listener.buildMark(in.readLong(), in.readShort(), in.readShort(), in.readByte());
            break;
         case CMD_ADD_WALL:
            // The structure type byte is an ordinal into StructureTypeEnum.values(). A value
            // outside the enum throws ArrayIndexOutOfBoundsException, which leaves update().
            listener.addWall(in.readLong(), in.readInt(), in.readInt(), in.readInt(), in.readByte(),
                  StructureTypeEnum.values()[in.readByte()], in.readUTF(), in.readFloat(), in.readFloat(),
                  in.readFloat(), in.readFloat(), in.readByte(), in.readUTF(), in.readBoolean());
            break;
         case CMD_SET_WALL_OPEN:
            listener.setWallOpen(in.readLong(), in.readInt(), in.readInt(), in.readInt(), in.readByte(),
                  in.readBoolean(), in.readByte());
            break;
         case CMD_SET_WALL_PASSABLE:
            listener.setWallPassable(in.readLong(), in.readInt(), in.readInt(), in.readInt(), in.readByte(),
                  in.readBoolean(), in.readByte());
            break;
         case CMD_SHOW_HTML:
            listener.showHtml(in.readUTF(), in.readUTF());
            break;
         case CMD_RENAME:
            listener.rename(in.readInt(), in.readLong(), in.readUTF());
            break;
         case CMD_OPEN_TRADE_WINDOW:
            listener.openTradeWindow(in.readUTF(), in.readBoolean());
            break;
         case CMD_CLOSE_TRADE_WINDOW:
            listener.closeTradeWindow();
            break;
         case CMD_SET_TRADE_AGREE:
            listener.setTradeAgree(in.readBoolean());
            break;
         case CMD_TRADE_CHANGED:
            listener.tradeChanged(in.readInt());
            break;
         case CMD_RENAME_ITEM:
            listener.renameItem(in.readLong(), in.readUTF(), in.readUTF(), in.readByte(), in.readUTF(), in.readShort(),
                  in.readByte());
            break;
         case CMD_CHANGE_MODEL_NAME:
            listener.changeModelName(in.readLong(), in.readUTF());
            break;
         case CMD_ADD_FENCE:
            // Unlike the wall, the fence type arrives as a short value looked up by
            // StructureConstantsEnum.getEnumByValue, not as an ordinal.
            listener.addFence(in.readInt(), in.readInt(), in.readInt(), in.readByte(),
                  StructureConstantsEnum.getEnumByValue(in.readShort()), in.readFloat(), in.readFloat(), in.readFloat(),
                  in.readFloat(), in.readByte(), in.readUTF());
            break;
         case CMD_REMOVE_FENCE:
            listener.removeFence(in.readInt(), in.readInt(), in.readInt(), in.readByte(), in.readByte());
            break;
         case CMD_OPEN_WALL:
            listener.openWall(in.readInt(), in.readInt(), in.readInt(), in.readByte(), in.readBoolean(),
                  in.readBoolean(), in.readByte());
            break;
         case CMD_OPEN_FENCE:
            listener.openFence(in.readInt(), in.readInt(), in.readInt(), in.readByte(), in.readBoolean(),
                  in.readBoolean(), in.readBoolean(), in.readByte());
            break;
         case CMD_ADD_MINE_DOOR:
            listener.addMineDoor(in.readInt(), in.readInt(), in.readByte());
            break;
         case CMD_REMOVE_MINE_DOOR:
            listener.removeMineDoor(in.readInt(), in.readInt());
            break;
         case CMD_OPEN_MINE_DOOR:
            listener.openMineDoor(in.readInt(), in.readInt());
            break;
         case CMD_CLOSE_MINE_DOOR:
            listener.closeMineDoor(in.readInt(), in.readInt());
            break;
         case CMD_PLAY_SOUND:
            listener.playSound(in.readUTF(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(),
                  in.readFloat(), in.readFloat(), in.readBoolean());
            break;
         case CMD_PLAY_MUSIC:
            listener.playMusic(in.readUTF(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(),
                  in.readFloat(), in.readFloat());
            break;
         case CMD_SET_STATUS_STRING:
            listener.setStatusString(in.readUTF());
            break;
         case CMD_JOIN_GROUP:
            listener.joinGroup(in.readUTF(), in.readUTF(), in.readLong());
            break;
         case CMD_PART_GROUP:
            listener.partGroup(in.readUTF(), in.readUTF());
            break;
         case CMD_SET_CREATURE_ATTITUDE:
            listener.setCreatureAttitude(in.readLong(), in.readInt());
            break;
         case CMD_ADD_TO_ACHIEVEMENT_LIST:
            listener.addToAchievementList(in.readInt(), in.readUTF(), in.readUTF(), in.readByte(), in.readLong(),
                  in.readInt());
            break;
         case CMD_ADD_ACHIEVEMENT:
            listener.addAchievement(in.readBoolean(), in.readBoolean(), in.readInt(), in.readUTF(), in.readUTF(),
                  in.readByte(), in.readLong(), in.readInt());
            break;
         case CMD_OPEN_PERSONAL_GOALS_WINDOW:
            listener.openPersonalGoalsWindow();
            break;
         case CMD_ADD_TO_PERSONAL_GOAL_LIST:
            listener.addToPersonalGoalList(in.readInt(), in.readUTF(), in.readUTF(), in.readByte(), in.readBoolean());
            break;
         case CMD_UPDATE_PERSONAL_GOAL_LIST:
            listener.updatePersonalGoalList(in.readInt(), in.readBoolean());
            break;
         case CMD_ADD_TO_KINGDOM_LIST:
            listener.addToKingdomList(in.readByte(), in.readUTF(), in.readUTF());
            break;
         case CMD_SET_WEATHER:
            listener.setWeather(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(),
                  in.readFloat());
            break;
         case CMD_SET_CLIMBING:
            listener.setClimbing(in.readBoolean());
            break;
         case CMD_SET_STUNNED:
            listener.setStunned(in.readBoolean());
            break;
         case CMD_SET_TOGGLE:
            listener.setToggle(in.readInt(), in.readInt());
            break;
         case CMD_TOGGLE_ARCHERY_MODE:
            listener.toggleArcheryMode(in.readInt());
            break;
         case CMD_SET_DEAD:
            listener.setDead(in.readBoolean());
            break;
         case CMD_SET_CREATURE_LAYER:
            listener.setCreatureLayer(in.readLong(), in.readInt());
            break;
         case CMD_TOGGLE_CLIENT_FEATURE:
            listener.toggleClientFeature(in.readInt(), in.readInt());
            break;
         case CMD_ATTACH_EFFECT:
            listener.attachEffect(in.readLong(), in.readByte(), in.readByte(), in.readByte(), in.readByte(),
                  in.readByte());
            break;
         case CMD_UNATTACH_EFFECT:
            listener.unattachEffect(in.readLong(), in.readByte());
            break;
         case CMD_SET_EQUIPMENT:
            listener.setEquipment(in.readLong(), in.readInt(), in.readUTF(), in.readByte(), in.readFloat(),
                  in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
            break;
         case CMD_SET_DAMAGE_STATE:
            // Two opcodes share setDamageState: a single id here, two ids before the state byte in
            // the next case.
            listener.setDamageState(in.readLong(), in.readByte());
            break;
         case CMD_SET_WALL_DAMAGE_STATE:
            listener.setDamageState(in.readLong(), in.readLong(), in.readByte());
            break;
         case CMD_USE_ITEM:
            listener.useItem(in.readLong(), in.readUTF(), in.readFloat(), in.readFloat(), in.readFloat(),
                  in.readFloat(), in.readFloat(), in.readFloat());
            break;
         case CMD_USE_ITEM_WITH_RARITY:
            // The rarity variant inserts a byte after the string; the six floats follow in both
            // variants.
            listener.useItem(in.readLong(), in.readUTF(), in.readByte(), in.readFloat(), in.readFloat(), in.readFloat(),
                  in.readFloat(), in.readFloat(), in.readFloat());
            break;
         case CMD_REPAINT:
            listener.repaint(in.readLong(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(),
                  in.readInt());
            break;
         case CMD_RESIZE:
            listener.resize(in.readLong(), in.readFloat(), in.readFloat(), in.readFloat());
            break;
         case CMD_SET_RARITY:
            listener.setRarity(in.readLong(), in.readByte());
            break;
         case CMD_SET_BRIDGE_ID:
            listener.setBridgeId(in.readLong(), in.readLong());
            break;
         case CMD_ATTACH_CREATURE:
            listener.attachCreature(in.readLong(), in.readLong(), in.readFloat(), in.readFloat(), in.readFloat(),
                  in.readByte());
            break;
         case CMD_SET_VEHICLE_CONTROLLER:
            listener.setVehicleController(in.readLong(), in.readLong(), in.readFloat(), in.readFloat(), in.readFloat(),
                  in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readByte());
            break;
         case CMD_SET_WATER:
            listener.setWater(in.readInt(), in.readInt(), in.readInt(), in.readInt());
            break;
         case CMD_PLAY_ANIMATION:
            listener.playAnimation(in.readLong(), in.readUTF(), in.readBoolean(), in.readBoolean());
            break;
         case CMD_PLAY_ANIMATION_WITH_TARGET_ITEM:
            listener.playAnimationWithTargetItem(in.readLong(), in.readUTF(), in.readBoolean(), in.readBoolean(),
                  in.readLong());
            break;
         case CMD_SET_STANCE:
            listener.setStance(in.readLong(), in.readByte());
            break;
         case CMD_SET_GROUND_OFFSET:
            listener.setGroundOffset(in.readInt(), in.readBoolean());
            break;
         case CMD_SET_WIND_IMPACT:
            listener.setWindImpact(in.readByte());
            break;
         case CMD_SET_MOUNT_SPEED:
            listener.setMountSpeed(in.readShort());
            break;
         case CMD_SET_NEW_FACE:
            listener.setNewFace(in.readLong(), in.readLong());
            break;
         case CMD_OPEN_PORTAL_MAP:
            listener.openPortalMap();
            break;
         case CMD_SET_CURRENT_SERVER_INFORMATION:
            listener.setCurrentServerInformation(in.readBoolean(), in.readInt(), in.readUTF());
            break;
         case CMD_ADD_MAP_ANNOTATIONS:
            listener.addMapAnnotations(in.readLong(), in.readByte(), in.readUTF(), in.readInt(), in.readInt(),
                  in.readUTF(), in.readByte());
            break;
         case CMD_REMOVE_MAP_ANNOTATIONS:
            listener.removeMapAnnotations(in.readLong(), in.readByte(), in.readUTF());
            break;
         case CMD_CLEAR_MAP_ANNOTATIONS_BY_TYPE:
            listener.clearMapAnnotationsByType(in.readByte());
            break;
         case CMD_ADD_VALREI_MAP_CREATURE_ENTITY:
            listener.addValreiMapCreatureEntity(in.readLong(), in.readInt(), in.readFloat(), in.readFloat(),
                  in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readUTF(),
                  in.readInt(), in.readInt(), in.readLong(), in.readInt());
            break;
         case CMD_ADD_VALREI_MAP_DEMI_GOD_ENTITY:
            listener.addValreiMapDemiGodEntity(in.readLong(), in.readUTF(), in.readInt(), in.readFloat(),
                  in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(),
                  in.readUTF(), in.readInt(), in.readInt(), in.readLong(), in.readInt());
            break;
         case CMD_ADD_VALREI_MAP_CUSTOM_DEITY_ENTITY:
            listener.addValreiMapCustomDeityEntity(in.readLong(), in.readUTF(), in.readInt(), in.readFloat(),
                  in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(),
                  in.readUTF(), in.readInt(), in.readInt(), in.readLong(), in.readInt());
            break;
         case CMD_ADD_VALREI_COLLECTIBLE_ENTITY_TO_HEX:
            listener.addValreiCollectibleEntityToHex(in.readInt(), in.readUTF(), in.readUTF());
            break;
         case CMD_ADD_VALREI_SOURCE_TOKEN_ENTITY_TO_HEX:
            listener.addValreiSourceTokenEntityToHex(in.readInt(), in.readUTF(), in.readUTF());
            break;
         case CMD_UPDATE_VALREI_MAP_CREATURE_ENTITY:
            listener.updateValreiMapCreatureEntity(in.readLong(), in.readInt(), in.readFloat(), in.readFloat(),
                  in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readUTF(),
                  in.readInt(), in.readInt(), in.readLong(), in.readInt());
            break;
         case CMD_UPDATE_VALRE_MAP_CREATURE_TIME_TO_MOVE:
            listener.updateValreMapCreatureTimeToMove(in.readLong(), in.readLong());
            break;
         case CMD_UPDATE_VALREI_FIGHT_LIST:
            // Two arrays with independent counts; a negative count makes either one null.
            listener.updateValreiFightList(readLongs(in), readStrings(in));
            break;
         case CMD_OPEN_VALREI_FIGHT_WINDOW:
            // After two id and name pairs come a counted short array and a grid of byte rows, each
            // row wrapped as a ByteBuffer.
            listener.openValreiFightWindow(in.readLong(), in.readUTF(), in.readLong(), in.readUTF(), readShorts(in),
                  readByteBuffers(in));
            break;
         case CMD_CANCEL_PLACING_ITEM:
            listener.cancelPlacingItem();
            break;
         case CMD_START_PLACING_ITEM:
            listener.startPlacingItem(in.readLong(), in.readUTF(), in.readUTF(), in.readByte(), in.readFloat(),
                  in.readByte());
            break;
         case CMD_SET_IS_UNFINISHED_VIEW_FOR_CREATION_WINDOW:
            listener.setIsUnfinishedViewForCreationWindow(in.readBoolean());
            break;
         case CMD_CLEAR_ITEM_LISTS_FOR_CREATION_WINDOW:
            listener.clearItemListsForCreationWindow();
            break;
         case CMD_SET_CURRENT_CATEGORY_FOR_CREATION_WINDOW:
            listener.setCurrentCategoryForCreationWindow(in.readUTF());
            break;
         case CMD_ADD_CREATION_GROUND_ITEM:
            // The last byte is an ordinal into CreationFrame.ItemType.values().
            listener.addCreationGroundItem(in.readUTF(), in.readLong(), in.readFloat(), in.readFloat(), in.readFloat(),
                  in.readShort(), CreationFrame.ItemType.values()[in.readByte()]);
            break;
         case CMD_REPLACE_CREATION_GROUND_ITEM:
            listener.replaceCreationGroundItem(in.readLong(), in.readUTF(), in.readLong(), in.readFloat(),
                  in.readFloat(), in.readFloat(), in.readShort(), CreationFrame.ItemType.values()[in.readByte()]);
            break;
         case CMD_SET_ACTION_RESULT:
            listener.setActionResult(in.readBoolean());
            break;
         case CMD_UPDATE_CREATION_GROUND_ITEM:
            listener.updateCreationGroundItem(in.readLong(), in.readFloat(), in.readFloat(), in.readFloat());
            break;
         case CMD_REMOVE_CREATION_GROUND_ITEM:
            listener.removeCreationGroundItem(in.readLong());
            break;
         case CMD_ADD_CREATION_CATEGORY_LISTS:
            // The whole category map is read before the trailing short, matching the argument
            // order.
            listener.addCreationCategoryLists(readCreationCategories(in), in.readShort());
            break;
         case CMD_ADD_ITEM_TO_CREATION_LIST:
            // Built from short, string, short, the same order readCreationCategories uses after
            // the id.
            listener.addItemToCreationList(new CreationListItem(in.readShort(), in.readUTF(), in.readShort()));
            break;
         case CMD_ADD_CREATION_ITEM:
            listener.addCreationItem(in.readUTF(), in.readShort(), in.readShort(), in.readShort());
            break;
         case CMD_SORT_CREATION_ITEM_LIST:
            listener.sortCreationItemList();
            break;
         case CMD_REQUEST_STRUCTURE_CREATION_LIST:
            listener.requestStructureCreationList(in.readLong());
            break;
         case CMD_ADD_PLONK:
            listener.addPlonk(in.readShort());
            break;
         case CMD_SET_MAP_PERMISSIONS_ANNOTATIONS:
            listener.setMapPermissionsAnnotations(in.readBoolean(), in.readBoolean());
            break;
         case CMD_ADD_LOOKING_FOR_VILLAGE_ITEM:
            listener.addLookingForVillageItem(in.readInt(), in.readUTF(), in.readUTF(), in.readUTF(), in.readBoolean());
            break;
         case CMD_SET_ROTATION:
            listener.setRotation(in.readLong(), in.readFloat());
            break;
         case CMD_SET_AVAILABLE_SERVER:
            listener.setAvailableServer(in.readByte(), in.readBoolean());
            break;
         case CMD_ADD_FIGHT_MOVE:
            listener.addFightMove(in.readShort(), in.readUTF());
            break;
         case CMD_TOGGLE_SHIELD:
            listener.toggleShield(in.readBoolean());
            break;
         case CMD_SET_FIGHT_STYLE:
            listener.setFightStyle(in.readByte());
            break;
         case CMD_ADD_SPELL_EFFECT:
            listener.addSpellEffect(in.readLong(), in.readUTF(), in.readByte(), in.readByte(), in.readByte(),
                  in.readInt(), in.readFloat());
            break;
         case CMD_ADD_STATUS_EFFECT:
            listener.addStatusEffect(in.readLong(), in.readInt(), in.readInt(), in.readUTF());
            break;
         case CMD_REMOVE_STATUS_EFFECT:
            listener.removeStatusEffect(in.readLong());
            break;
         case CMD_ADD_TILE_EFFECT:
            listener.addTileEffect(in.readInt(), in.readInt(), in.readInt(), in.readByte(), in.readBoolean(),
                  in.readInt(), in.readInt());
            break;
         case CMD_REMOVE_TILE_EFFECT:
            listener.removeTileEffect(in.readInt(), in.readInt(), in.readInt());
            break;
         case CMD_REMOVE_SPELL_EFFECT:
            listener.removeSpellEffect(in.readLong());
            break;
         case CMD_SET_SKILL:
            listener.setSkill(in.readLong(), in.readLong(), in.readUTF(), in.readFloat(), in.readFloat(),
                  in.readByte());
            break;
         case CMD_UPDATE_SKILL:
            listener.updateSkill(in.readLong(), in.readFloat(), in.readByte());
            break;
         case CMD_OPEN_INVENTORY_WINDOW:
            listener.openInventoryWindow(in.readLong(), in.readUTF());
            break;
         case CMD_OPEN_INVENTORY_CONTAINER_WINDOW:
            listener.openInventoryContainerWindow(in.readLong());
            break;
         case CMD_OPENA_MANAGE_RECRUITMENT_AD_WINDOW:
            listener.openaManageRecruitmentAdWindow(in.readUTF());
            break;
         case CMD_OPEN_WINDOF_OF_TYPE:
            listener.openWindofOfType(in.readByte());
            break;
         case CMD_CLOSE_INVENTORY_WINDOW:
            listener.closeInventoryWindow(in.readLong());
            break;
         case CMD_ADD_FAKE_INVENTORY_ITEM:
            listener.addFakeInventoryItem(in.readLong(), in.readLong());
            break;
         case CMD_REMOVE_FAKE_INVENTORY_ITEM:
            listener.removeFakeInventoryItem(in.readLong(), in.readLong());
            break;
         case CMD_ADD_INVENTORY_ITEM:
            listener.addInventoryItem(in.readLong(), in.readLong(), in.readLong(), in.readShort(), in.readUTF(),
                  in.readUTF(), in.readUTF(), in.readByte(), in.readFloat(), in.readFloat(), in.readFloat(),
                  in.readFloat(), in.readFloat(), in.readFloat(), in.readInt(), in.readShort(), in.readShort(),
                  in.readByte(), in.readByte(), in.readByte());
            break;
         case CMD_REMOVE_INVENTORY_ITEM:
            listener.removeInventoryItem(in.readLong(), in.readLong());
            break;
         case CMD_UPDATE_INVENTORY_ITEM:
            listener.updateInventoryItem(in.readLong(), in.readLong(), in.readLong(), in.readUTF(), in.readUTF(),
                  in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(),
                  in.readInt(), in.readShort(), in.readByte(), in.readByte(), in.readByte());
            break;
         case CMD_UPDATE_INVENTORY_ITEM_DATA:
            listener.updateInventoryItemData(in.readLong(), in.readLong(), in.readFloat(), in.readFloat(),
                  in.readFloat(), in.readShort());
            break;
         case CMD_UPDATE_INVENTORY_ITEM_PARENT:
            listener.updateInventoryItemParent(in.readLong(), in.readLong(), in.readLong());
            break;
         case CMD_UPDATE_INVENTORY_ITEM_NAME:
            listener.updateInventoryItemName(in.readLong(), in.readLong(), in.readUTF());
            break;
         case CMD_UPDATE_INVENTORY_ITEM_CUSTOM_NAME:
            listener.updateInventoryItemCustomName(in.readLong(), in.readLong(), in.readUTF());
            break;
         case CMD_UPDATE_INVENTORY_ITEM_COLOR:
            listener.updateInventoryItemColor(in.readLong(), in.readLong(), in.readFloat(), in.readFloat(),
                  in.readFloat());
            break;
         case CMD_UPDATE_INVENTORY_ITEM_PRICE:
            listener.updateInventoryItemPrice(in.readLong(), in.readLong());
            break;
         case CMD_UPDATE_INVENTORY_ITEM_TEMPERATURE:
            listener.updateInventoryItemTemperature(in.readLong(), in.readLong(), in.readByte());
            break;
         case CMD_UPDATE_INVENTORY_ITEM_TYPE:
            listener.updateInventoryItemType(in.readLong(), in.readLong(), in.readShort(), in.readUTF());
            break;
         case CMD_SHOW_BML_FORM:
            listener.showBMLForm(in.readShort(), in.readUTF(), in.readInt(), in.readInt(), in.readBoolean(),
                  in.readBoolean(), in.readFloat(), in.readFloat(), in.readFloat(), in.readUTF());
            break;
         case CMD_SET_FIGHT_MOVE_OPTIONS:
            // A counted byte array, null for a negative count, then a short.
            listener.setFightMoveOptions(readBytes(in), in.readShort());
            break;
         case CMD_SET_FIGHT_POSITION:
            listener.setFightPosition(in.readFloat(), in.readFloat(), in.readByte());
            break;
         case CMD_ADD_MISSION_STATE:
            listener.addMissionState(in.readLong(), in.readUTF(), in.readUTF(), in.readUTF(), in.readLong(),
                  in.readLong(), in.readLong(), in.readFloat(), in.readBoolean(), in.readByte(), in.readUTF());
            break;
         case CMD_REMOVE_MISSION_STATE:
            listener.removeMissionState(in.readLong());
            break;
         case CMD_ADD_TEMPLATE_ITEM:
            listener.addTemplateItem(in.readInt(), in.readUTF());
            break;
         case CMD_ADD_CLOTHING:
            listener.addClothing(in.readLong(), in.readInt(), in.readByte(), in.readBoolean(), in.readFloat(),
                  in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readByte(),
                  in.readByte());
            break;
         case CMD_REMOVE_CLOTHING:
            listener.removeClothing(in.readLong(), in.readByte());
            break;
         case CMD_ADD_MOUNT_ITEM:
            listener.addMountItem(in.readLong(), in.readInt(), in.readByte(), in.readByte(), in.readByte());
            break;
         case CMD_REMOVE_MOUNT_ITEM:
            listener.removeMountItem(in.readLong(), in.readInt(), in.readByte());
            break;
         case CMD_ADD_MOUNT_SADDLE:
            listener.addMountSaddle(in.readLong());
            break;
         case CMD_REMOVE_MOUNT_SADDLE:
            listener.removeMountSaddle(in.readLong());
            break;
         case CMD_ADD_MOUNT_BAGS:
            listener.addMountBags(in.readLong(), in.readByte());
            break;
         case CMD_REMOVE_MOUNT_BAGS:
            listener.removeMountBags(in.readLong());
            break;
         case CMD_ADD_BARDING:
            listener.addBarding(in.readLong(), in.readByte());
            break;
         case CMD_REMOVE_BARDING:
            listener.removeBarding(in.readLong());
            break;
         case CMD_CHANGE_MOUNT_SHOE:
            listener.changeMountShoe(in.readLong(), in.readByte(), in.readBoolean(), in.readByte());
            break;
         case CMD_ADD_BRIDLE:
            listener.addBridle(in.readLong());
            break;
         case CMD_REMOVE_BRIDLE:
            listener.removeBridle(in.readLong());
            break;
         case CMD_SET_WAYSTONE_DATA:
            // After the id come two byte arrays, a string array and an int array, each with its
            // own count.
            listener.setWaystoneData(in.readLong(), readBytes(in), readBytes(in), readStrings(in), readInts(in));
            break;
         case CMD_SET_LINKS_PROTECTION:
            // Two int arrays, then booleans, longs and bytes, each counted; the SET_LINKS case
            // below adds a second byte array at the end.
            listener.setLinksProtection(in.readByte(), readInts(in), readInts(in), readBooleans(in), readLongs(in),
                  readBytes(in));
            break;
         case CMD_SET_LINKS:
            listener.setLinks(in.readByte(), readInts(in), readInts(in), readBooleans(in), readLongs(in), readBytes(in),
                  readBytes(in));
            break;
         case CMD_HIDE_LINKS:
            listener.hideLinks();
            break;
         case CMD_FOCUS_LEVEL_CHANGED:
            listener.focusLevelChanged(in.readByte(), in.readLong(), in.readUTF());
            break;
         case CMD_REMOVE_WALL:
            listener.removeWall(in.readLong(), in.readInt(), in.readInt(), in.readInt(), in.readByte(), in.readByte());
            break;
         case CMD_ADD_ROOF:
            // Type, material and state are three bytes, each an ordinal into its own enum's
            // values().
            listener.addRoof(in.readLong(), in.readInt(), in.readInt(), in.readShort(),
                  StructureConstants.FloorType.values()[in.readByte()],
                  StructureConstants.FloorMaterial.values()[in.readByte()],
                  StructureConstants.FloorState.values()[in.readByte()], in.readByte(), in.readFloat(), in.readByte());
            break;
         case CMD_REMOVE_ROOF:
            listener.removeRoof(in.readLong(), in.readInt(), in.readInt(), in.readShort(), in.readByte());
            break;
         case CMD_ADD_FLOOR:
            listener.addFloor(in.readLong(), in.readInt(), in.readInt(), in.readShort(),
                  StructureConstants.FloorType.values()[in.readByte()],
                  StructureConstants.FloorMaterial.values()[in.readByte()],
                  StructureConstants.FloorState.values()[in.readByte()], in.readByte(), in.readByte());
            break;
         case CMD_REMOVE_FLOOR:
            listener.removeFloor(in.readLong(), in.readInt(), in.readInt(), in.readShort(), in.readByte());
            break;
         case CMD_ADD_BRIDGE_PART:
            // Three enum ordinals for type, material and state, then four plain bytes.
            listener.addBridgePart(in.readLong(), in.readInt(), in.readInt(), in.readShort(),
                  BridgeConstants.BridgeType.values()[in.readByte()],
                  BridgeConstants.BridgeMaterial.values()[in.readByte()],
                  BridgeConstants.BridgeState.values()[in.readByte()], in.readByte(), in.readByte(), in.readByte(),
                  in.readByte());
            break;
         case CMD_REMOVE_BRIDGE_PART:
            listener.removeBridgePart(in.readLong(), in.readInt(), in.readInt(), in.readShort(), in.readByte());
            break;
         case CMD_UPDATE_PLAYER_TITLES:
            listener.updatePlayerTitles(in.readUTF(), in.readUTF());
            break;
         case CMD_UPDATE_SLEEP_BONUS_INFO:
            listener.updateSleepBonusInfo(in.readByte(), in.readInt());
            break;
         case CMD_UPDATE_TARGET_STATUS:
            listener.updateTargetStatus(in.readLong(), in.readByte(), in.readFloat());
            break;
         case CMD_OPEN_FACE_CUSTOMIZATION:
            listener.openFaceCustomization(in.readLong(), in.readLong());
            break;
         case CMD_DRUMROLL_STARTED:
            listener.drumrollStarted();
            break;
         case CMD_CLEAR_FRIENDS_LIST:
            listener.clearFriendsList();
            break;
         case CMD_UPDATE_FRIEND_LIST:
            listener.updateFriendList(in.readUTF(), in.readInt(), in.readLong(), in.readUTF(), in.readBoolean(),
                  in.readUTF());
            break;
         case CMD_CLEAR_SUPPORT_TICKETS:
            listener.clearSupportTickets();
            break;
         case CMD_UPDATE_SUPPORT_TICKET:
            // The ticket group byte is an ordinal into TicketGroup.values().
            listener.updateSupportTicket(in.readLong(), TicketGroup.values()[in.readByte()], in.readUTF(), in.readUTF(),
                  in.readByte());
            break;
         case CMD_UPDATE_SUPPORT_TICKET_DATA:
            listener.updateSupportTicketData(in.readLong(), in.readInt(), in.readUTF(), in.readUTF());
            break;
         case CMD_REMOVE_SUPPORT_TICKET:
            listener.removeSupportTicket(in.readLong());
            break;
         case CMD_CLOSE_PLAN_WINDOW:
            listener.closePlanWindow();
            break;
         case CMD_OPEN_PLAN_WINDOW:
            listener.openPlanWindow(in.readUTF(), in.readByte(), in.readByte(), in.readByte(), in.readInt(),
                  in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readByte(), in.readUTF());
            break;
         case CMD_SETUP_PERMISSIONS_MANAGEMENT:
            // The longest payload: an int, three strings, five booleans and twelve strings, then
            // counted string and id arrays, one more string, more counted arrays, and a boolean
            // grid last.
            listener.setupPermissionsManagement(in.readInt(), in.readUTF(), in.readUTF(), in.readUTF(),
                  in.readBoolean(), in.readBoolean(), in.readBoolean(), in.readBoolean(), in.readBoolean(),
                  in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(),
                  in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), readStrings(in),
                  readStrings(in), readStrings(in), readStrings(in), readLongs(in), readStrings(in), readLongs(in),
                  in.readUTF(), readStrings(in), readLongs(in), readStrings(in), readLongs(in), readBooleanGrid(in));
            break;
         case CMD_PERMISSIONS_MANUALLY_ADD_REPLY:
            listener.permissionsManuallyAddReply(in.readUTF(), in.readLong());
            break;
         case CMD_PERMISSIONS_APPLY_CHANGE_FAIL:
            listener.permissionsApplyChangeFail(in.readInt(), in.readUTF());
            break;
         case CMD_PERMISSIONS_HIDE:
            listener.permissionsHide();
            break;
         case CMD_SHOW_DEED_PLAN:
            listener.showDeedPlan(in.readInt(), in.readUTF(), in.readInt(), in.readInt(), in.readInt(), in.readInt(),
                  in.readInt(), in.readInt(), in.readInt());
            break;
         case CMD_SHOW_LIST:
            listener.showList();
            break;
         case CMD_ADD_RECIPE:
            // Two opcodes share addRecipe: the summary with its fields inline here, and the full
            // recipe decoded by readRecipe in the next case.
            listener.addRecipe(in.readShort(), in.readUTF(), in.readBoolean(), in.readByte(), in.readShort(),
                  in.readBoolean(), in.readBoolean(), in.readUTF());
            break;
         case CMD_ADD_RECIPE_DETAILS:
            listener.addRecipe(readRecipe(in));
            break;
         case CMD_CHANGE_RECIPE_FAVOURITE:
            listener.changeRecipeFavourite(in.readShort(), in.readBoolean());
            break;
         case CMD_CHANGE_RECIPE_NOTES:
            listener.changeRecipeNotes(in.readShort(), in.readUTF());
            break;
         default:
            // Frames carry their own length, so skipping an unknown opcode discards only that
            // frame's payload and the next frame still decodes.
            logger.warning("Skipped a server message with the unknown opcode " + opcode);
      }
   }

   private static byte[] readBytes(DataInputStream in) throws IOException {
      int count = in.readInt();
      // A negative count stands for null and zero gives an empty array; the other array readers
      // follow the same rule.
      if (count < 0) {
         return null;
      }
      byte[] values = new byte[count];
      // readFully, so a frame that ends early throws EOFException instead of returning a partly
      // filled array.
      in.readFully(values);
      return values;
   }

   /**
    * A count of 3 reads three big-endian shorts, six bytes after the count.
    */
   private static short[] readShorts(DataInputStream in) throws IOException {
      int count = in.readInt();
      if (count < 0) {
         return null;
      }
      short[] values = new short[count];
      for (int i = 0; i < count; i++) {
         values[i] = in.readShort();
      }
      return values;
   }

   private static int[] readInts(DataInputStream in) throws IOException {
      int count = in.readInt();
      if (count < 0) {
         return null;
      }
      int[] values = new int[count];
      for (int i = 0; i < count; i++) {
         values[i] = in.readInt();
      }
      return values;
   }

   private static long[] readLongs(DataInputStream in) throws IOException {
      int count = in.readInt();
      if (count < 0) {
         return null;
      }
      long[] values = new long[count];
      for (int i = 0; i < count; i++) {
         values[i] = in.readLong();
      }
      return values;
   }

   private static boolean[] readBooleans(DataInputStream in) throws IOException {
      int count = in.readInt();
      if (count < 0) {
         return null;
      }
      boolean[] values = new boolean[count];
      for (int i = 0; i < count; i++) {
         values[i] = in.readBoolean();
      }
      return values;
   }

   /**
    * Each element is a writeUTF string: an unsigned short byte length, then modified UTF-8.
    */
   private static String[] readStrings(DataInputStream in) throws IOException {
      int count = in.readInt();
      if (count < 0) {
         return null;
      }
      String[] values = new String[count];
      for (int i = 0; i < count; i++) {
         values[i] = in.readUTF();
      }
      return values;
   }

   /**
    * Rows are read one after another with readBytes, so each row carries its own count and may be
    * null even when the grid is not.
    */
   private static byte[][] readByteGrid(DataInputStream in) throws IOException {
      int count = in.readInt();
      if (count < 0) {
         return null;
      }
      byte[][] rows = new byte[count][];
      for (int i = 0; i < count; i++) {
         rows[i] = readBytes(in);
      }
      return rows;
   }

   private static short[][] readShortGrid(DataInputStream in) throws IOException {
      int count = in.readInt();
      if (count < 0) {
         return null;
      }
      short[][] rows = new short[count][];
      for (int i = 0; i < count; i++) {
         rows[i] = readShorts(in);
      }
      return rows;
   }

   private static int[][] readIntGrid(DataInputStream in) throws IOException {
      int count = in.readInt();
      if (count < 0) {
         return null;
      }
      int[][] rows = new int[count][];
      for (int i = 0; i < count; i++) {
         rows[i] = readInts(in);
      }
      return rows;
   }

   private static boolean[][] readBooleanGrid(DataInputStream in) throws IOException {
      int count = in.readInt();
      if (count < 0) {
         return null;
      }
      boolean[][] rows = new boolean[count][];
      for (int i = 0; i < count; i++) {
         rows[i] = readBooleans(in);
      }
      return rows;
   }

   private static ByteBuffer[] readByteBuffers(DataInputStream in) throws IOException {
      // ByteBuffer.wrap shares each row's array rather than copying it.
      byte[][] arrays = readByteGrid(in);
      if (arrays == null) {
         return null;
      }
      ByteBuffer[] buffers = new ByteBuffer[arrays.length];
      for (int i = 0; i < arrays.length; i++) {
         buffers[i] = ByteBuffer.wrap(arrays[i]);
      }
      return buffers;
   }

   private static List<PlayerAction> readActions(DataInputStream in) throws IOException {
      int count = in.readInt();
      // There is no null case here: the count sizes the list and gives the number of entries, each
      // a short id and a name.
      List<PlayerAction> actions = new ArrayList<>(count);
      for (int i = 0; i < count; i++) {
         actions.add(new PlayerAction(in.readShort(), in.readUTF()));
      }
      return actions;
   }

   private static List<MulticolorLineSegment> readSegments(DataInputStream in) throws IOException {
      int count = in.readInt();
      // Each segment is a text followed by a colour byte.
      List<MulticolorLineSegment> segments = new ArrayList<>(count);
      for (int i = 0; i < count; i++) {
         segments.add(new MulticolorLineSegment(in.readUTF(), in.readByte()));
      }
      return segments;
   }

   /** The categories of the creation list by id, each with its name and icon. */
   private static Map<Short, CreationListItem> readCreationCategories(DataInputStream in) throws IOException {
      int count = in.readInt();
      Map<Short, CreationListItem> categories = new HashMap<>();
      for (int i = 0; i < count; i++) {
         // The id is read once into a local because it is used both as the key and in the item; a
         // repeated id replaces the earlier entry.
         short id = in.readShort();
         categories.put(id, new CreationListItem(id, in.readUTF(), in.readShort()));
      }
      return categories;
   }

   /**
    * A recipe: id, name, colour code, icon, lootable, favourite, notes, skill name, the active and
    * the target item group, then the cookers, the containers and the groups.
    */
   private static Recipe readRecipe(DataInputStream in) throws IOException {
      // Both ingredient groups are read before the counted lists, and either may be null.
      Recipe recipe = new Recipe(in.readShort(), in.readUTF(), in.readByte(), in.readShort(), in.readBoolean(),
            in.readBoolean(), in.readUTF(), in.readUTF(), readIngredientGroup(in), readIngredientGroup(in));
      // The counted loops run while i > 0, so a count of zero or below adds nothing.
      for (int i = in.readInt(); i > 0; i--) {
         recipe.getCookers().add(readIngredient(in));
      }
      for (int i = in.readInt(); i > 0; i--) {
         recipe.getContainers().add(readIngredient(in));
      }
      for (int i = in.readInt(); i > 0; i--) {
         // Each group is a name followed by its own count of ingredient groups.
         RecipeGroup group = new RecipeGroup(in.readUTF());
         for (int j = in.readInt(); j > 0; j--) {
            group.getIngredientGroups().add(readIngredientGroup(in));
         }
         recipe.getGroups().add(group);
      }
      return recipe;
   }

   /** A present flag, then name, icon, the ingredients and whether the group is a tool. */
   private static RecipeIngredientGroup readIngredientGroup(DataInputStream in) throws IOException {
      // A false flag means no group, and nothing more is read for it.
      if (!in.readBoolean()) {
         return null;
      }
      RecipeIngredientGroup group = new RecipeIngredientGroup(in.readUTF(), in.readShort());
      for (int i = in.readInt(); i > 0; i--) {
         // Each ingredient is seven values: a string, a byte, two shorts, two booleans and a
         // string; readIngredient uses the same order.
         group.addIngredient(in.readUTF(), in.readByte(), in.readShort(), in.readShort(), in.readBoolean(),
               in.readBoolean(), in.readUTF());
      }
      // The tool flag comes after the ingredients, not with the name and icon.
      group.setIsTool(in.readBoolean());
      return group;
   }

   private static RecipeIngredient readIngredient(DataInputStream in) throws IOException {
      return new RecipeIngredient(in.readUTF(), in.readByte(), in.readShort(), in.readShort(), in.readBoolean(),
            in.readBoolean(), in.readUTF());
   }
}
