package com.torrodex.client.options.keybinding;

/**
 * A key or mouse button that can be picked in a KeybindItem's selection box. The command name is
 * the key's name as written in a bind line; "" means no key.
 */
public final class KeybindButtons {
   private final String commandName;

   public KeybindButtons(final String commandName) {
      this.commandName = commandName;
   }

   public String getCommandName() {
      return this.commandName;
   }

   /**
    * Shown by the selection box.
    */
   @Override
   public String toString() {
      return this.commandName;
   }
}
