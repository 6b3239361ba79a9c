package com.torrodex.client.startup;

import javax.swing.JPanel;

/**
 * The settings card of the Swing launcher.
 */
public class OptionsView extends JPanel {
   private final TabbedLoginFrame frame;

   public OptionsView(TabbedLoginFrame frame) {
      this.frame = frame;
   }

   /** Fills the widgets from the options. */
   public void load() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Stores the widgets' values in the options. */
   public void save() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Asks what to do with unsaved changes before another config is loaded; false cancels the
    * change.
    */
   public boolean prepareConfigChange() {
      throw new UnsupportedOperationException("not written yet");
   }
}
