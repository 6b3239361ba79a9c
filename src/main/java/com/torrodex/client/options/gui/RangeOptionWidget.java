/*
 * Shows a RangeOption as a labelled slider running from the option's min to its max. forgetChanges
 * moves the slider to the option's value and hasChanges compares the two. The save methods write
 * the slider position back, either as decimal text through Options.setOptionValue or directly with
 * set.
 */
package com.torrodex.client.options.gui;

import com.torrodex.client.options.Options;
import com.torrodex.client.options.RangeOption;

import javax.swing.JComponent;
import javax.swing.JSlider;

/**
 * Slider for a RangeOption, with major and minor tick spacing.
 */
public class RangeOptionWidget extends OptionWidget {
   private final RangeOption option;
   private final JSlider slider;

   public RangeOptionWidget(final RangeOption option, final String description, final int majorTickSpacing, final int minorTickSpacing, final String longDescription) {
      super(description, null, longDescription);
      this.option = option;
      this.slider = createSlider(option, majorTickSpacing, minorTickSpacing);
      this.forgetChanges();
   }

   public RangeOptionWidget(final RangeOption option, final String description, final String toolTip, final int majorTickSpacing, final int minorTickSpacing) {
      super(description, toolTip);
      this.option = option;
      this.slider = createSlider(option, majorTickSpacing, minorTickSpacing);
      this.forgetChanges();
   }

   private static JSlider createSlider(final RangeOption option, final int majorTickSpacing, final int minorTickSpacing) {
      // JSlider keeps its value inside these ends, so a stored value outside them shows at the
      // nearest end, and hasChanges then reports a change until it is saved.
      final JSlider slider = new JSlider(option.min, option.max);
      // For example, with min 0, max 100, major spacing 25 and minor spacing 5, labels appear at
      // 0, 25, 50, 75 and 100.
      slider.setMajorTickSpacing(majorTickSpacing);
      slider.setMinorTickSpacing(minorTickSpacing);
      slider.setPaintTicks(true);
      slider.setPaintLabels(true);
      return slider;
   }

   @Override
   public void saveChangesIndirectly() {
      Options.setOptionValue(this.option, String.valueOf(this.slider.getValue()));
   }

   @Override
   public void saveChanges() {
      this.option.set(this.slider.getValue());
   }

   @Override
   public void forgetChanges() {
      this.slider.setValue(this.option.value());
   }

   @Override
   public boolean hasChanges() {
      return this.slider.getValue() != this.option.value();
   }

   @Override
   void disableIfReadonly() {
      this.slider.setEnabled(Options.isDynamic(this.option));
   }

   @Override
   public JComponent getComponent() {
      return this.slider;
   }
}
