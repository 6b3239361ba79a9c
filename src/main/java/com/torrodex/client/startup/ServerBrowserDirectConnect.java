/*
 * Shows a JavaFX dialog for host, port and optional server password, then connects the server
 * browser to that address. loadOptions fills the fields before show; otherwise they keep the text
 * from the last use. On OK, show parses the port and resolves the host to a numeric address. It
 * then stores host and port in the options and saves the profile config before calling
 * ConnectWithIp. Input that cannot be parsed only shows an error alert, so nothing is stored or
 * connected.
 */
package com.torrodex.client.startup;

import com.torrodex.client.options.Options;
import com.torrodex.client.settings.Profile;
import com.torrodex.shared.constants.SteamVersion;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * Dialog of the launcher asking for an address and port to connect to directly (a server that is
 * in no list). The address is kept in the options connectByIpIp and connectByIpPort.
 */
public class ServerBrowserDirectConnect {
   private final ServerBrowserFX serverBrowser;
   private final TextField ip = new TextField();
   private final TextField port = new TextField();
   private final PasswordField password = new PasswordField();

   public ServerBrowserDirectConnect(ServerBrowserFX serverBrowser) {
      this.serverBrowser = serverBrowser;
      this.ip.setId("ip");
      this.port.setId("port");
      this.password.setId("password");
   }

   /** Fills the fields from the last address used. */
   public void loadOptions() {
      this.ip.setText(Options.connectByIpIp.value());
      this.port.setText(Options.connectByIpPort.value());
      this.password.setText("");
   }

   public void show() {
      Dialog<ButtonType> dialog = new Dialog<>();
      dialog.initOwner(this.serverBrowser);
      dialog.setTitle("Direct connect");
      dialog.setHeaderText("Connect to a server by its address.");
      GridPane grid = new GridPane();
      grid.setHgap(8);
      grid.setVgap(8);
      grid.addRow(0, new Label("Address:"), this.ip);
      grid.addRow(1, new Label("Port:"), this.port);
      grid.addRow(2, new Label("Password:"), this.password);
      dialog.getDialogPane().setContent(grid);
      dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
      // OK stays disabled while the address or port field has no text; the password may stay
      // empty.
      dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty()
            .bind(this.ip.textProperty().isEmpty().or(this.port.textProperty().isEmpty()));
      // Closing the dialog without a button gives an empty result, which is treated as Cancel.
      if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
         return;
      }
      String host = this.ip.getText().trim();
      long longIp;
      int portNumber;
      try {
         // The port is parsed before the host lookup, so a bad port is reported without resolving
         // the host.
         portNumber = Integer.parseInt(this.port.getText().trim());
         longIp = 0;
         for (byte b : InetAddress.getByName(host).getAddress()) {
            longIp = (longIp << 8) | (b & 0xFF);
         }
      } catch (NumberFormatException | UnknownHostException e) {
         Alert alert = new Alert(Alert.AlertType.ERROR);
         alert.setHeaderText("Not a server address");
         alert.setContentText(host + ":" + this.port.getText() + " is not an address and port.");
         alert.showAndWait();
         return;
      }
      // Only input that parsed is stored, and the port is stored as the parsed number, so " 0080"
      // is saved as "80".
      Options.connectByIpIp.setString(host);
      Options.connectByIpPort.setString(String.valueOf(portNumber));
      Profile.getProfile().storeConfig();
      // A non-empty password sets the browser's password flag. The port also goes in as two
      // shorts, so port 40000 becomes -25536; SteamHandler.address masks with 0xFFFF to get 40000
      // back.
      String serverPassword = this.password.getText();
      // A server in no list has told nothing about its version, so this client's is assumed.
      this.serverBrowser.ConnectWithIp(host, portNumber, longIp, (short) portNumber, (short) portNumber, serverPassword, "",
            !serverPassword.isEmpty(), SteamVersion.getCurrentVersion().toString());
   }
}
