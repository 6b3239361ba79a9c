package com.torrodex.client.options.gui;

import com.torrodex.client.options.RangeOption;

import javax.swing.JComponent;

/**
 * Spinner for a RangeOption, limited to min and max.
 */
public class RangeSpinOptionWidget extends OptionWidget {
   public RangeSpinOptionWidget(final RangeOption option, final String description, final int min, final int max, final String longDescription) {
      super(description, null, longDescription);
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
