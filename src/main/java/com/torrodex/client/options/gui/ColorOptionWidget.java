package com.torrodex.client.options.gui;

import com.torrodex.client.options.ColorOption;
import com.torrodex.client.options.Options;

import java.awt.Color;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;

/**
 * Colour chooser for a ColorOption (RGB or RGBA): a button painted in the chosen colour that opens
 * a colour dialog.
 */
public class ColorOptionWidget extends OptionWidget {
   private final ColorOption option;
   private final JButton button = new JButton(" ");
   /** The colour chosen and not yet saved, components 0 to 1. */
   private float[] color;

   public ColorOptionWidget(final ColorOption option, final String description, final String toolTip) {
      super(description, toolTip);
      this.option = option;
      this.button.addActionListener(e -> {
         final Color chosen = JColorChooser.showDialog(this.button, description, this.button.getBackground());
         if (chosen != null) {
            // Only red, green and blue are chosen; an alpha component stays as it was.
            final float[] next = this.color.clone();
            System.arraycopy(chosen.getRGBColorComponents(null), 0, next, 0, 3);
            this.setColor(next);
         }
      });
      this.forgetChanges();
   }

   private void setColor(final float[] color) {
      this.color = color;
      this.button.setBackground(new Color(color[0], color[1], color[2]));
   }

   private String colorString() {
      final StringBuilder sb = new StringBuilder();
      for (int i = 0; i < this.color.length; i++) {
         if (i > 0) {
            sb.append(',');
         }
         sb.append(this.color[i]);
      }
      return sb.toString();
   }

   @Override
   public void saveChangesIndirectly() {
      Options.setOptionValue(this.option, this.colorString());
   }

   @Override
   public void saveChanges() {
      this.option.setString(this.colorString());
   }

   @Override
   public void forgetChanges() {
      this.setColor(this.option.value());
   }

   @Override
   public boolean hasChanges() {
      return !Arrays.equals(this.color, this.option.value());
   }

   @Override
   void disableIfReadonly() {
      this.button.setEnabled(Options.isDynamic(this.option));
   }

   @Override
   public JComponent getComponent() {
      return this.button;
   }
}
