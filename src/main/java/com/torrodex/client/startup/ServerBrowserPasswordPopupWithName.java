package com.torrodex.client.startup;

import com.torrodex.client.settings.Profile;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * Asks for the password of a server and the player name before connecting.
 */
public class ServerBrowserPasswordPopupWithName {
   private final ServerBrowserFX serverBrowser;
   private final Profile profile;

   public ServerBrowserPasswordPopupWithName(ServerBrowserFX serverBrowser, Profile profile) {
      this.serverBrowser = serverBrowser;
      this.profile = profile;
   }

   /** OK needs a name over 3 characters, as the browser's own check does. */
   public void showPopupWithIp(String ip, int port, long longIp, short shortPort, short queryPort, String version) {
      Dialog<ButtonType> dialog = new Dialog<>();
      dialog.initOwner(this.serverBrowser);
      dialog.setTitle("Join " + ip + ":" + port);
      dialog.setHeaderText("This server is locked. Enter your player name and its password.");
      TextField name = new TextField(this.profile.getPlayer() == null ? "" : this.profile.getPlayer());
      name.setId("name");
      PasswordField password = new PasswordField();
      password.setId("password");
      GridPane grid = new GridPane();
      grid.setHgap(8);
      grid.setVgap(8);
      grid.addRow(0, new Label("Name:"), name);
      grid.addRow(1, new Label("Password:"), password);
      dialog.getDialogPane().setContent(grid);
      dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
      dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(name.textProperty().length().lessThanOrEqualTo(3));
      if (dialog.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
         String player = name.getText().trim();
         this.profile.loadPlayer(player);
         this.serverBrowser.ConnectWithIp(ip, port, longIp, shortPort, queryPort, password.getText(), player, true, version);
      }
   }
}
