// Stands in for the game server: sign-in, login, a small world, chat echo, popups and job scripts.
package com.torrodex.stubs.gameserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The stand-in game server. Usage:
 * <pre>
 * GameServer PORT [--name NAME] [--password PASSWORD] [--max-players N] [--dev] [--fly] [--script NAME]
 * </pre>
 * It listens on 127.0.0.1:PORT. --dev and --fly grant developer rights and flying in the login
 * reply; --password makes the server ask for one; --max-players is the number of players it lets
 * in; --script plays a job script for every player
 * who logs in. Lines typed on its console are script lines ("run NAME", a message, "wait MS") for
 * every player logged in.
 */
public final class GameServer {
   /** The game clock runs this many times faster than real time. */
   private static final int TIME_SCALE = 8;
   /** The game time at start: day 1, 10 o'clock. */
   private static final long START_GAME_TIME = 86400L + 10 * 3600L;
   private static final long SERVER_TIME_PERIOD = 10000L;

   private final ServerSocket serverSocket;
   private final String name;
   private final String password;
   private final int maxPlayers;
   private final boolean dev;
   private final boolean fly;
   private final String startScript;
   private final Terrain terrain = new Terrain();
   private final List<Session> sessions = new CopyOnWriteArrayList<>();
   private final long startMillis = System.currentTimeMillis();
   private final Timer clock = new Timer("Server time", true);
   private int sessionCount;

   /** Listens on 127.0.0.1:port (0 for any free port); start() accepts the clients. */
   public GameServer(int port, String name, String password, int maxPlayers, boolean dev, boolean fly, String startScript)
         throws IOException {
      this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
      this.name = name;
      this.password = password;
      this.maxPlayers = maxPlayers;
      this.dev = dev;
      this.fly = fly;
      this.startScript = startScript;
   }

   public static void main(String[] args) throws IOException {
      int port = -1;
      String name = "Stand-in";
      String password = null;
      int maxPlayers = 100;
      boolean dev = false;
      boolean fly = false;
      String script = null;
      for (int i = 0; i < args.length; i++) {
         switch (args[i]) {
            case "--name":
               name = args[++i];
               break;
            case "--password":
               password = args[++i];
               break;
            case "--max-players":
               maxPlayers = Integer.parseInt(args[++i]);
               break;
            case "--dev":
               dev = true;
               break;
            case "--fly":
               fly = true;
               break;
            case "--script":
               script = args[++i];
               break;
            default:
               port = Integer.parseInt(args[i]);
         }
      }
      if (port < 0) {
         System.out.println("Usage: GameServer PORT [--name NAME] [--password PASSWORD] [--max-players N] [--dev] [--fly]"
               + " [--script NAME]");
         return;
      }
      GameServer server = new GameServer(port, name, password, maxPlayers, dev, fly, script);
      server.start();
      System.out.println("Stand-in game server " + name + " on 127.0.0.1:" + server.getPort());
      server.readConsole();
   }

   /** Accepts clients on a thread of its own and starts the clock messages. */
   public void start() {
      Thread acceptor = new Thread(this::accept, "Stand-in server " + getPort());
      acceptor.start();
      clock.schedule(new TimerTask() {
         @Override
         public void run() {
            for (Session session : sessions) {
               if (session.isLoggedIn()) {
                  try {
                     session.sendServerTime();
                  } catch (IOException e) {
                     session.close();
                  }
               }
            }
         }
      }, SERVER_TIME_PERIOD, SERVER_TIME_PERIOD);
   }

   private void accept() {
      try {
         while (true) {
            Socket socket = serverSocket.accept();
            Session session = new Session(this, socket, ++sessionCount);
            sessions.add(session);
            Thread thread = new Thread(session, "Stand-in client " + sessionCount);
            thread.setDaemon(true);
            thread.start();
         }
      } catch (IOException e) {
         System.out.println("Stand-in server stopped: " + e.getMessage());
      }
   }

   /** Stops listening and closes every client connection. */
   public void close() throws IOException {
      clock.cancel();
      serverSocket.close();
      for (Session session : sessions) {
         session.close();
      }
   }

   private void readConsole() throws IOException {
      BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      String line;
      while ((line = console.readLine()) != null) {
         for (Session session : sessions) {
            if (session.isLoggedIn()) {
               try {
                  if (line.startsWith("run ")) {
                     session.play(line.substring(4).trim());
                  } else {
                     session.runLine(line);
                  }
               } catch (IOException | RuntimeException e) {
                  System.out.println("Console line failed: " + e);
               }
            }
         }
      }
   }

   void remove(Session session) {
      sessions.remove(session);
   }

   public int getPort() {
      return serverSocket.getLocalPort();
   }

   String getName() {
      return name;
   }

   /** The server password, or null when none is asked for. */
   String getPassword() {
      return password;
   }

   int getMaxPlayers() {
      return maxPlayers;
   }

   int getPlayerCount() {
      int count = 0;
      for (Session session : sessions) {
         if (session.isLoggedIn()) {
            count++;
         }
      }
      return count;
   }

   boolean isDev() {
      return dev;
   }

   boolean canFly() {
      return fly;
   }

   String getStartScript() {
      return startScript;
   }

   Terrain getTerrain() {
      return terrain;
   }

   /** Game seconds now. */
   long getGameTime() {
      return START_GAME_TIME + (System.currentTimeMillis() - startMillis) * TIME_SCALE / 1000L;
   }
}
