/*
 * Shows a BooleanOption as a check box. The constructors tick it from the option through
 * forgetChanges, and hasChanges compares box and option. The two save methods write the box back,
 * one as text through Options.setOptionValue and one directly with set, while boxState maps
 * between option and box in both directions.
 */
package com.torrodex.client.options.gui;

import com.torrodex.client.options.BooleanOption;
import com.torrodex.client.options.Options;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * Check box for a BooleanOption.
 */
public class BooleanOptionWidget extends OptionWidget {
   private final BooleanOption option;
   private final JCheckBox checkBox = new JCheckBox();

   public BooleanOptionWidget(final BooleanOption option, final String description) {
      this(option, description, null);
   }

   public BooleanOptionWidget(final BooleanOption option, final String description, final String toolTip) {
      super(description, toolTip);
      this.option = option;
      this.forgetChanges();
   }

   public BooleanOptionWidget(final BooleanOption option, final String description, final String toolTip, final String longDescription) {
      super(description, toolTip, longDescription);
      this.option = option;
      this.forgetChanges();
   }

   /** Turns the option's value into the box's state and back: here the same. */
   boolean boxState(final boolean value) {
      return value;
   }

   @Override
   public void saveChangesIndirectly() {
      // The text is "true" or "false", the form BooleanOption.setString reads.
      Options.setOptionValue(this.option, String.valueOf(boxState(this.checkBox.isSelected())));
   }

   @Override
   public void saveChanges() {
      this.option.set(boxState(this.checkBox.isSelected()));
   }

   @Override
   public void forgetChanges() {
      // InverseBooleanOptionWidget overrides boxState with negation, which is its own inverse, so
      // the same call maps option to box here and box to option in the save methods. For example,
      // an option that is true shows unticked, and an unticked box saves true.
      this.checkBox.setSelected(boxState(this.option.value()));
   }

   @Override
   public boolean hasChanges() {
      return this.checkBox.isSelected() != boxState(this.option.value());
   }

   @Override
   void disableIfReadonly() {
      this.checkBox.setEnabled(Options.isDynamic(this.option));
   }

   @Override
   public JComponent getComponent() {
      return this.checkBox;
   }
}
