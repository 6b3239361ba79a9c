package com.torrodex.client.settings;

import com.torrodex.client.options.ColorOption;
import com.torrodex.client.options.Options;

/**
 * Text colours of the chat and IRC tabs by colour code, taken from the colour options.
 */
public final class ColorDefinitions {
   /** Codes 0 to 15, in the order of the IRC colour numbers. */
   private static final ColorOption[] CODES = { Options.colorWhite, Options.colorBlack, Options.colorNavyBlue, Options.colorGreen,
         Options.colorRed, Options.colorMaroon, Options.colorPurple, Options.colorOrange, Options.colorYellow, Options.colorLime,
         Options.colorTeal, Options.colorCyan, Options.colorRoyalBlue, Options.colorFuchsia, Options.colorGrey, Options.colorSilver };

   private ColorDefinitions() {
   }

   /**
    * The colour for a code as red, green and blue: 0 is plain text, 100 system messages and 101
    * errors; 0 to 15 follow the IRC colour numbers. Any other code gives plain text.
    */
   public static float[] getColor(byte colorCode) {
      if (colorCode == 100) {
         return Options.colorSystem.value();
      }
      if (colorCode == 101) {
         return Options.colorError.value();
      }
      if (colorCode >= 0 && colorCode < CODES.length) {
         return CODES[colorCode].value();
      }
      return Options.colorWhite.value();
   }
}
