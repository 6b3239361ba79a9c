package com.torrodex.client.startup;

import java.awt.Frame;
import java.util.List;

/**
 * What the views of the Swing launcher call back on their frame.
 */
public interface LoginFramesCallback {
   void setPackChangelog(String changelog);

   /** The config was changed in the settings view. */
   void configChanged();

   /** The packs are up to date and may be used. */
   void setPacksReady(List<String> packNames);

   Frame getFrame();

   /** Enables or disables the controls that depend on the views' state. */
   void checkEnabled();
}
