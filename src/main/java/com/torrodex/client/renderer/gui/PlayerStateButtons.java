package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.shared.constants.PlayerAction;

import java.util.EnumSet;

/**
 * The quickbar: state toggles of the player (climbing, faithful, lawful) and buttons opening the
 * backpack and the quiver.
 */
public final class PlayerStateButtons extends StaticComponent {
   private static final int BUTTON_SIZE = 32;
   private static final String[] TOGGLE_NAMES = {"Climbing", "Faithful", "Lawful"};
   private static final String[] TOGGLE_LABELS = {"Clb", "Fth", "Law"};

   /** Containers worn, so their button can be used. */
   private final EnumSet<StateButtonsProperties> active = EnumSet.noneOf(StateButtonsProperties.class);
   /** Containers whose window is open (drawn as pressed). */
   private final EnumSet<StateButtonsProperties> enabled = EnumSet.noneOf(StateButtonsProperties.class);
   /** States of the toggles, as the server last set them. */
   private final boolean[] toggled = new boolean[TOGGLE_NAMES.length];

   PlayerStateButtons() {
      super("Player state buttons");
      setSize(BUTTON_SIZE * (TOGGLE_NAMES.length + StateButtonsProperties.values().length), BUTTON_SIZE);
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

   /** The server set toggle index (0 climbing, 1 faithful, 2 lawful; others are not on the bar). */
   void setToggled(int index, boolean on) {
      if (index < toggled.length) {
         toggled[index] = on;
      }
   }

   /**
    * Asks for toggle index to change: climbing goes with the player's movement, the others are
    * actions.
    */
   void toggle(int index) {
      final boolean on = !toggled[index];
      if (index == 0) {
         toggled[0] = on;
         hud.world.getPlayer().setClimbing(on);
      } else {
         hud.world.getServerConnection().sendLocalAction((index == 1 ? PlayerAction.TOGGLE_FAITHFUL : PlayerAction.TOGGLE_LAWFUL).getId());
      }
   }

   private int buttonAt(int xMouse) {
      return (xMouse - x) / BUTTON_SIZE;
   }

   @Override
   protected void renderComponent(Queue queue, float alpha) {
      for (int i = 0; i < TOGGLE_NAMES.length; i++) {
         renderButton(queue, i, TOGGLE_LABELS[i], true, toggled[i]);
      }
      for (StateButtonsProperties button : StateButtonsProperties.values()) {
         renderButton(queue, TOGGLE_NAMES.length + button.ordinal(), button.label.substring(0, 3), active.contains(button), enabled.contains(button));
      }
   }

   private void renderButton(Queue queue, int index, String label, boolean usable, boolean down) {
      final int xButton = x + index * BUTTON_SIZE;
      fillRect(queue, 0f, 0f, 0f, 0.8f, xButton, y, BUTTON_SIZE, BUTTON_SIZE);
      final float shade = down ? 0.6f : 0.25f;
      fillRect(queue, shade * 0.6f, shade, shade * 0.6f, 0.8f, xButton + 1, y + 1, BUTTON_SIZE - 2, BUTTON_SIZE - 2);
      final float c = usable ? 1f : 0.4f;
      text.moveTo(xButton + (BUTTON_SIZE - text.getWidth(label)) / 2, y + (BUTTON_SIZE + text.getHeight()) / 2);
      text.paint(queue, label, c, c, c, 1f);
   }

   @Override
   void leftPressed(int xMouse, int yMouse, int clickCount) {
      final int index = buttonAt(xMouse);
      if (index < TOGGLE_NAMES.length) {
         hud.toggleStateButton(index);
      } else {
         final StateButtonsProperties button = StateButtonsProperties.values()[index - TOGGLE_NAMES.length];
         setEnabledOnButton(button, hud.getPaperDollInventory().toggleContainer(button.equipmentSlot));
      }
   }

   @Override
   public void pick(PickData pickData, int xMouse, int yMouse) {
      final int index = buttonAt(xMouse);
      if (index < TOGGLE_NAMES.length) {
         pickData.addText(TOGGLE_NAMES[index] + (toggled[index] ? ": on" : ": off"));
      } else {
         pickData.addText("Open " + StateButtonsProperties.values()[index - TOGGLE_NAMES.length].label.toLowerCase());
      }
   }

   /** The container buttons of the bar, with the equipment slot of their container. */
   public enum StateButtonsProperties {
      BACKPACK("Backpack", (byte) 20),
      QUIVER("Quiver", (byte) 23);

      private final String label;
      private final byte equipmentSlot;

      StateButtonsProperties(String label, byte equipmentSlot) {
         this.label = label;
         this.equipmentSlot = equipmentSlot;
      }
   }
}
