package com.torrodex.client.renderer.gui;

/**
 * Owns a set of tabs shown in one tab bar of a tabbed window, and knows which of them is active.
 */
public final class ChatManager {
   private final HeadsUpDisplay hud;
   private final String name;
   private AbstractTab activeTab;

   ChatManager(HeadsUpDisplay hud, String name) {
      this.hud = hud;
      this.name = name;
   }

   String getName() {
      return name;
   }

   HeadsUpDisplay getHud() {
      return hud;
   }

   AbstractTab getActiveTab() {
      return activeTab;
   }

   /**
    * Makes tab the active tab and shows its panel.
    */
   void setActiveTab(AbstractTab tab, boolean closeable) {
      throw new UnsupportedOperationException("not written yet");
   }

   boolean isMinimized() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Puts the tab's button into the bar. */
   void openTab(AbstractTab tab) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Takes the tab's button out of the bar. */
   void closeTab(AbstractTab tab) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Called when another manager of the window became active. */
   void unselectManager() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Selects the manager's default tab. */
   void selectDefault() {
      throw new UnsupportedOperationException("not written yet");
   }

   void gameTick() {
      throw new UnsupportedOperationException("not written yet");
   }
}
