// Stands in for the Steam client API (user id and sign-in ticket, server lists, favourites and history, rich presence, dedicated server start, launch command line).
package com.torrodex.stubs.steam;

import com.torrodex.shared.constants.ProtoConstants;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A local Steam: the user id is a 17-digit number kept in steam_id.txt, and the server lists are
 * the sections of servers.txt, both in the folder given to the constructor. servers.txt holds one
 * "host:port" per line under a "[internet]", "[lan]", "[favorites]", "[friends]" or "[history]"
 * line. Each listed server is asked for its status over TCP (see queryServer); servers that do
 * not answer are left out of the list, as Steam does.
 */
public final class SteamClient {
   public static final String INTERNET = "internet";
   public static final String LAN = "lan";
   public static final String FAVORITES = "favorites";
   public static final String FRIENDS = "friends";
   public static final String HISTORY = "history";
   private static final String[] LISTS = { INTERNET, LAN, FAVORITES, FRIENDS, HISTORY };
   private static final int CONNECT_TIMEOUT = 1000;
   private static final int READ_TIMEOUT = 2000;

   /** The command line the program was started with; Steam passes "+connect host:port" there. */
   private static String[] launchArguments = new String[0];

   private final File userDir;
   private final File serverFile;
   private final long steamId;
   private final SecureRandom random = new SecureRandom();
   private final Queue<Runnable> callbacks = new ConcurrentLinkedQueue<>();
   private volatile int requestId;
   private byte[] ticket;

   /** What a server said about itself. */
   public static final class ServerInfo {
      public final String host;
      public final int port;
      public final String name;
      public final int players;
      public final int maxPlayers;
      public final String version;
      public final boolean passwordRequired;
      public final int ping;

      ServerInfo(String host, int port, String name, int players, int maxPlayers, String version, boolean passwordRequired, int ping) {
         this.host = host;
         this.port = port;
         this.name = name;
         this.players = players;
         this.maxPlayers = maxPlayers;
         this.version = version;
         this.passwordRequired = passwordRequired;
         this.ping = ping;
      }
   }

   /** Answers to a server list request, delivered by runCallbacks(). */
   public interface ServerListResponse {
      void serverResponded(ServerInfo server);

      void refreshComplete();
   }

   public SteamClient(File userDir) {
      this.userDir = userDir;
      this.serverFile = new File(userDir, "servers.txt");
      this.steamId = readOrCreateSteamId();
   }

   public static void setLaunchArguments(String[] args) {
      launchArguments = args.clone();
   }

   /** The address after "+connect" on the command line, or null. */
   public static String getLaunchConnectAddress() {
      for (int i = 0; i + 1 < launchArguments.length; i++) {
         if ("+connect".equals(launchArguments[i])) {
            return launchArguments[i + 1];
         }
      }
      return null;
   }

   public long getSteamId() {
      return this.steamId;
   }

   private long readOrCreateSteamId() {
      File idFile = new File(this.userDir, "steam_id.txt");
      try {
         if (idFile.isFile()) {
            String text = new String(Files.readAllBytes(idFile.toPath()), StandardCharsets.UTF_8).trim();
            if (text.matches("\\d{17}")) {
               return Long.parseLong(text);
            }
         }
         long id = 76561190000000000L + (this.random.nextLong() & 0x7FFFFFFFL);
         this.userDir.mkdirs();
         Files.write(idFile.toPath(), (id + "\n").getBytes(StandardCharsets.UTF_8));
         return id;
      } catch (IOException e) {
         throw new IllegalStateException("Steam stand-in cannot keep its user id in " + idFile, e);
      }
   }

   /** A new sign-in ticket: the UTF-8 bytes of "steamId:16 hex digits". */
   public synchronized byte[] getAuthSessionTicket() {
      this.ticket = String.format("%d:%016x", this.steamId, this.random.nextLong()).getBytes(StandardCharsets.UTF_8);
      return this.ticket.clone();
   }

   public synchronized void cancelAuthTicket() {
      this.ticket = null;
   }

   /** The addresses of one list, in file order. */
   public synchronized List<String> getServerAddresses(String list) {
      List<String> addresses = readLists().get(list);
      return addresses == null ? new ArrayList<>() : addresses;
   }

   /** Adds the address at the top of the list (moving it there if it is listed already). */
   public synchronized void addServer(String list, String address) {
      Map<String, List<String>> lists = readLists();
      lists.get(list).remove(address);
      lists.get(list).add(0, address);
      writeLists(lists);
   }

   public synchronized void removeServer(String list, String address) {
      Map<String, List<String>> lists = readLists();
      lists.get(list).remove(address);
      writeLists(lists);
   }

