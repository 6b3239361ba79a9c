/*
 * Adds a password field to the name popup. Name and password go in one grid, and askName shows the
 * dialog, enforces the name length rule on OK and loads the name into the profile. The connect
 * then goes ahead with the locked flag set to true.
 */
package com.torrodex.client.startup;

import com.torrodex.client.settings.Profile;

import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * Asks for the password of a server and the player name before connecting.
 */
public class ServerBrowserPasswordPopupWithName extends ServerBrowserUsernamePopup {

   public ServerBrowserPasswordPopupWithName(ServerBrowserFX serverBrowser, Profile profile) {
      super(serverBrowser, profile);
   }

   @Override
   public void showPopupWithIp(String ip, int port, long longIp, short shortPort, short queryPort, String version) {
      TextField name = nameField();
      PasswordField password = new PasswordField();
      password.setId("password");
      GridPane grid = new GridPane();
      grid.setHgap(8);
      grid.setVgap(8);
      grid.addRow(0, new Label("Name:"), name);
      grid.addRow(1, new Label("Password:"), password);
      // The grid becomes the dialog content while the name field alone drives the OK binding; a
      // null result means the dialog was cancelled.
      String player = askName(ip, port, "This server is locked. Enter your player name and its password.", name, grid);
      if (player != null) {
         // The password is read after the dialog closes and may be empty, since the OK rule checks
         // only the name.
         this.serverBrowser.ConnectWithIp(ip, port, longIp, shortPort, queryPort, password.getText(), player, true, version);
      }
   }
}
