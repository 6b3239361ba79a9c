package com.torrodex.client.console;

/**
 * One bound key: the key's name (with modifiers), the command it runs and, when the command names
 * an action, that action (null for a quoted console command).
 */
public class KeyBinding {
   public final String strName;
   public final String strCommand;
   public final ActionClass action;

   public KeyBinding(final String strName, final String strCommand, final ActionClass action) {
      this.strName = strName;
      this.strCommand = strCommand;
      this.action = action;
   }

   public String getStrName() {
      return this.strName;
   }

   public String getStrCommand() {
      return this.strCommand;
   }

   /**
    * The bind line that recreates this binding; keybindings.txt is written from it.
    */
   @Override
   public String toString() {
      return "bind " + this.strName + " " + this.strCommand;
   }
}
