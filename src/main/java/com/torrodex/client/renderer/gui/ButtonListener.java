package com.torrodex.client.renderer.gui;

/**
 * Receives the presses and clicks of a {@link WButton}.
 */
public interface ButtonListener {
   /** Called when the button is pressed down. */
   void buttonPressed(WButton button);

   /** Called when a press is released over the button. */
   void buttonClicked(WButton button);
}
