/*
 * Edits a DisplayOption through a window-mode list, a resolution list, a custom width and height
 * pair, and a refresh-rate spinner. forgetChanges copies the option's fields into these controls,
 * and chosenValue reads them back into the option's comma-separated text. saveChangesIndirectly
 * passes that text on, hasChanges compares it with valueString, and saveChanges mirrors it with a
 * direct set. The custom-size spinners follow the resolution list and are editable only when it is
 * enabled and set to Custom.
 */
package com.torrodex.client.options.gui;

import com.torrodex.client.options.DisplayOption;
import com.torrodex.client.options.Options;

import java.awt.FlowLayout;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Edits the DisplayOption. Its four components are shown as separate rows through
 * DisplayOptionWrapper; this widget itself keeps the pending changes and saves them.
 */
public class DisplayOptionWidget extends OptionWidget {
   /** The display modes, in the order of the "Display mode" help text. */
   private static final String[] WINDOW_MODES = { "Windowed", "Windowed Resizable", "Windowed Fullscreen", "Fullscreen" };
   private static final String CUSTOM = "Custom";
   private static final String[] RESOLUTIONS = { "800 x 600", "1024 x 768", "1280 x 720", "1280 x 800", "1280 x 1024", "1366 x 768",
         "1440 x 900", "1600 x 900", "1680 x 1050", "1920 x 1080", "2560 x 1440", CUSTOM };

   private final DisplayOption option;
   private final JComboBox<String> windowMode = new JComboBox<String>(WINDOW_MODES);
   private final JComboBox<String> resolution = new JComboBox<String>(RESOLUTIONS);
   /**
    * Custom sizes run from 0 to 16384; 0 is allowed because a width and height of 0 mean the
    * maximised size.
    */
   private final SpinnerNumberModel customWidth = new SpinnerNumberModel(0, 0, 16384, 1);
   private final SpinnerNumberModel customHeight = new SpinnerNumberModel(0, 0, 16384, 1);
   private final JSpinner customWidthSpinner = new JSpinner(this.customWidth);
   private final JSpinner customHeightSpinner = new JSpinner(this.customHeight);
   private final JPanel customResolution = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
   private final SpinnerNumberModel refreshRate = new SpinnerNumberModel(60, 1, 1000, 1);
   private final JSpinner refreshRateSpinner = new JSpinner(this.refreshRate);

   public DisplayOptionWidget(final DisplayOption option) {
      super(null, null);
      this.option = option;
      this.customResolution.add(this.customWidthSpinner);
      this.customResolution.add(new JLabel(" x "));
      this.customResolution.add(this.customHeightSpinner);
      // The custom size is typed in only while "Custom" is the chosen resolution.
      this.resolution.addActionListener(e -> this.enableCustomResolution());
      this.forgetChanges();
   }

   /**
    * Runs whenever the resolution changes, at the end of forgetChanges, and after
    * disableIfReadonly changes the list's enabled state, so the spinners never stay editable in a
    * read-only widget.
    */
   private void enableCustomResolution() {
      final boolean custom = CUSTOM.equals(this.resolution.getSelectedItem());
      this.customWidthSpinner.setEnabled(custom && this.resolution.isEnabled());
      this.customHeightSpinner.setEnabled(custom && this.resolution.isEnabled());
   }

   public JComponent getWindowModeComponent() {
      return this.windowMode;
   }

   public JComponent getResolutionComponent() {
      return this.resolution;
   }

   public JComponent getCustomResolutionComponent() {
      return this.customResolution;
   }

   public JComponent getRefreshRateComponent() {
      return this.refreshRateSpinner;
   }

   private int chosenWidth() {
      final String chosen = (String) this.resolution.getSelectedItem();
      // A listed entry is split on " x ": for example, "1280 x 720" gives 1280 here and 720 in
      // chosenHeight.
      return CUSTOM.equals(chosen) ? this.customWidth.getNumber().intValue() : Integer.parseInt(chosen.split(" x ")[0]);
   }

   private int chosenHeight() {
      final String chosen = (String) this.resolution.getSelectedItem();
      return CUSTOM.equals(chosen) ? this.customHeight.getNumber().intValue() : Integer.parseInt(chosen.split(" x ")[1]);
   }

   private int chosenHz() {
      return this.refreshRate.getNumber().intValue();
   }

   /**
    * The chosen settings in the option's stored form.
    */
   private String chosenValue() {
      final int mode = this.windowMode.getSelectedIndex();
      // Mode index 2 sets maximized, 3 sets fullscreen and 1 sets resizable; index 0 leaves all
      // three false. For example, Windowed Fullscreen at 1920 x 1080 and 60 Hz gives
      // "true,1920,1080,60,false,false".
      return (mode == 2) + "," + this.chosenWidth() + "," + this.chosenHeight() + "," + this.chosenHz() + "," + (mode == 3) + "," + (mode == 1);
   }

   @Override
   public void saveChangesIndirectly() {
      Options.setOptionValue(this.option, this.chosenValue());
   }

   @Override
   public void saveChanges() {
      final int mode = this.windowMode.getSelectedIndex();
      this.option.set(mode == 2, this.chosenWidth(), this.chosenHeight(), this.chosenHz(), mode == 3, mode == 1);
   }

   @Override
   public void forgetChanges() {
      // Fullscreen is checked before maximised and resizable, so a stored value with several flags
      // set shows the highest-numbered matching mode; for example, "true,0,0,60,true,false" shows
      // Fullscreen.
      if (this.option.fullscreen) {
         this.windowMode.setSelectedIndex(3);
      } else if (this.option.maximized) {
         this.windowMode.setSelectedIndex(2);
      } else if (this.option.resizable) {
         this.windowMode.setSelectedIndex(1);
      } else {
         this.windowMode.setSelectedIndex(0);
      }
      // The combo box ignores a size that is not in its list, so such a size stays on Custom.
      this.resolution.setSelectedItem(CUSTOM);
      this.resolution.setSelectedItem(this.option.width + " x " + this.option.height);
      // The spinners get the stored size even when a listed entry is chosen, so switching to
      // Custom starts from the current size.
      this.customWidth.setValue(this.option.width);
      this.customHeight.setValue(this.option.height);
      this.refreshRate.setValue(this.option.hz);
      this.enableCustomResolution();
   }

   @Override
   public boolean hasChanges() {
      // Both strings use the same field order and formatting, so any differing control makes them
      // differ. A stored combination the controls cannot express, such as resizable together with
      // fullscreen, also counts as a change.
      return !this.chosenValue().equals(this.option.valueString());
   }

   @Override
   void disableIfReadonly() {
      final boolean enabled = Options.isDynamic(this.option);
      this.windowMode.setEnabled(enabled);
      this.resolution.setEnabled(enabled);
      this.refreshRateSpinner.setEnabled(enabled);
      this.enableCustomResolution();
   }

   /**
    * The widget is shown through its four components; this one stands for the whole.
    */
   @Override
   public JComponent getComponent() {
      return this.windowMode;
   }
}
