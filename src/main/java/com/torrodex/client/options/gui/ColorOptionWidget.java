package com.torrodex.client.options.gui;

import com.torrodex.client.options.ColorOption;

import javax.swing.JComponent;

/**
 * Colour chooser for a ColorOption.
 */
public class ColorOptionWidget extends OptionWidget {
   public ColorOptionWidget(final ColorOption option, final String description, final String toolTip) {
      super(description, toolTip);
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void saveChangesIndirectly() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void saveChanges() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void forgetChanges() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public boolean hasChanges() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   void disableIfReadonly() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public JComponent getComponent() {
      throw new UnsupportedOperationException("not written yet");
   }
}
