/*
 * Shows a MultiOption as a drop-down of its labels, where the selected position is the option's
 * value. forgetChanges selects index value() and hasChanges compares the two. The save methods
 * write the index back, either as decimal text through Options.setOptionValue or directly with
 * set.
 */
package com.torrodex.client.options.gui;

import com.torrodex.client.options.MultiOption;
import com.torrodex.client.options.Options;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Choice among the labels of a MultiOption (GLOptions included).
 */
public class MultiOptionWidget extends OptionWidget {
   private final MultiOption option;
   private final JComboBox<String> comboBox;

   public MultiOptionWidget(final MultiOption option, final String description) {
      this(option, description, null);
   }

   public MultiOptionWidget(final MultiOption option, final String description, final String toolTip) {
      super(description, toolTip);
      this.option = option;
      // The combo box is built from option.options before forgetChanges runs, since forgetChanges
      // selects in it.
      this.comboBox = new JComboBox<String>(option.options);
      this.forgetChanges();
   }

   public MultiOptionWidget(final MultiOption option, final String description, final String toolTip, final String longDescription) {
      super(description, toolTip, longDescription);
      this.option = option;
      this.comboBox = new JComboBox<String>(option.options);
      this.forgetChanges();
   }

   @Override
   public void saveChangesIndirectly() {
      Options.setOptionValue(this.option, String.valueOf(this.comboBox.getSelectedIndex()));
   }

   @Override
   public void saveChanges() {
      this.option.set(this.comboBox.getSelectedIndex());
   }

   @Override
   public void forgetChanges() {
      // JComboBox throws IllegalArgumentException for an index above option.high; for a GLOption,
      // a value of 2 selects "Core".
      this.comboBox.setSelectedIndex(this.option.value());
   }

   @Override
   public boolean hasChanges() {
      return this.comboBox.getSelectedIndex() != this.option.value();
   }

   @Override
   void disableIfReadonly() {
      this.comboBox.setEnabled(Options.isDynamic(this.option));
   }

   @Override
   public JComponent getComponent() {
      return this.comboBox;
   }
}
