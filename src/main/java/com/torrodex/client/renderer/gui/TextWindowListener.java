package com.torrodex.client.renderer.gui;

/**
 * Receives the answer of a {@link TextWindow}.
 */
public interface TextWindowListener {
   void textConfirmed(String text);

   void textCancelled();
}