   private Map<String, List<String>> readLists() {
      Map<String, List<String>> lists = new LinkedHashMap<>();
      for (String list : LISTS) {
         lists.put(list, new ArrayList<>());
      }
      if (!this.serverFile.isFile()) {
         // A first start lists the local server on the internet and LAN tabs.
         lists.get(INTERNET).add("127.0.0.1:3724");
         lists.get(LAN).add("127.0.0.1:3724");
         writeLists(lists);
         return lists;
      }
      try (BufferedReader in = Files.newBufferedReader(this.serverFile.toPath(), StandardCharsets.UTF_8)) {
         List<String> current = null;
         String line;
         while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("[") && line.endsWith("]")) {
               current = lists.get(line.substring(1, line.length() - 1).toLowerCase());
            } else if (!line.isEmpty() && !line.startsWith("#") && current != null) {
               current.add(line);
            }
         }
      } catch (IOException e) {
         System.out.println("Steam stand-in could not read " + this.serverFile + ": " + e.getMessage());
      }
      return lists;
   }

   private void writeLists(Map<String, List<String>> lists) {
      this.userDir.mkdirs();
      try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(this.serverFile.toPath(), StandardCharsets.UTF_8))) {
         out.println("# Servers of the launcher tabs, one host:port a line.");
         for (Map.Entry<String, List<String>> entry : lists.entrySet()) {
            out.println("[" + entry.getKey() + "]");
            for (String address : entry.getValue()) {
               out.println(address);
            }
         }
      } catch (IOException e) {
         System.out.println("Steam stand-in could not write " + this.serverFile + ": " + e.getMessage());
      }
   }

   /**
    * Asks every server of the list for its status on a worker thread; the answers are handed to
    * the response by runCallbacks(). A new request or cancelServerListRequest() drops the answers
    * of the one before.
    */
   public void requestServerList(String list, ServerListResponse response) {
      requestServers(getServerAddresses(list), response);
   }

   /** The same for a list of addresses. */
   public void requestServers(final List<String> addresses, final ServerListResponse response) {
      final int id = ++this.requestId;
      Thread worker = new Thread(() -> {
         for (String address : addresses) {
            if (id != this.requestId) {
               return;
            }
            try {
               final ServerInfo info = queryServer(address);
               this.callbacks.add(() -> {
                  if (id == this.requestId) {
                     response.serverResponded(info);
                  }
               });
            } catch (IOException | RuntimeException e) {
               System.out.println("Steam stand-in: no answer from " + address + " (" + e.getMessage() + ")");
            }
         }
         this.callbacks.add(() -> {
            if (id == this.requestId) {
               response.refreshComplete();
            }
         });
      }, "Steam stand-in server query");
      worker.setDaemon(true);
      worker.start();
   }

   public void cancelServerListRequest() {
      ++this.requestId;
   }

   /** Hands the answers that have arrived to their responses, on the calling thread. */
   public void runCallbacks() {
      Runnable callback;
      while ((callback = this.callbacks.poll()) != null) {
         callback.run();
      }
   }

   /**
    * The status query: sends [int 1][byte CMD_STATUS_QUERY] and reads [int length][byte
    * CMD_STATUS_REPLY][UTF name][int players][int maxPlayers][UTF version][boolean password].
    */
   public static ServerInfo queryServer(String address) throws IOException {
      int colon = address.lastIndexOf(':');
      String host = address.substring(0, colon);
      int port = Integer.parseInt(address.substring(colon + 1).trim());
      long start = System.nanoTime();
      try (Socket socket = new Socket()) {
         socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
         socket.setSoTimeout(READ_TIMEOUT);
         DataOutputStream out = new DataOutputStream(socket.getOutputStream());
         out.writeInt(1);
         out.writeByte(ProtoConstants.CMD_STATUS_QUERY);
         out.flush();
         DataInputStream in = new DataInputStream(socket.getInputStream());
         in.readInt();
         byte opcode = in.readByte();
         if (opcode != ProtoConstants.CMD_STATUS_REPLY) {
            throw new IOException("unexpected answer " + opcode);
         }
         String name = in.readUTF();
         int players = in.readInt();
         int maxPlayers = in.readInt();
         String version = in.readUTF();
         boolean password = in.readBoolean();
         int ping = (int) ((System.nanoTime() - start) / 1000000L);
         return new ServerInfo(host, port, name, players, maxPlayers, version, password, ping);
      }
   }

   /** Rich presence is only logged here. */
   public void setRichPresence(String key, String value) {
      System.out.println("Steam rich presence: " + key + " = " + value);
   }

   /**
    * Starts the dedicated server Steam would start: the command in dedicated_server.txt in the
    * user folder (one line, run in that folder), if there is one.
    */
   public boolean startDedicatedServer() {
      File commandFile = new File(this.userDir, "dedicated_server.txt");
      if (!commandFile.isFile()) {
         System.out.println("Steam stand-in: no dedicated server installed (" + commandFile + " names its command).");
         return false;
      }
      try {
         String command = new String(Files.readAllBytes(commandFile.toPath()), StandardCharsets.UTF_8).trim();
         ProcessBuilder pb = new ProcessBuilder(command.split("\\s+"));
         pb.directory(this.userDir);
         pb.inheritIO();
         pb.start();
         System.out.println("Steam stand-in: started " + command);
         return true;
      } catch (IOException e) {
         System.out.println("Steam stand-in: could not start the dedicated server: " + e.getMessage());
         return false;
      }
   }

   public void shutdown() {
      cancelServerListRequest();
      this.callbacks.clear();
   }
}
