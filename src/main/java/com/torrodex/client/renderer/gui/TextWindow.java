package com.torrodex.client.renderer.gui;

/**
 * Edits one text. It shows itself when created and reports the result to its listener.
 */
public final class TextWindow extends WWindow implements ButtonListener, InputFieldListener {
   private final TextWindowListener listener;
   private final WurmInputField inputField;
   private final WButton okButton = new WButton("Ok", this);
   private final WButton cancelButton = new WButton("Cancel", this);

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
      this.listener = listener;
      setTitle(title);
      resizable = false;
      inputField = new WurmInputField("Text of " + title, this, 1, maxChars);
      inputField.setTextMoveToEnd(text);
      final WurmArrayPanel<FlexComponent> buttons = new WurmArrayPanel<>("Text window buttons", WurmArrayPanel.DIR_HORIZONTAL);
      buttons.addComponent(okButton);
      buttons.addComponent(cancelButton);
      final WurmArrayPanel<FlexComponent> content = new WurmArrayPanel<>("Text window content", WurmArrayPanel.DIR_VERTICAL);
      content.addComponent(new WurmLabel(label));
      content.addComponent(inputField);
      content.addComponent(buttons);
      shrinkWrap = true;
      setComponent(content);
      setPosition(x, y);
      hud.addDynamicComponent(this);
   }

   /**
    * Removes the window without a result.
    */
   void close() {
      hud.removeDynamicComponent(this);
   }

   @Override
   public void buttonPressed(WButton button) {
   }

   @Override
   public void buttonClicked(WButton button) {
      if (button == okButton) {
         handleInput(inputField.getText());
      } else {
         closePressed();
      }
   }

   @Override
   public void handleInput(String input) {
      close();
      listener.textConfirmed(input);
   }

   @Override
   public void handleInputChanged(WurmInputField field, String input) {
   }

   @Override
   public void handleEscape(WurmInputField field) {
      closePressed();
   }

   @Override
   void closePressed() {
      close();
      listener.textCancelled();
   }

   @Override
   boolean hasInputField() {
      return true;
   }

   @Override
   WurmInputField getInputField() {
      return inputField;
   }
}
