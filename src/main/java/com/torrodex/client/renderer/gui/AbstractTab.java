package com.torrodex.client.renderer.gui;

/**
 * One tab of a tabbed window. Its panel is the window's content while the tab is selected; its
 * button sits in the owner's tab bar.
 */
public abstract class AbstractTab implements ButtonListener {
   /** The chat manager whose bar holds this tab. */
   ChatManager owner;
   String name;
   boolean closeable;
   boolean closed;
   boolean floatable;
   boolean floating;
   TabButton tabButton;
   /** Content shown while the tab is selected. */
   WurmBorderPanel panel;

   public abstract void select();

   public abstract void unselect();

   public abstract void open();

   public abstract void close();

   public abstract void gameTick();

   public abstract void setHeading(String text);

   /** Removes all text of the tab. */
   public abstract void clearTab();

   /** Moves the tab to its own window, or back. */
   public abstract void toggleFloat();

   public abstract void changeOwner(ChatManager newOwner, boolean closeable);

   /** Copies the tab's selected entry to the clipboard. */
   public abstract void copyTicket();

   public boolean isCloseable() {
      return closeable;
   }

   public boolean isOpened() {
      return !closed;
   }

   public boolean isFloatable() {
      return floatable;
   }

   public boolean isFloating() {
      return floating;
   }
}
