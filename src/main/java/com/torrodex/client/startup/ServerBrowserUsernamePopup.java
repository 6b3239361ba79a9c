package com.torrodex.client.startup;

import com.torrodex.client.settings.Profile;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextField;

/**
 * Asks for the player name before connecting.
 */
public class ServerBrowserUsernamePopup {
   private final ServerBrowserFX serverBrowser;
   private final Profile profile;

   public ServerBrowserUsernamePopup(ServerBrowserFX serverBrowser, Profile profile) {
      this.serverBrowser = serverBrowser;
      this.profile = profile;
   }

   /** OK needs a name over 3 characters, as the browser's own check does. */
   public void showPopupWithIp(String ip, int port, long longIp, short shortPort, short queryPort, String version) {
      Dialog<ButtonType> dialog = new Dialog<>();
      dialog.initOwner(this.serverBrowser);
      dialog.setTitle("Join " + ip + ":" + port);
      dialog.setHeaderText("Enter the name of the player to join with.");
      TextField name = new TextField(this.profile.getPlayer() == null ? "" : this.profile.getPlayer());
      name.setId("name");
      dialog.getDialogPane().setContent(name);
      dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
      dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(name.textProperty().length().lessThanOrEqualTo(3));
      if (dialog.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
         String player = name.getText().trim();
         this.profile.loadPlayer(player);
         this.serverBrowser.ConnectWithIp(ip, port, longIp, shortPort, queryPort, "", player, false, version);
      }
   }
}
