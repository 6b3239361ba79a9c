package com.torrodex.client.options.gui;

import com.torrodex.client.options.DisplayOption;

import javax.swing.JComponent;

/**
 * Edits the DisplayOption. Its four components are shown as separate rows through
 * DisplayOptionWrapper; this widget itself keeps the pending changes and saves them.
 */
public class DisplayOptionWidget extends OptionWidget {
   public DisplayOptionWidget(final DisplayOption option) {
      super(null, null);
      throw new UnsupportedOperationException("not written yet");
   }

   public JComponent getWindowModeComponent() {
      throw new UnsupportedOperationException("not written yet");
   }

   public JComponent getResolutionComponent() {
      throw new UnsupportedOperationException("not written yet");
   }

   public JComponent getCustomResolutionComponent() {
      throw new UnsupportedOperationException("not written yet");
   }

   public JComponent getRefreshRateComponent() {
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
