package com.torrodex.client.renderer.gui;

import java.util.EnumSet;

/**
 * The quickbar: state toggles of the player and buttons opening the backpack and the quiver.
 */
public final class PlayerStateButtons extends StaticComponent {
   /** Buttons drawn as pressed (their window is open). */
   private final EnumSet<StateButtonsProperties> active = EnumSet.noneOf(StateButtonsProperties.class);
   /** Buttons that can be used (the container is worn). */
   private final EnumSet<StateButtonsProperties> enabled = EnumSet.noneOf(StateButtonsProperties.class);

   PlayerStateButtons() {
      super("Player state buttons");
      throw new UnsupportedOperationException("not written yet");
   }

   public void setActiveOnButton(StateButtonsProperties button, boolean isActive) {
      if (isActive) {
         active.add(button);
      } else {
         active.remove(button);
      }
   }

   public void setEnabledOnButton(StateButtonsProperties button, boolean isEnabled) {
      if (isEnabled) {
         enabled.add(button);
      } else {
         enabled.remove(button);
      }
   }

   /** The buttons of the bar. */
   public enum StateButtonsProperties {
      BACKPACK,
      QUIVER
   }
}
