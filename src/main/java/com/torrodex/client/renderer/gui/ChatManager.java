package com.torrodex.client.renderer.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Owns a set of tabs shown in one tab bar of a tabbed window, and knows which of them is active.
 */
public final class ChatManager {
   private final HeadsUpDisplay hud;
   private final String name;
   private final WurmTabbedWindow window;
   /** The open tabs, in bar order; the first is the default tab. */
   private final List<AbstractTab> tabs = new ArrayList<>();
   private AbstractTab activeTab;

   /**
    * Adds the manager's bar to window.
    */
   ChatManager(HeadsUpDisplay hud, String name, WurmTabbedWindow window) {
      this.hud = hud;
      this.name = name;
      this.window = window;
      window.addManager(this);
   }

   String getName() {
      return name;
   }

   HeadsUpDisplay getHud() {
      return hud;
   }

   WurmTabbedWindow getWindow() {
      return window;
   }

   AbstractTab getActiveTab() {
      return activeTab;
   }

   /**
    * Makes tab the active tab and shows its panel.
    */
   void setActiveTab(AbstractTab tab, boolean closeable) {
      if (activeTab != null && activeTab != tab) {
         activeTab.unselect();
      }
      activeTab = tab;
      window.setActiveManager(this);
      window.setActiveComponent(tab.panel);
      window.setCloseable(closeable);
   }

   /** Whether the tabs cannot be seen: the window is minimised or hidden. */
   boolean isMinimized() {
      return window.isMinimized() || !hud.isComponentEnabled(window);
   }

   /** Puts the tab's button into the bar. */
   void openTab(AbstractTab tab) {
      if (!tabs.contains(tab)) {
         tabs.add(tab);
         window.addTab(tab.tabButton, this);
      }
   }

   /** Takes the tab's button out of the bar; another tab is selected if it was the active one. */
   void closeTab(AbstractTab tab) {
      if (!tabs.contains(tab)) {
         return;
      }
      window.removeTab(tab.tabButton, this);
      tabs.remove(tab);
      tab.close();
      if (activeTab == tab) {
         activeTab = null;
         window.setActiveComponent(null);
      }
   }

   /** Called when another manager of the window became active. */
   void unselectManager() {
      if (window.getActiveManager() != this && activeTab != null) {
         activeTab.unselect();
         activeTab = null;
      }
   }

   /** Selects the manager's default tab. */
   void selectDefault() {
      if (!tabs.isEmpty()) {
         tabs.get(0).select();
      }
   }

   void gameTick() {
      for (int i = 0; i < tabs.size(); i++) {
         tabs.get(i).gameTick();
      }
   }

   /**
    * A tab of text lines, with an input line when it takes input.
    */
   static final class TextTab extends AbstractTab implements InputFieldListener {
      final WurmTextPanel textPanel = new WurmTextPanel(true);
      /** Null for a tab without input. */
      final WurmInputField inputField;
      private final Consumer<String> inputHandler;
      private boolean hasNewMessages;

      /**
       * @param inputHandler gets each line typed in the tab; null for a tab without input line
       */
      TextTab(ChatManager owner, String name, boolean closeable, Consumer<String> inputHandler) {
         this.owner = owner;
         this.name = name;
         this.closeable = closeable;
         this.closed = true;
         this.inputHandler = inputHandler;
         tabButton = new TabButton(this, name);
         tabButton.setNormalColor();
         tabButton.setButtonListener(this);
         final WurmScrollPanel scrollPanel = new WurmScrollPanel(name + "'s scroll", textPanel, false, true);
         scrollPanel.stickyBottom = true;
         panel = new WurmBorderPanel(name + " tab's wrapper");
         panel.setComponent(scrollPanel, WurmBorderPanel.CENTER);
         if (inputHandler != null) {
            inputField = new WurmInputField(name + "'s input", this);
            panel.setComponent(inputField, WurmBorderPanel.SOUTH);
         } else {
            inputField = null;
         }
      }

      /** Adds a line; an unselected tab shows that it has news. */
      void added() {
         if (closed) {
            open();
         }
         if (owner.getActiveTab() != this || owner.isMinimized()) {
            hasNewMessages = true;
            tabButton.setAttentionColor();
         }
      }

      @Override
      public void select() {
         if (closed) {
            open();
         }
         owner.setActiveTab(this, closeable);
         tabButton.setDown(true);
         hasNewMessages = false;
         tabButton.setNormalColor();
      }

      @Override
      public void unselect() {
         tabButton.setDown(false);
         textPanel.markRead();
         if (hasNewMessages) {
            tabButton.setAttentionColor();
         } else {
            tabButton.setNormalColor();
         }
      }

      @Override
      public void open() {
         closed = false;
         owner.openTab(this);
         if (owner.getActiveTab() == null) {
            select();
         }
      }

      @Override
      public void close() {
         closed = true;
         hasNewMessages = false;
      }

      @Override
      public void gameTick() {
      }

      @Override
      public void setHeading(String text) {
         panel.setComponent(new WurmLabel(text), WurmBorderPanel.NORTH);
      }

      @Override
      public void clearTab() {
         textPanel.removeAllLines();
      }

      /** Text tabs do not float. */
      @Override
      public void toggleFloat() {
      }

      @Override
      public void changeOwner(ChatManager newOwner, boolean closeable) {
         owner = newOwner;
         this.closeable = closeable;
      }

      /** Text tabs have no tickets. */
      @Override
      public void copyTicket() {
      }

      @Override
      public void buttonPressed(WButton button) {
         select();
      }

      @Override
      public void buttonClicked(WButton button) {
      }

      @Override
      public void handleInput(String input) {
         if (!input.isEmpty()) {
            inputHandler.accept(input);
         }
      }

      @Override
      public void handleInputChanged(WurmInputField field, String input) {
      }

      @Override
      public void handleEscape(WurmInputField field) {
         owner.getHud().handleEscape(field);
      }
   }
}
