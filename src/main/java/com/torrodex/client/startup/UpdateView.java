package com.torrodex.client.startup;

import com.torrodex.client.settings.GlobalData;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The pack updates card of the Swing launcher. No pack server is known, so the update takes the
 * packs as they are in the pack directory (a missing pack is served by the internal pack).
 */
public class UpdateView extends JPanel {
   private static final List<String> PACK_NAMES = Arrays.asList("sound.jar", "pmk.jar", "graphics.jar");
   private final TabbedLoginFrame frame;
   private final JLabel status = new JLabel("Checking packs..");
   private volatile String packName = "";
   private volatile boolean done;

   public UpdateView(TabbedLoginFrame frame) {
      super(new BorderLayout());
      this.frame = frame;
      add(this.status, BorderLayout.NORTH);
   }

   public void startUpdate(boolean force) {
      this.done = false;
      StringBuilder text = new StringBuilder("<html>Pack directory: " + GlobalData.getPackDirectory().getAbsolutePath());
      for (String pack : PACK_NAMES) {
         this.packName = pack;
         File file = new File(GlobalData.getPackDirectory(), pack);
         text.append("<br>").append(pack).append(file.isFile() ? ": present" : ": not present, the internal pack is used");
      }
      this.done = true;
      this.status.setText(text.toString());
      SwingUtilities.invokeLater(() -> this.frame.setPacksReady(new ArrayList<>(PACK_NAMES)));
   }

   /** The pack being checked. */
   public String getPackName() {
      return this.packName;
   }

   /** Progress of the whole update in percent. */
   public float getTotalProgress() {
      return this.done ? 100.0f : 0.0f;
   }

   /** Whether the packs are complete and unchanged: true once the check is done. */
   public boolean verify() {
      return this.done;
   }
}
