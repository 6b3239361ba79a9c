/*
 * Shows one password dialog, owned by the server browser, and hands the typed password to one of
 * two browser calls. ConnectWithPassword connects to the row selected in a table. ConnectWithIp
 * connects to a known address and sets the locked flag to true. Cancel connects nothing.
 */
package com.torrodex.client.startup;

import com.torrodex.client.steam.SteamServerFX;

import java.util.Optional;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableView;

/**
 * Asks for the password of a server before connecting.
 */
public class ServerBrowserPasswordPopup {
   private final ServerBrowserFX serverBrowser;

   public ServerBrowserPasswordPopup(ServerBrowserFX serverBrowser) {
      this.serverBrowser = serverBrowser;
   }

   /** For the server selected in the table. */
   public void showPopup(TableView<SteamServerFX> tableView) {
      askPassword().ifPresent(password -> this.serverBrowser.ConnectWithPassword(tableView, password, ""));
   }

   public void showPopupWithIp(String ip, int port, long longIp, short shortPort, short queryPort, String version) {
      // The player name argument is passed empty here, unlike in the popup that also asks for a
      // name.
      askPassword().ifPresent(
            password -> this.serverBrowser.ConnectWithIp(ip, port, longIp, shortPort, queryPort, password, "", true, version));
   }

   private Optional<String> askPassword() {
      Dialog<String> dialog = new Dialog<>();
      dialog.initOwner(this.serverBrowser);
      dialog.setTitle("Server password");
      dialog.setHeaderText("This server is locked. Enter its password.");
      PasswordField password = new PasswordField();
      password.setId("password");
      dialog.getDialogPane().setContent(password);
      dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
      // OK maps to the typed text, which may be empty; any other button maps to null, which
      // showAndWait turns into an empty Optional, so ifPresent skips the connect.
      dialog.setResultConverter(button -> button == ButtonType.OK ? password.getText() : null);
      return dialog.showAndWait();
   }
}
