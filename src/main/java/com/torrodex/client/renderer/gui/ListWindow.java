package com.torrodex.client.renderer.gui;

import java.util.List;

/**
 * A plain HUD window: lines of text in a scrolling panel, with a row of buttons below when it has
 * any. The HUD's list windows (skills, timers, fight, achievements, trade, friends ...) are built
 * on it; a subclass fills the lines and answers its buttons.
 */
class ListWindow extends WWindow implements ButtonListener {
   final WurmTextPanel textPanel = new WurmTextPanel(true);
   /** The lines shown, kept so that a refresh with the same lines changes nothing. */
   private List<String> shown;

   /**
    * @param title the title bar text
    * @param buttonLabels the buttons below the lines, left to right
    */
   ListWindow(String title, int width, int height, String... buttonLabels) {
      super(title + " window");
      setTitle(title);
      final WurmBorderPanel panel = new WurmBorderPanel(title + " panel");
      panel.setComponent(new WurmScrollPanel(title + " scroll", textPanel, false, true), WurmBorderPanel.CENTER);
      if (buttonLabels.length > 0) {
         final WurmArrayPanel<FlexComponent> buttons = new WurmArrayPanel<>(title + " buttons", WurmArrayPanel.DIR_HORIZONTAL);
         for (String label : buttonLabels) {
            buttons.addComponent(new WButton(label, this));
         }
         panel.setComponent(buttons, WurmBorderPanel.SOUTH);
      }
      setComponent(panel);
      setInitialSize(width, height, false);
   }

   /** Shows these lines in place of the old ones. */
   final void setLines(List<String> lines) {
      if (lines.equals(shown)) {
         return;
      }
      shown = lines;
      textPanel.removeAllLines();
      for (String line : lines) {
         textPanel.addLine(line);
      }
   }

   @Override
   public void buttonPressed(WButton button) {
   }

   /** A click on the button with this label. */
   @Override
   public void buttonClicked(WButton button) {
      buttonClicked(button.label);
   }

   void buttonClicked(String label) {
   }
}
