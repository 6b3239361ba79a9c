package com.torrodex.client.options.keybinding;

/**
 * Groups of PlayerKeybind entries, in the order they first appear there.
 */
public enum PlayerKeybindCategory {
   MOVEMENT,
   HUD,
   ACTION,
   CRAFTING,
   ITEM,
   CREATURE,
   NATURE,
   TERRAFORM,
   FIGHTING,
   PRIEST,
   SPELLS
}
