package com.torrodex.client.options.gui;

import com.torrodex.client.options.MultiOption;

import javax.swing.JComponent;

/**
 * Choice among the labels of a MultiOption (GLOptions included).
 */
public class MultiOptionWidget extends OptionWidget {
   public MultiOptionWidget(final MultiOption option, final String description) {
      super(description, null);
      throw new UnsupportedOperationException("not written yet");
   }

   public MultiOptionWidget(final MultiOption option, final String description, final String toolTip) {
      super(description, toolTip);
      throw new UnsupportedOperationException("not written yet");
   }

   public MultiOptionWidget(final MultiOption option, final String description, final String toolTip, final String longDescription) {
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
