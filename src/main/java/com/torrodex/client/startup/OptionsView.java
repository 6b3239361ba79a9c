package com.torrodex.client.startup;

import com.torrodex.client.options.gui.OptionWidget;
import com.torrodex.client.settings.Profile;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * The settings card of the Swing launcher (also the content of the FX launcher's settings
 * window): one tab per option category, a label and a widget per option.
 */
public class OptionsView extends JPanel {
   private final TabbedLoginFrame frame;
   private final JTabbedPane tabs = new JTabbedPane();

   /**
    * @param frame the Swing launcher, or null in the settings window
    */
   public OptionsView(TabbedLoginFrame frame) {
      super(new BorderLayout());
      this.frame = frame;
      add(this.tabs, BorderLayout.CENTER);
      load();
   }

   /** Fills the widgets from the options. */
   public void load() {
      int selected = this.tabs.getSelectedIndex();
      this.tabs.removeAll();
      Insets insets = new Insets(2, 4, 2, 4);
      for (Map.Entry<String, List<OptionWidget>> category : OptionWidget.getOptionsMap().entrySet()) {
         JPanel panel = new JPanel(new GridBagLayout());
         GridBagConstraints c = new GridBagConstraints();
         c.insets = insets;
         c.gridy = 0;
         for (OptionWidget widget : category.getValue()) {
            c.gridx = 0;
            c.weightx = 0.0;
            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.NONE;
            panel.add(widget.getLabel(), c);
            c.gridx = 1;
            c.weightx = 1.0;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.HORIZONTAL;
            panel.add(widget.getComponent(), c);
            c.gridy++;
         }
         JPanel top = new JPanel(new BorderLayout());
         top.add(panel, BorderLayout.NORTH);
         this.tabs.addTab(category.getKey(), new JScrollPane(top));
      }
      if (selected >= 0 && selected < this.tabs.getTabCount()) {
         this.tabs.setSelectedIndex(selected);
      }
      revalidate();
      repaint();
   }

   /** Stores the widgets' values in the options and the options in the current config. */
   public void save() {
      for (OptionWidget widget : OptionWidget.getAllOptions()) {
         if (widget.hasChanges()) {
            widget.saveChanges();
         }
      }
      Profile.getProfile().storeConfig();
      if (this.frame != null) {
         this.frame.configChanged();
      }
   }

   /**
    * Asks what to do with unsaved changes before another config is loaded; false cancels the
    * change.
    */
   public boolean prepareConfigChange() {
      boolean changed = false;
      for (OptionWidget widget : OptionWidget.getAllOptions()) {
         changed |= widget.hasChanges();
      }
      if (!changed) {
         return true;
      }
      int answer = JOptionPane.showConfirmDialog(this.frame, "Save the changed settings first?", "Unsaved settings",
            JOptionPane.YES_NO_CANCEL_OPTION);
      if (answer == JOptionPane.YES_OPTION) {
         save();
         return true;
      }
      return answer == JOptionPane.NO_OPTION;
   }
}
