package com.torrodex.client.renderer.gui;

/**
 * A yes/no question. It shows itself when created and reports the answer to its listener.
 */
public final class ConfirmWindow extends WWindow implements ButtonListener {
   private final ConfirmListener listener;
   private final WButton yesButton = new WButton("Yes", this);
   private final WButton noButton = new WButton("No", this);

   /**
    * Opens the window in the middle of the screen.
    */
   ConfirmWindow(ConfirmListener listener, String message, String question) {
      this(listener, message, question, -1, -1);
   }

   /**
    * Opens the window at x, y (-1, -1: in the middle of the screen).
    */
   ConfirmWindow(ConfirmListener listener, String message, String question, int x, int y) {
      super("Confirm window");
      this.listener = listener;
      setTitle("Confirm");
      resizable = false;
      final WurmTextPanel textPanel = new WurmTextPanel(false);
      if (message != null && !message.isEmpty()) {
         textPanel.addLine(message);
      }
      if (question != null && !question.isEmpty()) {
         textPanel.addLine(question);
      }
      final WurmArrayPanel<FlexComponent> buttons = new WurmArrayPanel<>("Confirm buttons", WurmArrayPanel.DIR_HORIZONTAL);
      buttons.addComponent(yesButton);
      buttons.addComponent(noButton);
      final WurmArrayPanel<FlexComponent> content = new WurmArrayPanel<>("Confirm content", WurmArrayPanel.DIR_VERTICAL);
      content.addComponent(textPanel);
      content.addComponent(buttons);
      shrinkWrap = true;
      setComponent(content);
      if (x < 0 || y < 0) {
         setPosition((SCREEN_WIDTH - width) / 2, (SCREEN_HEIGHT - height) / 2);
      } else {
         setPosition(x, y);
      }
      hud.addDynamicComponent(this);
   }

   /**
    * Removes the window without an answer.
    */
   void close() {
      hud.removeDynamicComponent(this);
   }

   @Override
   public void buttonPressed(WButton button) {
   }

   @Override
   public void buttonClicked(WButton button) {
      close();
      if (button == yesButton) {
         listener.confirmed();
      } else {
         listener.cancelled();
      }
   }

   @Override
   void closePressed() {
      close();
      listener.cancelled();
   }
}
