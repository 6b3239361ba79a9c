package com.torrodex.client.options.keybinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.lwjgl.input.Keyboard;

/**
 * Lookups across the key-binding entries: the buttons a key can be bound to and one KeybindItem
 * per PlayerKeybind, shared by the key binding window and the key binding store.
 */
public final class KeybindProperties {
   /** Mouse buttons offered besides the keys; bind lines name them MOUSE0, MOUSE1, ... */
   private static final int MOUSE_BUTTONS = 5;
   private static List<KeybindButtons> buttons;
   private static List<KeybindItem> items;

   private KeybindProperties() {
   }

   /**
    * @return "" (no key) first, then every LWJGL key name, then the mouse buttons
    */
   public static synchronized List<KeybindButtons> getButtons() {
      if (buttons == null) {
         final List<KeybindButtons> list = new ArrayList<KeybindButtons>();
         list.add(new KeybindButtons(""));
         for (int i = 1; i < Keyboard.KEYBOARD_SIZE; i++) {
            final String name = Keyboard.getKeyName(i);
            if (name != null) {
               list.add(new KeybindButtons(name));
            }
         }
         for (int i = 0; i < MOUSE_BUTTONS; i++) {
            list.add(new KeybindButtons("MOUSE" + i));
         }
         buttons = Collections.unmodifiableList(list);
      }
      return buttons;
   }

   /**
    * @return one item per PlayerKeybind, in its order; built on the first call
    */
   public static synchronized List<KeybindItem> getKeybindItems() {
      if (items == null) {
         final List<KeybindItem> list = new ArrayList<KeybindItem>();
         for (PlayerKeybind keybind : PlayerKeybind.values()) {
            list.add(new KeybindItem(keybind.getDisplayName(), keybind.getCommand(), getButtons(), keybind.getCategory()));
         }
         items = Collections.unmodifiableList(list);
      }
      return items;
   }

   /**
    * @return the button whose command name is the given text, ignoring case
    * @throws IllegalArgumentException if no button has that name
    */
   public static KeybindButtons getEnumFromString(final String commandName) {
      for (KeybindButtons button : getButtons()) {
         if (button.getCommandName().equalsIgnoreCase(commandName)) {
            return button;
         }
      }
      throw new IllegalArgumentException("No key named '" + commandName + "'");
   }

   /**
    * @return another item bound to the same button and modifier as the given one, or null
    */
   public static KeybindItem getEqualKeys(final KeybindItem item) {
      if (item.getSelectedItem().isEmpty()) {
         return null;
      }
      for (KeybindItem other : getKeybindItems()) {
         if (other != item && other.getSelectedItem().equals(item.getSelectedItem())
               && other.getModifierSelectedItem().equals(item.getModifierSelectedItem())) {
            return other;
         }
      }
      return null;
   }
}
