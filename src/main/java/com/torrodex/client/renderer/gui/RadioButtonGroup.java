package com.torrodex.client.renderer.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * Radio buttons of which at most one is checked.
 */
public final class RadioButtonGroup {
   private final List<WurmRadioButton> buttons = new ArrayList<>();

   void add(WurmRadioButton button) {
      buttons.add(button);
   }

   /**
    * Checks the clicked button and unchecks the others.
    */
   void click(WurmRadioButton clicked) {
      for (WurmRadioButton button : buttons) {
         button.checked = button == clicked;
      }
   }

   /**
    * Returns the checked button. While none is checked this is the first button of the group, so
    * callers that uncheck "the checked one" (SupportWindowComponent) or read the group's value
    * (BML forms) always get a button; only an empty group gives null.
    */
   WurmRadioButton getCheckedRadioButton() {
      for (WurmRadioButton button : buttons) {
         if (button.checked) {
            return button;
         }
      }
      return buttons.isEmpty() ? null : buttons.get(0);
   }
}
