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
      throw new UnsupportedOperationException("not written yet");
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

   @Override
   protected void renderComponent(Queue queue, float alpha) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   void leftPressed(int xMouse, int yMouse, int clickCount) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void pick(PickData pickData, int xMouse, int yMouse) {
      throw new UnsupportedOperationException("not written yet");
   }
}
