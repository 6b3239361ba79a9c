package com.torrodex.client.renderer.gui;

/**
 * The options and key binding window. The launcher creates it at start and opens it on demand,
 * before any game window exists.
 */
public final class OptionsWindow {
   /**
    * Creates the window closed; its contents are built when it is first opened.
    */
   public OptionsWindow() {
   }

   /**
    * Reads the options again so the window shows their current values.
    */
   public void checkForUpdates() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * @param keybindings open on the key binding page
    */
   public void open(boolean keybindings) {
      throw new UnsupportedOperationException("not written yet");
   }
}
