package com.torrodex.client.renderer.gui;

/**
 * Receives the input of a {@link WurmInputField}.
 */
public interface InputFieldListener {
   /** Called with the submitted text when Enter is pressed. */
   void handleInput(String input);

   /** Called after every change of the field's text. */
   void handleInputChanged(WurmInputField inputField, String text);

   /** Called when Escape is pressed in the field. */
   void handleEscape(WurmInputField inputField);
}
