package com.torrodex.client.renderer.gui;

/**
 * A component whose bounds are set by its container (or, at the top level, by itself). Leaves
 * extend it directly; containers extend {@link ContainerComponent}.
 */
public abstract class FlexComponent extends WurmComponent {
   /**
    * Size policy bits; leaves that keep the size they are given (non-opaque spacers, images) set
    * 3.
    */
   int sizeFlags;

   FlexComponent(String _name) {
      super(_name);
   }

   FlexComponent(String _name, int x, int y, int width, int height) {
      super((short) 0, _name, x, y, width, height);
   }

   /**
    * Applies the new bounds. After a change of size the component adapts itself
    * ({@link #componentResized()}) and then the parent is told.
    */
   @Override
   public void setLocation(int newX, int newY, int newWidth, int newHeight) {
      final int oldWidth = width;
      final int oldHeight = height;
      if (setLocation2(newX, newY, newWidth, newHeight) && (width != oldWidth || height != oldHeight)) {
         componentResized();
         if (parent != null) {
            parent.childResized(this);
         }
      }
   }

   /**
    * Hook called after the size of this component changed, so that it can adapt its content to
    * the new size. Plain components have nothing to adapt.
    */
   void componentResized() {
   }

   /**
    * Whether a BML center tag may keep this component at its own width.
    */
   boolean isCenterable() {
      return false;
   }

   @Override
   public FlexComponent getComponentAt(int xMouse, int yMouse) {
      return contains(xMouse, yMouse) ? this : null;
   }
}
