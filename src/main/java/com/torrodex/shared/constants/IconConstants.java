package com.torrodex.shared.constants;

/**
 * The icon sheets. Each sheet is 512x256 pixels of 32x32 icons, 128 icons a sheet; icon id n is
 * icon n % 128 of sheet n / 128. Ids 0-255 are items, 256-383 structures (walls, fences, bridge
 * parts), 384-511 tiles.
 */
public final class IconConstants {
   /** Resource names of the sheets, in id order. */
   public static final String[] ICON_SHEET_FILE_NAMES = {
      "img.gui.icons.sheet0", "img.gui.icons.sheet1", "img.gui.icons.sheet2", "img.gui.icons.sheet3"
   };

   private IconConstants() {
   }
}
