/*
 * Immutable window placement: position, size and flags, where width and height of -1 mean no size
 * given. toString writes five space-separated integers that parseFromString reads back, e.g. 10 20
 * 300 200 1.
 */
package com.torrodex.client.settings;

import java.util.Scanner;

public final class WindowPosition {
   private static final int DEF_X = 0;
   private static final int DEF_Y = 0;
   private static final int DEF_WIDTH = -1;
   private static final int DEF_HEIGHT = -1;
   private static final int DEF_FLAGS = 0;
   private static final int MIN_WIDTH = 50;
   private static final int MIN_HEIGHT = 50;
   public final int x;
   public final int y;
   public final int width;
   public final int height;
   public final int flags;

   /**
    * Missing integers become 0, and a width or height other than -1 below 50 gives null; e.g. 10
    * 20 40 300 fails, 10 20 -1 -1 true 3 gives flags 3, and two tokens alone fail because the size
    * becomes 0.
    */
   public static WindowPosition parseFromString(String serializedWindow) {
      Scanner parts = new Scanner(serializedWindow);
      if (!parts.hasNext()) {
         System.out.println("Cannot parse whitespace into a WindowPosition!");
         parts.close();
         return null;
      } else {
         int x = parts.hasNextInt() ? parts.nextInt() : 0;
         int y = parts.hasNextInt() ? parts.nextInt() : 0;
         int w = parts.hasNextInt() ? parts.nextInt() : 0;
         int h = parts.hasNextInt() ? parts.nextInt() : 0;
         // Skip an optional boolean token before the flags
         if (parts.hasNextBoolean()) {
            parts.nextBoolean();
         }

         int flags = parts.hasNextInt() ? parts.nextInt() : 0;
         parts.close();
         if (w != -1 && w < 50 || h != -1 && h < 50) {
            return null;
         } else {
            return new WindowPosition(x, y, w, h, flags);
         }
      }
   }

   /**
    * Unspecified parts default to position 0,0, size -1 and flags 0.
    */
   public WindowPosition(int flagsValue) {
      this(0, 0, -1, -1, flagsValue);
   }

   public WindowPosition(int xPos, int yPos) {
      this(xPos, yPos, -1, -1, 0);
   }

   public WindowPosition(int xPos, int yPos, int flagsValue) {
      this(xPos, yPos, -1, -1, flagsValue);
   }

   public WindowPosition(int xPos, int yPos, int widthValue, int heightValue) {
      this(xPos, yPos, widthValue, heightValue, 0);
   }

   public WindowPosition(int xPos, int yPos, int widthValue, int heightValue, int flagsValue) {
      this.x = xPos;
      this.y = yPos;
      this.width = widthValue;
      this.height = heightValue;
      this.flags = flagsValue;
   }

   @Override
   public String toString() {
      // Writes no boolean token, so parseFromString reads the fifth value directly as flags.
      return String.format("%d %d %d %d %d", this.x, this.y, this.width, this.height, this.flags);
   }
}
