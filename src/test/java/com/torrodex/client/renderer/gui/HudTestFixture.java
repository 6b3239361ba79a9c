/*
 * Builds one HUD per test class through its full init, in a world whose client object is allocated
 * without running its constructor. That client's server connection is pointed at a loopback socket
 * opened here. Subclasses use world, hud and listener directly, read and write private fields with
 * get and set, and call nextSent to pull the client's outgoing messages off the accepted socket.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.GLWindow;
import com.torrodex.client.WurmClientBase;
import com.torrodex.client.comm.ServerConnectionListenerClass;
import com.torrodex.client.comm.SimpleServerConnectionClass;
import com.torrodex.client.game.World;
import com.torrodex.client.settings.Profile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;

import sun.misc.Unsafe;

/**
 * A HUD as init builds it, in a world whose client holds only its server connection, which talks to
 * a local socket standing in for the server; what the client sends is read from that socket.
 */
abstract class HudTestFixture {
   static World world;
   static HeadsUpDisplay hud;
   static ServerConnectionListenerClass listener;
   private static DataInputStream sent;

   @BeforeAll
   static void startHud() throws Exception {
      GLWindow.open();
      // Unsafe is read from its private static field so Profile and WurmClientBase can be
      // allocated without running their constructors; their fields start at Java defaults.
      final Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
      unsafeField.setAccessible(true);
      final Unsafe unsafe = (Unsafe) unsafeField.get(null);
      // The profile launch would give, in a temporary player directory.
      final File dir = Files.createTempDirectory("profile").toFile();
      final Constructor<Profile.PlayerProfile> profile = Profile.PlayerProfile.class.getDeclaredConstructor(Profile.class, File.class, File.class, File.class,
            String.class, String.class, String.class);
      profile.setAccessible(true);
      set(null, WurmClientBase.class, "profileManager", profile.newInstance(unsafe.allocateInstance(Profile.class), dir, dir, new File(dir, "console.txt"), "logs", "shots", "dumps"));
      final WurmClientBase client = (WurmClientBase) unsafe.allocateInstance(WurmClientBase.class);
      world = new World(client);
      listener = new ServerConnectionListenerClass(null, world);
      final SimpleServerConnectionClass connection = new SimpleServerConnectionClass(listener);
      set(client, WurmClientBase.class, "serverConnection", connection);
      // Port 0 lets the system pick a free port, and a backlog of 1 fits the single connection.
      // Closing this listening socket at the end of the try leaves the accepted socket open.
      try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
         connection.disconnectAndConnectTo("127.0.0.1", server.getLocalPort());
         final Socket socket = server.accept();
         // A read that waits more than five seconds throws instead of hanging, which also bounds
         // how long nextSent can search.
         socket.setSoTimeout(5000);
         sent = new DataInputStream(socket.getInputStream());
      }
      hud = new HeadsUpDisplay(world, null);
      world.setHud(hud);
      hud.init(1024, 768);
   }

   static void set(Object owner, Class<?> type, String name, Object value) throws ReflectiveOperationException {
      // getDeclaredField finds only fields declared by type itself, so callers pass the declaring
      // class, not a subclass.
      final Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      field.set(owner, value);
   }

   @SuppressWarnings("unchecked")
   static <T> T get(Object owner, Class<?> type, String name) throws ReflectiveOperationException {
      final Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      // The cast is unchecked, so a wrong T fails only where the caller uses the value.
      return (T) field.get(owner);
   }

   /** The next message of this kind that the client sent, after its opcode. */
   static DataInputStream nextSent(byte opcode) throws Exception {
      while (true) {
         // Each frame is an int length followed by that many bytes, the first of them the opcode.
         // Frames with other opcodes are read and dropped.
         final byte[] frame = new byte[sent.readInt()];
         sent.readFully(frame);
         if (frame[0] == opcode) {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
            in.readByte();
            return in;
         }
      }
   }
}
