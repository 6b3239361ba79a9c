package com.torrodex.client.renderer.gui;

/**
 * Receives the answer of a {@link ConfirmWindow}.
 */
public interface ConfirmListener {
   void confirmed();

   void cancelled();
}
