package com.torrodex.client.startup;

import javax.swing.JPanel;

/**
 * The pack updates card of the Swing launcher: downloads and checks the resource packs.
 */
public class UpdateView extends JPanel {
   private final TabbedLoginFrame frame;

   public UpdateView(TabbedLoginFrame frame) {
      this.frame = frame;
   }

   public void startUpdate(boolean force) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** The pack being downloaded. */
   public String getPackName() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Progress of the whole update in percent. */
   public float getTotalProgress() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Whether the packs are complete and unchanged. */
   public boolean verify() {
      throw new UnsupportedOperationException("not written yet");
   }
}
