package com.torrodex.client.options.gui;

import com.torrodex.client.options.RangeOption;

import javax.swing.JComponent;

/**
 * Slider for a RangeOption, with major and minor tick spacing.
 */
public class RangeOptionWidget extends OptionWidget {
   public RangeOptionWidget(final RangeOption option, final String description, final int majorTickSpacing, final int minorTickSpacing, final String longDescription) {
      super(description, null, longDescription);
      throw new UnsupportedOperationException("not written yet");
   }

   public RangeOptionWidget(final RangeOption option, final String description, final String toolTip, final int majorTickSpacing, final int minorTickSpacing) {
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
