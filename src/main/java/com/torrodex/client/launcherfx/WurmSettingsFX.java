package com.torrodex.client.launcherfx;

import com.torrodex.client.settings.Profile;
import com.torrodex.client.startup.OptionsView;
import com.torrodex.client.startup.ServerBrowserFX;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javafx.application.Platform;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The settings window of the launcher, and the store of key bindings. The store is static, as the
 * game thread uses it with no window open. The window shows the option widgets (Swing) of the
 * current config in an OptionsView; Save stores them in the config, New config stores them in a
 * new config of the given name, which the launcher then shows and selects.
 */
public class WurmSettingsFX {
   private static WurmSettingsFX instance;
   /** Bound command (an action name or a quoted command) by key name in upper case. */
   private static final Map<String, String> keybinds = new LinkedHashMap<>();
   /** Key names as they were written, by key name in upper case. */
   private static final Map<String, String> keyNames = new LinkedHashMap<>();
   private static File keybindsFile;

   private ServerBrowserFX launcherWindow;
   private JFrame frame;
   private OptionsView optionsView;

   private WurmSettingsFX() {
   }

   /**
    * @param create whether to create the window when there is none yet
    */
   public static synchronized WurmSettingsFX getInstance(boolean create) {
      if (instance == null && create) {
         instance = new WurmSettingsFX();
      }
      return instance;
   }

   public void setLauncherWindow(ServerBrowserFX launcherWindow) {
      this.launcherWindow = launcherWindow;
   }

   /**
    * Fills the window again from the current profile and config.
    */
   public void restart() {
      SwingUtilities.invokeLater(() -> {
         if (this.frame != null) {
            this.optionsView.load();
         }
      });
   }

   public void show() {
      SwingUtilities.invokeLater(() -> {
         if (this.frame == null) {
            buildFrame();
         }
         this.optionsView.load();
         this.frame.setVisible(true);
         this.frame.toFront();
      });
   }

   private void buildFrame() {
      this.frame = new JFrame("Settings");
      this.frame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
      this.optionsView = new OptionsView(null);
      JButton save = new JButton("Save");
      save.addActionListener(e -> {
         this.optionsView.save();
         this.frame.setVisible(false);
      });
      JButton newConfig = new JButton("New config");
      newConfig.addActionListener(e -> {
         String name = JOptionPane.showInputDialog(this.frame, "Name of the new config:");
         if (name != null && !name.trim().isEmpty()) {
            Profile.getProfile().loadConfig(name.trim());
            this.optionsView.save();
            Platform.runLater(this.launcherWindow::updateConfigSelection);
         }
      });
      JButton cancel = new JButton("Cancel");
      cancel.addActionListener(e -> this.frame.setVisible(false));
      JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      buttons.add(newConfig);
      buttons.add(save);
      buttons.add(cancel);
      this.frame.getContentPane().add(this.optionsView, BorderLayout.CENTER);
      this.frame.getContentPane().add(buttons, BorderLayout.SOUTH);
      this.frame.setSize(720, 620);
      this.frame.setLocationRelativeTo(null);
   }

   /**
    * Reads the key bindings file ("bind key command" lines) into the store.
    */
   public static synchronized void loadAllKeybinds(File file) {
      keybindsFile = file;
      keybinds.clear();
      keyNames.clear();
      try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
         String line;
         while ((line = in.readLine()) != null) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length == 3 && parts[0].equalsIgnoreCase("bind")) {
               put(parts[2], parts[1]);
            }
         }
      } catch (IOException e) {
         System.out.println("Could not read the key bindings " + file + ": " + e.getMessage());
      }
   }

   /**
    * Writes the store back to the file it was loaded from.
    */
   public static synchronized void saveAllKeybinds() {
      if (keybindsFile == null) {
         return;
      }
      try (PrintStream out = new PrintStream(keybindsFile, StandardCharsets.UTF_8)) {
         out.println("// Key bindings: one \"bind <key> <action or \"command\">\" a line.");
         for (Map.Entry<String, String> entry : keybinds.entrySet()) {
            out.println("bind " + keyNames.get(entry.getKey()) + " " + entry.getValue());
         }
      } catch (IOException e) {
         System.out.println("Could not write the key bindings " + keybindsFile + ": " + e.getMessage());
      }
   }

   /**
    * Binds the key to the event (an empty event unbinds it).
    *
    * @param save whether to write the file at once
    */
   public static synchronized void addKeybind(String event, String key, boolean save) {
      put(event, key);
      if (save) {
         saveAllKeybinds();
      }
   }

   private static void put(String event, String key) {
      String id = key.toUpperCase(Locale.ENGLISH);
      if (event.trim().isEmpty()) {
         keybinds.remove(id);
         keyNames.remove(id);
      } else {
         keybinds.put(id, event.trim());
         keyNames.put(id, key);
      }
   }
}
