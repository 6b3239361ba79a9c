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
   /** The left button went down on this button and is not yet released. */
   private boolean pressed;

   WButton(String label) {
      this(label, null);
   }

   WButton(String label, ButtonListener buttonListener) {
      this(label, buttonListener, null, null);
   }

   WButton(String label, ButtonListener buttonListener, String confirmMessage, String confirmQuestion) {
      super("Button " + label);
      this.buttonListener = buttonListener;
      this.confirmMessage = confirmMessage;
      this.confirmQuestion = confirmQuestion;
      setLabel(label);
   }

   /**
    * Changes the text; the button is resized to fit it.
    */
   void setLabel(String label) {
      this.label = label;
      setSize(text.getWidth(label) + 8, text.getHeight() + 4);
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

   /**
    * Draws the face (in hover mode only while hovered; lighter while hovered, pushed while down)
    * and the centred label; a disabled button is greyed.
    */
   @Override
   protected void renderComponent(Queue queue, float alpha) {
      final boolean down = isDown || pressed && hovered;
      if (!hoverMode || hovered) {
         final float shade = !enabled ? 0.5f : hovered ? 1.0f : 0.85f;
         drawTexture(queue, panelTexture, r * shade, g * shade, b * shade, 1f, x, y, width, height, 32, down ? 16 : 0, 1, 16);
      }
      final float dim = enabled ? 1.0f : 0.5f;
      text.moveTo(x + (width - text.getWidth(label)) / 2, y + text.getHeight() + 1 + (down ? 1 : 0));
      text.paint(queue, label, rText * dim, gText * dim, bText * dim, 1f);
   }

   @Override
   void leftPressed(int xMouse, int yMouse, int clickCount) {
      if (!enabled) {
         return;
      }
      pressed = true;
      if (buttonListener != null) {
         buttonListener.buttonPressed(this);
      }
   }

   /**
    * A release over the button after a press on it is a click.
    */
   @Override
   void leftReleased(int xMouse, int yMouse) {
      final boolean wasPressed = pressed;
      pressed = false;
      if (wasPressed && enabled && contains(xMouse, yMouse) && buttonListener != null) {
         buttonListener.buttonClicked(this);
      }
   }

   @Override
   void mouseMoved(int xMouse, int yMouse) {
      hovered = contains(xMouse, yMouse);
   }

   @Override
   void mouseExited() {
      hovered = false;
   }

   @Override
   public void pick(PickData pickData, int xMouse, int yMouse) {
      if (hoverString != null) {
         pickData.addText(hoverString);
      }
   }
}
