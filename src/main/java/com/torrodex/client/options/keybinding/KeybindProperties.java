package com.torrodex.client.options.keybinding;

/**
 * Lookups across the key-binding entries.
 */
public final class KeybindProperties {
   private KeybindProperties() {
   }

   /**
    * @return the button whose command name is the given text
    */
   public static KeybindButtons getEnumFromString(final String commandName) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * @return another item bound to the same button and modifier as the given one, or null
    */
   public static KeybindItem getEqualKeys(final KeybindItem item) {
      throw new UnsupportedOperationException("not written yet");
   }
}
