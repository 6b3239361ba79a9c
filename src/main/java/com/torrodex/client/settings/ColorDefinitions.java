package com.torrodex.client.settings;

/**
 * Text colours of the chat and IRC tabs by colour code, taken from the colour options.
 */
public final class ColorDefinitions {
   private ColorDefinitions() {
   }

   /**
    * The colour for a code as red, green and blue: 0 is plain text, 100 system messages and 101
    * errors.
    */
   public static float[] getColor(byte colorCode) {
      throw new UnsupportedOperationException("not written yet");
   }
}
