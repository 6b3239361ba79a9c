/*
 * Starts three local servers that answer the status query and writes a servers.txt under
 * PlayerFiles that lists them, then starts JavaFX, opens the launcher through WurmMain.Launcher
 * and waits for the ServerBrowserFX window's first refresh to finish. The tests share that window
 * and the files, so @Order fixes the sequence: listing and tabs, filters, favourites, connect
 * checks, a connect request at start, the dedicated checkbox, a new config, and finally a direct
 * connect that closes the browser. Every UI access goes through onFx on the FX thread, and waitFor
 * polls until the asynchronous refreshes settle.
 */
package com.torrodex.client.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.launcherfx.WurmMain;
import com.torrodex.client.settings.Profile;
import com.torrodex.client.steam.SteamHandler;
import com.torrodex.client.steam.SteamServerFX;
import com.torrodex.shared.constants.ProtoConstants;
import com.torrodex.shared.constants.SteamVersion;
import com.torrodex.stubs.steam.SteamClient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The launcher as WurmMain opens it, over the Steam stand-in and servers answering the status
 * query on local ports.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerBrowserFXTest {
   /**
    * Matches the client's own version, so Alpha and Bravo pass the version check while Charlie's
    * "0.1.0" fails it.
    */
   private static final String VERSION = SteamVersion.getCurrentVersion().toString();
   private static String alpha;
   private static String locked;
   private static String old;
   private static ServerBrowserFX browser;

   @BeforeAll
   static void openLauncher() throws Exception {
      // Alpha is 3 / 10 and open, Bravo is full at 10 / 10 and locked, and Charlie is empty at 0 /
      // 20 with an old version; these differences are what the filter test relies on.
      alpha = statusServer("Alpha", 3, 10, VERSION, false);
      locked = statusServer("Bravo Locked", 10, 10, VERSION, true);
      old = statusServer("Charlie Old", 0, 20, "0.1.0", false);
      File servers = new File("PlayerFiles", "servers.txt");
      servers.getParentFile().mkdirs();
      // Alpha appears in both the internet and lan sections, while favourites and history start
      // out empty.
      Files.write(servers.toPath(), ("[internet]\n" + alpha + "\n" + locked + "\n" + old + "\n[lan]\n" + alpha + "\n[favorites]\n[history]\n")
            .getBytes(StandardCharsets.UTF_8));
      try {
         // Platform.startup throws IllegalStateException if the toolkit has already been started
         // in this JVM.
         Platform.startup(() -> { });
      } catch (IllegalStateException alreadyStarted) {
         // started by another test class
      }
      onFx(() -> {
         new WurmMain.Launcher().start(null);
         return null;
      });
      browser = onFx(() -> (ServerBrowserFX) Window.getWindows().stream().filter(w -> w instanceof ServerBrowserFX).findFirst().get());
      // The first refresh counts as done only when no refresh is running and all three internet
      // servers are listed.
      waitFor(() -> onFx(() -> browser.getCurrentRefreshing() == ServerBrowserFX.Refreshing.None && browser.dataInternet.size() == 3));
   }

   private static String browserLabel() {
      return ((javafx.scene.control.Label) browser.getScene().lookup("#refreshingStatusLabel")).getText();
   }

   /**
    * Answers one status query per connection, as the game server does; on a port below 32768, as
    * the browser reads ports as shorts.
    */
   private static String statusServer(String name, int players, int max, String version, boolean password) throws Exception {
      ServerSocket socket = null;
      // The first port tried lies between 20000 and 24999 depending on the process id, and each
      // port that is in use moves on to the next.
      for (int port = 20000 + (int) (ProcessHandle.current().pid() % 5000); socket == null; port++) {
         try {
            // The socket binds to the loopback address only, with a backlog of 50.
            socket = new ServerSocket(port, 50, java.net.InetAddress.getLoopbackAddress());
         } catch (java.io.IOException inUse) {
            // try the next one
         }
      }
      final ServerSocket server = socket;
      Thread thread = new Thread(() -> {
         while (true) {
            // Each connection gets one reply: the request's leading int is read and ignored, and
            // the next byte must be the status query command.
            try (Socket client = server.accept()) {
               DataInputStream in = new DataInputStream(client.getInputStream());
               in.readInt();
               assertEquals(ProtoConstants.CMD_STATUS_QUERY, in.readByte());
               DataOutputStream out = new DataOutputStream(client.getOutputStream());
               // The payload is built in memory first so that its size can be written ahead of it.
               // For Alpha, with a version string of n bytes, that size is 1 + (2 + 5) + 4 + 4 +
               // (2 + n) + 1 = 19 + n.
               java.io.ByteArrayOutputStream frame = new java.io.ByteArrayOutputStream();
               DataOutputStream payload = new DataOutputStream(frame);
               payload.writeByte(ProtoConstants.CMD_STATUS_REPLY);
               payload.writeUTF(name);
               payload.writeInt(players);
               payload.writeInt(max);
               payload.writeUTF(version);
               payload.writeBoolean(password);
               out.writeInt(frame.size());
               frame.writeTo(out);
               out.flush();
            } catch (Exception e) {
               // Any exception, including a failing accept, ends this server's loop.
               return;
            }
         }
      });
      // A daemon thread does not keep the JVM alive once the tests end.
      thread.setDaemon(true);
      thread.start();
      return "127.0.0.1:" + socket.getLocalPort();
   }

   /**
    * Runs the task on the FX thread and returns its result, or throws if it failed or did not
    * finish within 20 s. Calling it from the FX thread itself would block that thread until the
    * timeout, because the posted task could never run.
    */
   static <T> T onFx(Callable<T> task) throws Exception {
      CompletableFuture<T> result = new CompletableFuture<>();
      Platform.runLater(() -> {
         try {
            result.complete(task.call());
         } catch (Throwable e) {
            result.completeExceptionally(e);
         }
      });
      return result.get(20, TimeUnit.SECONDS);
   }

   interface Check {
      boolean test() throws Exception;
   }

   /**
    * Polls up to 200 times at 50 ms intervals, about 10 s in all; an exception thrown by the check
    * ends the wait at once.
    */
   static void waitFor(Check check) throws Exception {
      for (int i = 0; i < 200; i++) {
         if (check.test()) {
            return;
         }
         Thread.sleep(50);
      }
      throw new AssertionError("timed out");
   }

   /** The dialog whose header starts with the text, once it shows. */
   static DialogPane dialog(String header) throws Exception {
      // A one-element array lets the lambda hand back the pane, because locals used inside a
      // lambda must be effectively final.
      DialogPane[] found = new DialogPane[1];
      waitFor(() -> onFx(() -> {
         for (Window w : Window.getWindows()) {
            if (w.getScene() != null && w.getScene().getRoot() instanceof DialogPane) {
               DialogPane pane = (DialogPane) w.getScene().getRoot();
               if (pane.getHeaderText() != null && pane.getHeaderText().startsWith(header)) {
                  found[0] = pane;
                  return true;
               }
            }
         }
         return false;
      }));
      return found[0];
   }

   static void press(DialogPane pane, ButtonType button) throws Exception {
      onFx(() -> {
         ((Button) pane.lookupButton(button)).fire();
         return null;
      });
   }

   /**
    * Selects the internet row with that address and fails if no such row is listed.
    */
   private static SteamServerFX select(String address) throws Exception {
      return onFx(() -> {
         for (SteamServerFX server : browser.tableViewInternet.getItems()) {
            if (server.getIpAdress().equals(address)) {
               browser.tableViewInternet.getSelectionModel().select(server);
               return server;
            }
         }
         throw new AssertionError(address + " not listed");
      });
   }

   private static void setName(String name) throws Exception {
      onFx(() -> {
         ((javafx.scene.control.ComboBox<String>) browser.getScene().lookup("#userNameBox")).setValue(name);
         return null;
      });
   }

   @Test
   @Order(1)
   void tabsListTheServersOfTheirList() throws Exception {
      assertTrue(onFx(() -> browser.isShowing()));
      assertEquals("Refresh complete", onFx(ServerBrowserFXTest::browserLabel));
      SteamServerFX row = select(locked);
      assertEquals("Bravo Locked", row.getServerName());
      // The players column shows the current and maximum counts separated by " / ".
      assertEquals("10 / 10", row.getServerPlayers());
      assertNotNull(row.getPasswordImage());
      onFx(() -> {
         // Tab 1 is the lan list; selecting it starts a refresh that ends with only Alpha.
         browser.ServerTabPane.getSelectionModel().select(1);
         return null;
      });
      waitFor(() -> onFx(() -> browser.dataLan.size() == 1 && browser.getCurrentRefreshing() == ServerBrowserFX.Refreshing.None));
      onFx(() -> {
         browser.ServerTabPane.getSelectionModel().select(0);
         // After cancelling, the refresh button must be enabled again and no refresh may be
         // running.
         browser.CancelRefresh();
         return null;
      });
      assertTrue(onFx(() -> !browser.RefreshButton.isDisabled() && browser.getCurrentRefreshing() == ServerBrowserFX.Refreshing.None));
      onFx(() -> {
         browser.Refresh();
         return null;
      });
      // Waits for the fresh refresh to finish so that the next test starts from three settled
      // rows.
      waitFor(() -> onFx(() -> browser.dataInternet.size() == 3 && browser.getCurrentRefreshing() == ServerBrowserFX.Refreshing.None));
   }

   @Test
   @Order(2)
   void everyFilterHidesItsRows() throws Exception {
      // "alp" matches "Alpha" regardless of case. The full filter hides Bravo, the empty filter
      // hides Charlie, the password filter hides Bravo, the version filter hides Charlie, and "<
      // 350" keeps all three local servers.
      assertEquals("[Alpha]", filtered(() -> browser.NameFilter.setText("alp")));
      assertEquals("[Alpha, Charlie Old]", filtered(() -> browser.ServerFullCheckBox.setSelected(true)));
      assertEquals("[Alpha, Bravo Locked]", filtered(() -> browser.ServerEmptyCheckBox.setSelected(true)));
      assertEquals("[Alpha, Charlie Old]", filtered(() -> browser.ServerPasswordCheckBox.setSelected(true)));
      assertEquals("[Alpha, Bravo Locked]", filtered(() -> browser.ServerVersionCheckBox.setSelected(true)));
      assertEquals("[Alpha, Bravo Locked, Charlie Old]", filtered(() -> browser.PingFilterComboBox.setValue("< 350")));
   }

   /** Applies one filter setting alone and gives the names still shown. */
   private static String filtered(Runnable setting) throws Exception {
      return onFx(() -> {
         browser.NameFilter.setText("");
         browser.ServerFullCheckBox.setSelected(false);
         browser.ServerEmptyCheckBox.setSelected(false);
         browser.ServerPasswordCheckBox.setSelected(false);
         browser.ServerVersionCheckBox.setSelected(false);
         browser.PingFilterComboBox.setValue("All");
         setting.run();
         browser.FilterAllServers();
         java.util.List<String> names = new java.util.ArrayList<>();
         browser.filteredInternet.forEach(s -> names.add(s.getServerName()));
         // Sorting by natural order makes the result independent of the table's row order.
         names.sort(null);
         browser.NameFilter.setText("");
         browser.ServerFullCheckBox.setSelected(false);
         browser.ServerEmptyCheckBox.setSelected(false);
         browser.ServerPasswordCheckBox.setSelected(false);
         browser.ServerVersionCheckBox.setSelected(false);
         browser.PingFilterComboBox.setValue("All");
         browser.FilterAllServers();
         return names.toString();
      });
   }

   @Test
   @Order(3)
   void favouritesAndHistoryPersistInTheServerFile() throws Exception {
      select(alpha);
      onFx(() -> {
         browser.AddServerToFavorite();
         return null;
      });
      // A new SteamClient reading PlayerFiles shows that the favourite was written to servers.txt
      // straight away.
      assertEquals(java.util.List.of(alpha), new SteamClient(new File("PlayerFiles")).getServerAddresses(SteamClient.FAVORITES));
      onFx(() -> {
         // Tab 2 is the favourites list, which refreshes to the one favourite.
         browser.ServerTabPane.getSelectionModel().select(2);
         return null;
      });
      waitFor(() -> onFx(() -> browser.dataFavorite.size() == 1 && browser.getCurrentRefreshing() == ServerBrowserFX.Refreshing.None));
      onFx(() -> {
         browser.tableViewFavorite.getSelectionModel().select(0);
         // layout creates the row cells that lookupAll searches below.
         browser.tableViewFavorite.layout();
         return null;
      });
      // The row menu of the favourites tab removes the favourite.
      onFx(() -> {
         for (javafx.scene.Node node : browser.tableViewFavorite.lookupAll(".table-row-cell")) {
            javafx.scene.control.TableRow<?> row = (javafx.scene.control.TableRow<?>) node;
            if (!row.isEmpty()) {
               // The first item of a filled row's context menu removes that favourite.
               row.getContextMenu().getItems().get(0).fire();
               return null;
            }
         }
         throw new AssertionError("no row");
      });
      assertTrue(new SteamClient(new File("PlayerFiles")).getServerAddresses(SteamClient.FAVORITES).isEmpty());
      waitFor(() -> onFx(() -> browser.getCurrentRefreshing() == ServerBrowserFX.Refreshing.None));
      onFx(() -> {
         browser.ServerTabPane.getSelectionModel().select(0);
         return null;
      });
      // Returns to the internet tab and waits for it to settle, as the later tests expect.
      waitFor(() -> onFx(() -> browser.dataInternet.size() == 3 && browser.getCurrentRefreshing() == ServerBrowserFX.Refreshing.None));
   }

   @Test
   @Order(4)
   void connectChecksNameVersionAndPassword() throws Exception {
      setName("Bob");
      select(alpha);
      // Connect is posted with runLater and not awaited, so the test thread stays free to find and
      // answer the dialog it opens.
      Platform.runLater(browser::Connect);
      press(dialog("Name is too short"), ButtonType.OK);

      setName("Bobby");
      select(old);
      Platform.runLater(browser::Connect);
      press(dialog("Version mismatch"), ButtonType.OK);

      select(locked);
      Platform.runLater(browser::Connect);
      // Cancelling the password prompt must leave the locked server out of the history list.
      press(dialog("This server is locked"), ButtonType.CANCEL);
      assertFalse(new SteamClient(new File("PlayerFiles")).getServerAddresses(SteamClient.HISTORY).contains(locked));
   }

   @Test
   @Order(5)
   void connectRequestAtStartAsksForTheName() throws Exception {
      // The "+connect" arguments are set before the handler is built and linked, and cleared right
      // after, so only this handler sees the request.
      SteamClient.setLaunchArguments(new String[] { "+connect", alpha });
      SteamHandler handler = new SteamHandler();
      handler.setServerBrowser(browser);
      SteamClient.setLaunchArguments(new String[0]);
      waitFor(() -> {
         // update is polled until the name prompt appears.
         handler.update();
         return onFx(() -> Window.getWindows().stream().anyMatch(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane
               && ((DialogPane) w.getScene().getRoot()).getHeaderText().startsWith("Enter the name")));
      });
      press(dialog("Enter the name"), ButtonType.CANCEL);
   }

   @Test
   @Order(6)
   void dedicatedChoiceIsKeptInTheConfig() throws Exception {
      onFx(() -> {
         // fire toggles the checkbox, and gamesettings.txt must already hold the new state.
         browser.IsDedicatedServerCheckBox.fire();
         return null;
      });
      Profile profile = Profile.getProfile();
      String settings = new String(Files.readAllBytes(new File(profile.getConfigDir(), "gamesettings.txt").toPath()), StandardCharsets.UTF_8);
      assertTrue(settings.contains("start_dedicated_server=" + onFx(() -> browser.IsDedicatedServerCheckBox.isSelected())));
   }

   @Test
   @Order(7)
   void configMadeInTheSettingsWindowIsChosen() throws Exception {
      String name = "fresh" + ProcessHandle.current().pid();
      // The settings window is Swing, so its buttons are found and clicked through AWT and the
      // Swing event thread rather than JavaFX.
      Platform.runLater(browser::launchSettings);
      JButton[] newConfig = new JButton[1];
      waitFor(() -> (newConfig[0] = swingButton("New config")) != null);
      SwingUtilities.invokeLater(newConfig[0]::doClick);
      JButton[] ok = new JButton[1];
      waitFor(() -> (ok[0] = swingButton("OK")) != null);
      // invokeAndWait types the name and then clicks OK on the Swing event thread, in that order,
      // before the test continues.
      SwingUtilities.invokeAndWait(() -> {
         ((JTextField) swingFind(ok[0].getRootPane(), JTextField.class)).setText(name);
         ok[0].doClick();
      });
      javafx.scene.control.ComboBox<?> configBox = onFx(() -> (javafx.scene.control.ComboBox<?>) browser.getScene().lookup("#userConfigBox"));
      // The new config must be both the selected value and one of the combo box's items.
      waitFor(() -> onFx(() -> name.equals(configBox.getValue()) && configBox.getItems().contains(name)));
      assertEquals(name, Profile.getProfile().getConfig());
      assertTrue(new File(Profile.getProfile().getConfigDir(), "gamesettings.txt").isFile());
   }

   /** The button of the text in a showing Swing window, or null. */
   private static JButton swingButton(String text) {
      // Only windows that are showing are searched.
      for (java.awt.Window w : java.awt.Window.getWindows()) {
         java.awt.Component found = w.isShowing() ? swingFind(w, JButton.class, text) : null;
         if (found != null) {
            return (JButton) found;
         }
      }
      return null;
   }

   /**
    * Searches depth first. With no text given it matches any component of the type; with text it
    * casts to AbstractButton, so text may only be passed together with a button type.
    */
   private static java.awt.Component swingFind(java.awt.Container root, Class<?> type, String... text) {
      for (java.awt.Component c : root.getComponents()) {
         if (type.isInstance(c) && (text.length == 0 || text[0].equals(((javax.swing.AbstractButton) c).getText()))) {
            return c;
         }
         java.awt.Component found = c instanceof java.awt.Container ? swingFind((java.awt.Container) c, type, text) : null;
         if (found != null) {
            return found;
         }
      }
      return null;
   }

   @Test
   @Order(8)
   void directConnectHandsOverToTheGame() throws Exception {
      setName("Bobby");
      Platform.runLater(browser::ConnectToOfflineServer);
      DialogPane pane = dialog("Connect to a server by its address");
      // The port is the part of Alpha's address after the colon.
      int port = Integer.parseInt(alpha.substring(alpha.indexOf(':') + 1));
      onFx(() -> {
         ((TextField) pane.lookup("#ip")).setText("127.0.0.1");
         ((TextField) pane.lookup("#port")).setText(String.valueOf(port));
         return null;
      });
      press(pane, ButtonType.OK);
      // A non-null profile manager is the sign, for this test, that the launcher has handed over
      // to the game.
      waitFor(() -> WurmClientBase.getProfileManager() != null);
      assertEquals("127.0.0.1", WurmMain.getServerIp());
      assertEquals(port, WurmMain.getServerPort());
      assertEquals(alpha, new SteamClient(new File("PlayerFiles")).getServerAddresses(SteamClient.HISTORY).get(0));
      // The browser closes on hand-over, which is why this test has to run last.
      assertFalse(onFx(() -> browser.isShowing()));
      assertEquals(String.valueOf(port), com.torrodex.client.options.Options.connectByIpPort.value());
   }
}
