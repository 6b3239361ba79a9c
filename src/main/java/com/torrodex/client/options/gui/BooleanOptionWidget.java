package com.torrodex.client.options.gui;

import com.torrodex.client.options.BooleanOption;

import javax.swing.JComponent;

/**
 * Check box for a BooleanOption.
 */
public class BooleanOptionWidget extends OptionWidget {
   public BooleanOptionWidget(final BooleanOption option, final String description) {
      super(description, null);
      throw new UnsupportedOperationException("not written yet");
   }

   public BooleanOptionWidget(final BooleanOption option, final String description, final String toolTip) {
      super(description, toolTip);
      throw new UnsupportedOperationException("not written yet");
   }

   public BooleanOptionWidget(final BooleanOption option, final String description, final String toolTip, final String longDescription) {
      super(description, toolTip, longDescription);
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
