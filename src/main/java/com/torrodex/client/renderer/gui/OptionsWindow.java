package com.torrodex.client.renderer.gui;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.console.WurmConsole;
import com.torrodex.client.launcherfx.WurmSettingsFX;
import com.torrodex.client.options.Options;
import com.torrodex.client.options.gui.OptionWidget;
import com.torrodex.client.options.keybinding.KeybindItem;
import com.torrodex.client.options.keybinding.KeybindProperties;
import com.torrodex.client.options.keybinding.PlayerKeybindCategory;
import com.torrodex.client.settings.Profile;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The options and key binding window (Swing). The launcher creates it at start and opens it on
 * demand, before any game window exists; in game the HUD opens one made with the console, which
 * applies the changes while playing.
 */
public final class OptionsWindow {
   private static final String KEYBINDINGS_TAB = "Key bindings";

   /** The console of the running game, or null in the launcher. */
   private final WurmConsole console;
   private JFrame frame;
   private JTabbedPane tabs;

   /**
    * Creates the window closed; its contents are built when it is first opened.
    */
   public OptionsWindow() {
      this(null);
   }

   /**
    * The in-game window: options go through Options.setOptionValue, read-only ones are disabled,
    * and key bindings go through the console's bind command.
    */
   public OptionsWindow(final WurmConsole console) {
      this.console = console;
   }

   /**
    * Reads the options and the key bindings file again so the window shows their current values;
    * unsaved changes are dropped.
    */
   public void checkForUpdates() {
      OptionWidget.getOptionsMap();
      if (this.console != null) {
         OptionWidget.prepareOptionsForIngameChanges();
      }
      final List<KeybindItem> items = KeybindProperties.getKeybindItems();
      for (KeybindItem item : items) {
         // Without the listener, setting a box does not ask about conflicting keys.
         item.removeActionListener();
         item.reset();
      }
      try (BufferedReader in = new BufferedReader(new FileReader(this.keybindsFile()))) {
         String line;
         while ((line = in.readLine()) != null) {
            final String[] parts = line.trim().split("\\s+", 3);
            if (parts.length == 3 && parts[0].equalsIgnoreCase("bind")) {
               this.loadBinding(items, parts[1], parts[2]);
            }
         }
      } catch (IOException e) {
         System.out.println("Could not read the key bindings: " + e.getMessage());
      }
      for (KeybindItem item : items) {
         item.setLastSavedValues();
         item.setOldValues();
      }
   }

   /**
    * Shows a "bind" line's key ("Ctrl+Shift+F1", "alt-A") on the item of its command. A command
    * bound to several keys shows the last.
    */
   private void loadBinding(final List<KeybindItem> items, final String key, final String command) {
      final String[] keyParts = key.toLowerCase(Locale.ENGLISH).split("[-+]");
      final List<String> modifiers = Arrays.asList(keyParts).subList(0, keyParts.length - 1);
      for (KeybindItem item : items) {
         if (item.getCommand().equalsIgnoreCase(command)) {
            item.setModifierSelectionItem(modifiers.contains("alt"), modifiers.contains("ctrl"), modifiers.contains("shift"));
            item.setButton(keyParts[keyParts.length - 1]);
            item.setHasBeenLoaded(true);
         }
      }
   }

   /**
    * The file Profile reads the key bindings from: the player's when keybindingsSource says so and
    * a player is chosen, else the config's.
    */
   private File keybindsFile() {
      if (this.console != null) {
         return WurmClientBase.getProfileManager().getKeybindsFile();
      }
      final Profile profile = Profile.getProfile();
      final File dir = Options.keybindingsSource.value() != 0 && profile.getPlayer() != null ? profile.getPlayerDir() : profile.getConfigDir();
      return new File(dir, Profile.KEYBINDS_NAME);
   }

   /**
    * @param keybindings open on the key binding page
    */
   public void open(final boolean keybindings) {
      SwingUtilities.invokeLater(() -> {
         if (this.frame == null) {
            this.build();
         }
         // The option widgets are single Swing components that the launcher's settings window
         // shows too, so they are placed again each time.
         this.fillTabs();
         for (KeybindItem item : KeybindProperties.getKeybindItems()) {
            item.addActionListener();
         }
         this.tabs.setSelectedIndex(keybindings ? this.tabs.indexOfTab(KEYBINDINGS_TAB) : 0);
         this.frame.setVisible(true);
         this.frame.toFront();
      });
   }

