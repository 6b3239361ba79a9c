package com.torrodex.client.options.gui;

import javax.swing.JComponent;

/**
 * Puts one component of a DisplayOptionWidget in its own labelled row. It only lays out: the
 * DisplayOptionWidget that made the component keeps and saves the changes, so the change
 * handling here does nothing.
 */
public class DisplayOptionWrapper extends OptionWidget {
   private final JComponent component;

   public DisplayOptionWrapper(final JComponent component, final String description) {
      super(description, null);
      this.component = component;
   }

   public DisplayOptionWrapper(final JComponent component, final String description, final String longDescription) {
      super(description, null, longDescription);
      this.component = component;
   }

   @Override
   public void saveChangesIndirectly() {
   }

   @Override
   public void saveChanges() {
   }

   @Override
   public void forgetChanges() {
   }

   @Override
   public boolean hasChanges() {
      return false;
   }

   @Override
   void disableIfReadonly() {
   }

   @Override
   public JComponent getComponent() {
      return this.component;
   }
}
