/*
 * Keeps window positions in one property file per screen resolution, keyed by a name each window
 * registers with. resize writes the layout for the old size once a size has been set, switches to
 * the new size, loads that file and pushes the stored position to every registered window.
 * savePositions asks each registered window for its current hints and writes them, together with
 * any loaded keys no window claims.
 */
package com.torrodex.client.settings;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.renderer.gui.WindowSerializer;
import com.torrodex.client.util.Computer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class SavePosManager {
   private final Properties rawPositions = new Properties();
   private final Map<WindowSerializer, String> customers = new HashMap<>();
   private int width;
   private int height;

   /**
    * The first call starts with zero sizes, so nothing is saved before the first file is loaded.
    */
   public void resize(int newWidth, int newHeight) {
      if (this.width > 0 && this.height > 0) {
         this.savePositions();
      }

      this.width = newWidth;
      this.height = newHeight;
      this.loadPositions();

      for(Map.Entry<WindowSerializer, String> entry : this.customers.entrySet()) {
         this.refreshComponent(entry.getKey(), entry.getValue());
      }
   }

   /**
    * Registering first puts the window in the next save, even if no position is stored for it yet.
    */
   public void registerAndRefresh(WindowSerializer comp, String key) {
      this.register(comp, key);
      this.refreshComponent(comp, key);
   }

   public void register(WindowSerializer comp, String key) {
      this.customers.put(comp, key);
   }

   /**
    * A missing or unparsable entry only prints a message and leaves the window as it is.
    */
   public void refreshComponent(WindowSerializer comp, String key) {
      String rawPos = this.rawPositions.getProperty(key, null);
      if (rawPos == null) {
         System.out.println("No position data stored for " + key);
      } else {
         WindowPosition pos = WindowPosition.parseFromString(rawPos);
         if (pos == null) {
            System.out.println("Invalid position data stored for " + key);
         } else {
            comp.restorePositionHints(pos);
         }
      }
   }

   /**
    * True even when the stored text would fail to parse.
    */
   public boolean hasComponentRawPositions(String key) {
      if (this.rawPositions.getProperty(key, null) == null) {
         return false;
      } else {
         return true;
      }
   }

   private void loadPositions() {
      File positionsFile = WurmClientBase.getProfileManager().getWindowPositionsFile(this.width, this.height);
      if (positionsFile.exists()) {
         System.out.println("Loading window positions from " + Computer.filterUsername(positionsFile.toString()));
         this.rawPositions.clear();
         Computer.loadPropertiesGeneric(positionsFile, this.rawPositions);
      } else {
         System.out.println("No positions file for " + this.width + "x" + this.height);
         this.rawPositions.clear();
      }
   }

   /**
    * Each registered window's key is overwritten with its current hints; keys loaded from the file
    * without a registered window are written back unchanged.
    */
   void savePositions() {
      File positionsFile = WurmClientBase.getProfileManager().getWindowPositionsFile(this.width, this.height);

      for(WindowSerializer comp : this.customers.keySet()) {
         String key = this.customers.get(comp);
         WindowPosition pos = comp.createPositionHints();
         this.rawPositions.setProperty(key, pos.toString());
      }

      System.out.println("Saving window positions to " + Computer.filterUsername(positionsFile.toString()));
      Computer.savePropertiesGeneric(positionsFile, this.rawPositions, "Wurm Unlimited window positions");
   }
}