   private void build() {
      this.tabs = new JTabbedPane();
      final JButton save = new JButton("Save");
      save.addActionListener(e -> {
         this.save();
         this.close();
      });
      final JButton cancel = new JButton("Cancel");
      cancel.addActionListener(e -> this.close());
      final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      buttons.add(save);
      buttons.add(cancel);

      this.frame = new JFrame("Options");
      this.frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      this.frame.addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosing(final WindowEvent e) {
            OptionsWindow.this.close();
         }
      });
      this.frame.getContentPane().add(this.tabs, BorderLayout.CENTER);
      this.frame.getContentPane().add(buttons, BorderLayout.SOUTH);
      this.frame.setSize(760, 600);
      this.frame.setLocationRelativeTo(null);
   }

   private void fillTabs() {
      this.tabs.removeAll();
      for (Map.Entry<String, List<OptionWidget>> category : OptionWidget.getOptionsMap().entrySet()) {
         final JPanel rows = new JPanel(new GridBagLayout());
         for (OptionWidget widget : category.getValue()) {
            addRow(rows, widget.getLabel(), widget.getComponent());
         }
         this.tabs.addTab(category.getKey(), scrolled(rows));
      }
      final JTabbedPane keyTabs = new JTabbedPane();
      for (PlayerKeybindCategory category : PlayerKeybindCategory.values()) {
         final JPanel rows = new JPanel(new GridBagLayout());
         for (KeybindItem item : KeybindProperties.getKeybindItems()) {
            if (item.getCategory() == category) {
               addRow(rows, item.getName(), item.getSelectionBox(), item.getModifier(), item.getModifierSelectionBox(), item.getErrorLabel());
            }
         }
         keyTabs.addTab(category.name().charAt(0) + category.name().substring(1).toLowerCase(Locale.ENGLISH), scrolled(rows));
      }
      this.tabs.addTab(KEYBINDINGS_TAB, keyTabs);
   }

   private static JScrollPane scrolled(final JPanel rows) {
      final JPanel top = new JPanel(new BorderLayout());
      top.add(rows, BorderLayout.NORTH);
      final JScrollPane scroll = new JScrollPane(top);
      scroll.getVerticalScrollBar().setUnitIncrement(16);
      return scroll;
   }

   private static void addRow(final JPanel rows, final Component... cells) {
      final GridBagConstraints c = new GridBagConstraints();
      c.gridy = rows.getComponentCount();
      c.insets = new Insets(2, 4, 2, 4);
      for (int i = 0; i < cells.length; i++) {
         c.gridx = i;
         c.anchor = i == 0 ? GridBagConstraints.EAST : GridBagConstraints.WEST;
         rows.add(cells[i], c);
      }
   }

   /**
    * Saves what changed: in the launcher straight into the options, in game through
    * Options.setOptionValue; key bindings into the key binding store and, in game, through the
    * console's bind command. The config is written at once.
    */
   void save() {
      // All widgets, not the map: the display settings are saved by the DisplayOptionWidget, which
      // the map shows only through its wrappers.
      for (OptionWidget widget : OptionWidget.getAllOptions()) {
         if (!widget.hasChanges()) {
            continue;
         }
         if (this.console != null) {
            widget.saveChangesIndirectly();
         } else {
            widget.saveChanges();
         }
      }
      for (KeybindItem item : KeybindProperties.getKeybindItems()) {
         final String modifier = item.getModifierSelectedItem();
         final String button = item.getSelectedItem();
         if (button.equals(item.getLastSavedButton()) && modifier.equals(item.getLastSavedModifier())) {
            continue;
         }
         if (!item.getLastSavedButton().isEmpty()) {
            WurmSettingsFX.addKeybind("", keyName(item.getLastSavedModifier(), item.getLastSavedButton()), false);
            if (this.console != null) {
               this.console.removeKeybinding(item.getLastSavedButton(), item.getLastSavedModifier(), item.getCommand());
            }
         }
         if (!item.getBindingText().isEmpty()) {
            if (this.console != null) {
               this.console.handleInput(item.getBindingText(), false);
            } else {
               WurmSettingsFX.addKeybind(item.getCommand(), keyName(modifier, button), false);
            }
         }
         item.setLastSavedValues();
      }
      Profile.getProfile().storeConfig();
   }

   /**
    * @return the key as a bind line names it, "ctrl+alt+F1" for modifier "ctrl+alt" and F1
    */
   private static String keyName(final String modifier, final String button) {
      return modifier.isEmpty() ? button : modifier + "+" + button;
   }

   private void close() {
      this.checkForUpdates();
      this.frame.setVisible(false);
   }
}
