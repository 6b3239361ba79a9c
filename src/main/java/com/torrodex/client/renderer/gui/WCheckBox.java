package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.backend.Queue;

/**
 * A labelled check box. With a confirmation set, ticking or unticking first asks through a
 * {@link ConfirmWindow}.
 */
public final class WCheckBox extends FlexComponent {
   boolean checked;
   boolean enabled = true;
   private String label;
   private String hoverString;
   private String confirmTickMessage;
   private String confirmTickQuestion;
   private String confirmUntickMessage;
   private String confirmUntickQuestion;
   private boolean hasCustomColor;
   private float rCustom;
   private float gCustom;
   private float bCustom;
   private ConfirmWindow confirmWindow;

   WCheckBox(String label) {
      super("Checkbox " + label);
      this.label = label;
      setSize(16 + text.getWidth(label) + 4, Math.max(16, text.getHeight() + 4));
   }

   void setLabel(String label) {
      this.label = label;
   }

   /**
    * @param hoverString text shown on hover, or null for none
    */
   void setHoverString(String hoverString) {
      this.hoverString = hoverString;
   }

   /**
    * Sets the message and question asked before ticking and before unticking.
    */
   void setConfirm(String tickMessage, String tickQuestion, String untickMessage, String untickQuestion) {
      confirmTickMessage = tickMessage;
      confirmTickQuestion = tickQuestion;
      confirmUntickMessage = untickMessage;
      confirmUntickQuestion = untickQuestion;
   }

   /**
    * Sets the colour of the label text.
    */
   void setCustomColor(float r, float g, float b) {
      hasCustomColor = true;
      rCustom = r;
      gCustom = g;
      bCustom = b;
   }

   /**
    * Closes a pending confirmation without an answer.
    */
   void closeConfirmWindow() {
      if (confirmWindow != null) {
         confirmWindow.close();
         confirmWindow = null;
      }
   }

   /**
    * A 12 px box with a filled centre when checked, then the label; disabled boxes are greyed.
    */
   @Override
   protected void renderComponent(Queue queue, float alpha) {
      final float shade = enabled ? 0.8f : 0.4f;
      final int yBox = y + (height - 12) / 2;
      fillRect(queue, shade, shade, shade, 1f, x + 2, yBox, 12, 12);
      fillRect(queue, 0f, 0f, 0f, 1f, x + 3, yBox + 1, 10, 10);
      if (checked) {
         fillRect(queue, shade, shade, shade, 1f, x + 5, yBox + 3, 6, 6);
      }
      text.moveTo(x + 18, y + (height + text.getHeight()) / 2);
      if (hasCustomColor) {
         text.paint(queue, label, rCustom * shade / 0.8f, gCustom * shade / 0.8f, bCustom * shade / 0.8f, 1f);
      } else {
         text.paint(queue, label, shade, shade, shade, 1f);
      }
   }

   /**
    * Flips the box, or first asks when a confirmation is set for that direction; the box changes
    * only when the answer is yes.
    */
   @Override
   void leftPressed(int xMouse, int yMouse, int clickCount) {
      if (!enabled) {
         return;
      }
      final String message = checked ? confirmUntickMessage : confirmTickMessage;
      final String question = checked ? confirmUntickQuestion : confirmTickQuestion;
      // An empty pair (as BML passes for the direction it does not confirm) asks nothing.
      if ((message == null || message.isEmpty()) && (question == null || question.isEmpty())) {
         checked = !checked;
         return;
      }
      closeConfirmWindow();
      final boolean newState = !checked;
      confirmWindow = new ConfirmWindow(new ConfirmListener() {
         @Override
         public void confirmed() {
            checked = newState;
            closeConfirmWindow();
         }

         @Override
         public void cancelled() {
            closeConfirmWindow();
         }
      }, message, question);
   }

   @Override
   public void pick(PickData pickData, int xMouse, int yMouse) {
      if (hoverString != null) {
         pickData.addText(hoverString);
      }
   }
}
