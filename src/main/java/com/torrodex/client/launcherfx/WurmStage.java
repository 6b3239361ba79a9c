package com.torrodex.client.launcherfx;

import javafx.stage.Stage;

/**
 * A launcher window.
 */
public class WurmStage extends Stage {
   /**
    * Window icons of every size used, as PNG names under WurmMain.imageResources.
    */
   private static final String[] ICON_NAMES = { "/icon16.png", "/icon32.png", "/icon64.png", "/icon128.png" };

   public static String[] getIconNames() {
      return ICON_NAMES.clone();
   }
}
