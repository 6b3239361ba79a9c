package com.torrodex.client.renderer.gui;

/**
 * A yes/no question. It shows itself when created and reports the answer to its listener.
 */
public final class ConfirmWindow extends WWindow {
   /**
    * Opens the window in the middle of the screen.
    */
   ConfirmWindow(ConfirmListener listener, String message, String question) {
      super("Confirm window");
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Opens the window at x, y.
    */
   ConfirmWindow(ConfirmListener listener, String message, String question, int x, int y) {
      super("Confirm window");
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Removes the window without an answer.
    */
   void close() {
      throw new UnsupportedOperationException("not written yet");
   }
}
