package com.torrodex.client.startup;

import com.torrodex.client.settings.Profile;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextField;

/**
 * Asks for the player name before connecting.
 */
public class ServerBrowserUsernamePopup {
   protected final ServerBrowserFX serverBrowser;
   protected final Profile profile;

   public ServerBrowserUsernamePopup(ServerBrowserFX serverBrowser, Profile profile) {
      this.serverBrowser = serverBrowser;
      this.profile = profile;
   }

   public void showPopupWithIp(String ip, int port, long longIp, short shortPort, short queryPort, String version) {
      TextField name = nameField();
      String player = askName(ip, port, "Enter the name of the player to join with.", name, name);
      if (player != null) {
         this.serverBrowser.ConnectWithIp(ip, port, longIp, shortPort, queryPort, "", player, false, version);
      }
   }

   /** The name field, filled with the profile's player. */
   protected final TextField nameField() {
      TextField name = new TextField(this.profile.getPlayer() == null ? "" : this.profile.getPlayer());
      name.setId("name");
      return name;
   }

   /**
    * Shows the dialog holding content; OK needs a name over 3 characters, as the browser's own check
    * does. On OK the name is loaded into the profile and returned; otherwise null.
    */
   protected final String askName(String ip, int port, String header, TextField name, Node content) {
      Dialog<ButtonType> dialog = new Dialog<>();
      dialog.initOwner(this.serverBrowser);
      dialog.setTitle("Join " + ip + ":" + port);
      dialog.setHeaderText(header);
      dialog.getDialogPane().setContent(content);
      dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
      dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(name.textProperty().length().lessThanOrEqualTo(3));
      if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
         return null;
      }
      String player = name.getText().trim();
      this.profile.loadPlayer(player);
      return player;
   }
}
