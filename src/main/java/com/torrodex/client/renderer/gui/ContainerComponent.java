package com.torrodex.client.renderer.gui;

/**
 * A component that places child components inside its own bounds. Children use screen
 * coordinates, so the container lays them out again whenever it moves or changes size.
 */
public abstract class ContainerComponent extends FlexComponent {
   static final boolean DEBUG_LAYOUT = false;

   /**
    * True while {@link #performLayout()} runs. Children resized by the layout report back to this
    * container; the flag keeps those reports from starting the layout again.
    */
   boolean inLayout;

   ContainerComponent(String _name) {
      super(_name);
   }

   ContainerComponent(String _name, int x, int y, int width, int height) {
      super(_name, x, y, width, height);
   }

   /**
    * Places the children. A call made while the layout runs (a child reporting its new size, or
    * the container resizing itself) does nothing, since the running layout places everything.
    */
   final void layout() {
      if (inLayout) {
         return;
      }
      inLayout = true;
      try {
         performLayout();
      } finally {
         inLayout = false;
      }
   }

   abstract void performLayout();

   /**
    * Applies the new bounds and lays the children out again; a change of size is handled as in
    * {@link FlexComponent#setLocation(int, int, int, int)}.
    */
   @Override
   public void setLocation(int newX, int newY, int newWidth, int newHeight) {
      final int oldWidth = width;
      final int oldHeight = height;
      if (setLocation2(newX, newY, newWidth, newHeight)) {
         final boolean resized = width != oldWidth || height != oldHeight;
         if (resized) {
            componentResized();
         }
         layout();
         if (resized && parent != null) {
            parent.childResized(this);
         }
      }
   }
}
