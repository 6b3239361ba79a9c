package com.torrodex.client.options.gui;

import com.torrodex.client.options.BooleanOption;

/**
 * Check box for a BooleanOption whose label says the opposite of the option: ticked means false.
 */
public class InverseBooleanOptionWidget extends BooleanOptionWidget {
   public InverseBooleanOptionWidget(final BooleanOption option, final String description) {
      super(option, description, null);
   }

   public InverseBooleanOptionWidget(final BooleanOption option, final String description, final String toolTip, final String longDescription) {
      super(option, description, toolTip, longDescription);
   }

   @Override
   boolean boxState(final boolean value) {
      return !value;
   }
}
