package com.torrodex.client.renderer.gui;

/**
 * A framed, titled window that the player can drag, close and minimise. It is a border panel: the
 * title bar sits in the north slot (a subclass may put its own bar there) and the content in the
 * centre.
 */
public abstract class WWindow extends WurmBorderPanel {
   private String title;
   /** Whether the player may resize the window. */
   boolean resizable = true;
   /** Whether the title bar shows a close box. */
   boolean closeable = true;
   /** The pointer is over the close box while it is pressed. */
   boolean isCloseHovered;
   /** The close box was pressed and not yet released. */
   boolean isClosing;
   /** Moves the window by its title bar. */
   DragController dragger;

   WWindow(String _name) {
      super(_name);
      throw new UnsupportedOperationException("not written yet");
   }

   void setTitle(String title) {
      this.title = title;
   }

   String getTitle() {
      return title;
   }

   /**
    * Sets the content of the window.
    */
   void setComponent(FlexComponent component) {
      setComponent(component, CENTER);
   }

   /**
    * Called when the close box is released; subclasses decide what closing means.
    */
   void closePressed() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Minimises the window to its title bar, or restores it.
    */
   void toggleSize() {
      throw new UnsupportedOperationException("not written yet");
   }
}
