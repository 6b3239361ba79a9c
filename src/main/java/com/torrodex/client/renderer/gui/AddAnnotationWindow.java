package com.torrodex.client.renderer.gui;

/**
 * The form that adds a world map annotation (name and icon) at a map position.
 */
public final class AddAnnotationWindow extends WWindow {
   AddAnnotationWindow() {
      super("Add annotation window");
      throw new UnsupportedOperationException("not written yet");
   }

   /** Loads the icons offered by the form. */
   void load() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Sets where the annotation goes.
    * @param type 0 private, 1 village, 2 alliance
    */
   void SetAnnotationProperies(String serverName, int x, int y, byte type) {
      throw new UnsupportedOperationException("not written yet");
   }
}
