/*
 * Shows a RangeOption as a spinner that steps by 1 between the min and max passed to the
 * constructor rather than the option's own bounds. forgetChanges loads the option's value into the
 * model and hasChanges compares them. The save methods write the spinner value back, either as
 * decimal text or through set.
 */
package com.torrodex.client.options.gui;

import com.torrodex.client.options.Options;
import com.torrodex.client.options.RangeOption;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Spinner for a RangeOption, limited to min and max.
 */
public class RangeSpinOptionWidget extends OptionWidget {
   private final RangeOption option;
   private final SpinnerNumberModel model;
   private final JSpinner spinner;

   public RangeSpinOptionWidget(final RangeOption option, final String description, final int min, final int max, final String longDescription) {
      super(description, null, longDescription);
      this.option = option;
      // The model starts at min only until forgetChanges replaces that with the option's value at
      // the end of the constructor.
      this.model = new SpinnerNumberModel(min, min, max, 1);
      this.spinner = new JSpinner(this.model);
      this.forgetChanges();
   }

   private int spinnerValue() {
      return this.model.getNumber().intValue();
   }

   @Override
   public void saveChangesIndirectly() {
      Options.setOptionValue(this.option, String.valueOf(this.spinnerValue()));
   }

   @Override
   public void saveChanges() {
      this.option.set(this.spinnerValue());
   }

   @Override
   public void forgetChanges() {
      this.model.setValue(this.option.value());
   }

   @Override
   public boolean hasChanges() {
      return this.spinnerValue() != this.option.value();
   }

   @Override
   void disableIfReadonly() {
      this.spinner.setEnabled(Options.isDynamic(this.option));
   }

   @Override
   public JComponent getComponent() {
      return this.spinner;
   }
}
