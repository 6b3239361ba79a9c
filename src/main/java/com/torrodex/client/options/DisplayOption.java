/*
 * Holds the window settings as six public fields that set always writes together. setString parses
 * the comma-separated stored text and valueString writes it back in the same order, so the two
 * round-trip. Text that fails to parse resets all six fields to the defaults.
 */
package com.torrodex.client.options;

import java.util.Set;

/**
 * Window settings. A width and height of 0 mean the maximised size. Stored as
 * "maximized,width,height,hz,fullscreen,resizable".
 */
public class DisplayOption extends Option {
   // The defaults are the settings the options window recommends: a resizable 1024 x 768 window
   // at 60 Hz.
   private static final boolean DEFAULT_MAXIMIZED = false;
   private static final int DEFAULT_WIDTH = 1024;
   private static final int DEFAULT_HEIGHT = 768;
   private static final int DEFAULT_HZ = 60;
   private static final boolean DEFAULT_FULLSCREEN = false;
   private static final boolean DEFAULT_RESIZABLE = true;

   public boolean maximized;
   public int width;
   public int height;
   public int hz;
   public boolean fullscreen;
   public boolean resizable;

   public DisplayOption(final String key, final Set<Option> category) {
      super(key, category);
      this.set(DEFAULT_MAXIMIZED, DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_HZ, DEFAULT_FULLSCREEN, DEFAULT_RESIZABLE);
   }

   public void set(final boolean maximized, final int width, final int height, final int hz, final boolean fullscreen, final boolean resizable) {
      this.maximized = maximized;
      this.width = width;
      this.height = height;
      this.hz = hz;
      this.fullscreen = fullscreen;
      this.resizable = resizable;
   }

   /**
    * Text not in the stored form gives the defaults.
    */
   @Override
   public void setString(final String value) {
      final String[] parts = value.split(",");
      try {
         // A wrong field count is raised as the same exception as a bad number, so the single
         // catch restores the defaults; for example, "false,800,600" has only three parts.
         if (parts.length != 6) {
            throw new NumberFormatException(value);
         }
         // Every part is parsed before set runs, so a bad number such as
         // "false,abc,768,60,false,true" leaves no field half-updated. Boolean.parseBoolean never
         // throws: any word other than "true" gives false.
         this.set(Boolean.parseBoolean(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()),
               Integer.parseInt(parts[3].trim()), Boolean.parseBoolean(parts[4].trim()), Boolean.parseBoolean(parts[5].trim()));
      } catch (NumberFormatException e) {
         this.set(DEFAULT_MAXIMIZED, DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_HZ, DEFAULT_FULLSCREEN, DEFAULT_RESIZABLE);
      }
   }

   @Override
   public String valueString() {
      return this.maximized + "," + this.width + "," + this.height + "," + this.hz + "," + this.fullscreen + "," + this.resizable;
   }
}
