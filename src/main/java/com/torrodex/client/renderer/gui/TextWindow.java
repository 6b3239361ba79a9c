package com.torrodex.client.renderer.gui;

/**
 * Edits one text. It shows itself when created and reports the result to its listener.
 */
public final class TextWindow extends WWindow {
   /**
    * @param title window title
    * @param label text above the field
    * @param text the text to edit
    * @param maxChars the longest text allowed
    * @param x position on screen
    * @param y position on screen
    */
   TextWindow(TextWindowListener listener, String title, String label, String text, int maxChars, int x, int y) {
      super("Text window " + title);
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Removes the window without a result.
    */
   void close() {
      throw new UnsupportedOperationException("not written yet");
   }
}
