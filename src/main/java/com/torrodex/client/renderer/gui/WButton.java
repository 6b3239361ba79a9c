package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.backend.Queue;

/**
 * A text button. A press is reported to the listener's buttonPressed, a release over the button
 * to buttonClicked. A button may carry a confirmation message and question that its owner shows
 * before acting.
 */
public class WButton extends FlexComponent {
   String label;
   /** In hover mode the button face is drawn only while the pointer is over it. */
   boolean hoverMode;
   boolean hovered;
   boolean isDown;
   /** Set by buttons with a close box while the pointer is over that box. */
   boolean isCloseHovered;
   float rText;
   float gText;
   float bText;
   private ButtonListener buttonListener;
   private String hoverString;
   private String confirmMessage;
   private String confirmQuestion;
   private boolean enabled = true;

   WButton(String label) {
      this(label, null);
   }

   WButton(String label, ButtonListener buttonListener) {
      this(label, buttonListener, null, null);
   }

   WButton(String label, ButtonListener buttonListener, String confirmMessage, String confirmQuestion) {
      super("Button " + label);
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Changes the text; the button is resized to fit it.
    */
   void setLabel(String label) {
      throw new UnsupportedOperationException("not written yet");
   }

   final void setTextColor(float r, float g, float b) {
      rText = r;
      gText = g;
      bText = b;
   }

   final void setButtonListener(ButtonListener buttonListener) {
      this.buttonListener = buttonListener;
   }

   final void setHoverString(String hoverString) {
      this.hoverString = hoverString;
   }

   final void setConfirmMessage(String confirmMessage) {
      this.confirmMessage = confirmMessage;
   }

   final void setConfirmQuestion(String confirmQuestion) {
      this.confirmQuestion = confirmQuestion;
   }

   final String getConfirmMessage() {
      return confirmMessage;
   }

   final String getConfirmQuestion() {
      return confirmQuestion;
   }

   /**
    * True when the owner should ask for confirmation before acting on this button.
    */
   final boolean needsConfirmation() {
      return confirmMessage != null || confirmQuestion != null;
   }

   final void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   final void setDown(boolean down) {
      isDown = down;
   }

   /**
    * Orders buttons by label; 0 means the same label.
    */
   public final int compareTo(WButton other) {
      return label.compareTo(other.label);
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
   void leftReleased(int xMouse, int yMouse) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   void mouseMoved(int xMouse, int yMouse) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void pick(PickData pickData, int xMouse, int yMouse) {
      throw new UnsupportedOperationException("not written yet");
   }
}
