package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.settings.WindowPosition;
import com.torrodex.client.util.WindowState;

/**
 * A framed, titled window that the player can drag, close and minimise. It is a border panel: the
 * title bar sits in the north slot (a subclass may put its own bar there) and the content in the
 * centre.
 */
public abstract class WWindow extends WurmBorderPanel implements WindowSerializer {
   /** Size of the corner that resizes the window. */
   private static final int RESIZE_CORNER = 12;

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
   /** The bar in the north slot; a minimised window keeps only its height. */
   private FlexComponent bar;
   private boolean minimized;
   /** Height to restore when the minimised window is toggled back. */
   private int restoredHeight;
   /** A shrink-wrapped window stops wrapping while minimised. */
   private boolean restoredShrinkWrap;
   private boolean resizing;

   WWindow(String _name) {
      super(_name);
      dragger = new DragController(this);
      setComponent(new TitleBar(), NORTH);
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

   @Override
   void setComponent(FlexComponent component, int dir) {
      if (dir == NORTH) {
         bar = component;
      }
      super.setComponent(component, dir);
   }

   /**
    * Called when the close box is released; subclasses decide what closing means. A plain window
    * hides itself.
    */
   void closePressed() {
      hud.toggleComponent(this, false);
   }

   /**
    * Minimises the window to its title bar, or restores it.
    */
   void toggleSize() {
      if (minimized) {
         minimized = false;
         shrinkWrap = restoredShrinkWrap;
         setSize(width, restoredHeight);
      } else {
         minimized = true;
         restoredHeight = height;
         restoredShrinkWrap = shrinkWrap;
         shrinkWrap = false;
         setSize(width, bar != null ? bar.height : 0);
      }
   }

   boolean isMinimized() {
      return minimized;
   }

   /**
    * Takes the place, size, minimised state and position lock saved for the window (flags as
    * WindowState writes them); a size of -1 keeps the current one.
    */
   @Override
   public void restorePositionHints(WindowPosition pos) {
      final WindowState state = new WindowState();
      state.restorePositionHints(pos);
      if (minimized) {
         toggleSize();
      }
      setLocation(state.getX(), state.getY(), state.getWidth() < 0 ? width : state.getWidth(), state.getHeight() < 0 ? height : state.getHeight());
      if (state.isMinimized()) {
         toggleSize();
      }
      dragger.setDisabled(state.isDragDisabled());
   }

   /** The place and state to save; a minimised window saves the height it restores to. */
   @Override
   public WindowPosition createPositionHints() {
      return new WindowState(x, y, width, minimized ? restoredHeight : height, minimized, dragger.isDisabled()).createPositionHints();
   }

   private boolean inResizeCorner(int xMouse, int yMouse) {
      return resizable && !minimized && xMouse > x + width - RESIZE_CORNER && yMouse > y + height - RESIZE_CORNER;
   }

   @Override
   protected void renderComponent(Queue queue, float alpha) {
      drawTexture(queue, backgroundTexture, r, g, b, 1f, x, y, width, height, 0, 0, width, height);
      super.renderComponent(queue, alpha);
   }

   /**
    * A press that reaches the window itself starts resizing in the lower right corner.
    */
   @Override
   void leftPressed(int xMouse, int yMouse, int clickCount) {
      resizing = inResizeCorner(xMouse, yMouse);
   }

   @Override
   void mouseDragged(int xMouse, int yMouse) {
      if (resizing) {
         setSize(Math.max(64, xMouse - x), Math.max(bar != null ? bar.height + 16 : 32, yMouse - y));
      }
   }

   @Override
   void leftReleased(int xMouse, int yMouse) {
      resizing = false;
   }

   @Override
   int getMouseCursor(int xMouse, int yMouse) {
      return inResizeCorner(xMouse, yMouse) ? MOUSE_CURSOR_RESIZE : MOUSE_CURSOR_NORMAL;
   }

   /**
    * The standard title bar: the title, the close box at the right; dragging moves the window, a
    * double click minimises it.
    */
   private final class TitleBar extends FlexComponent {
      TitleBar() {
         // The bounds the new 64x64 window gives it, so adding it resizes nothing (and calls no
         // childResized override) before a subclass has set its fields.
         super("Title bar", 0, 0, 64, 16);
      }

      private boolean inCloseBox(int xMouse) {
         return closeable && xMouse >= x + width - 16;
      }

      @Override
      protected void renderComponent(Queue queue, float alpha) {
         drawTexture(queue, panelTexture, r, g, b, 1f, x, y, 16, 16, 0, 80, 16, 16);
         drawTexture(queue, panelTexture, r, g, b, 1f, x + 16, y, width - 32, 16, 16, 80, 32, 16);
         if (closeable) {
            drawTexture(queue, panelTexture, r, g, b, 1f, x + width - 16, y, 16, 16, isCloseHovered ? 80 : 64, 96, 16, 16);
         } else {
            drawTexture(queue, panelTexture, r, g, b, 1f, x + width - 16, y, 16, 16, 48, 80, 16, 16);
         }
         if (title != null) {
            text.moveTo(x + 4, y + text.getHeight() + 1);
            text.paint(queue, title);
         }
      }

      @Override
      void leftPressed(int xMouse, int yMouse, int clickCount) {
         if (inCloseBox(xMouse)) {
            isClosing = true;
            isCloseHovered = true;
         } else if (clickCount % 2 == 0) {
            toggleSize();
         } else {
            dragger.leftPressed(xMouse, yMouse, clickCount);
         }
      }

      @Override
      void mouseDragged(int xMouse, int yMouse) {
         if (isClosing) {
            isCloseHovered = contains(xMouse, yMouse) && inCloseBox(xMouse);
         } else {
            dragger.mouseDragged(xMouse, yMouse);
         }
      }

      @Override
      void leftReleased(int xMouse, int yMouse) {
         if (isClosing) {
            isClosing = false;
            if (isCloseHovered) {
               isCloseHovered = false;
               closePressed();
            }
         } else {
            dragger.leftReleased(xMouse, yMouse);
         }
      }

      @Override
      void rightPressed(int xMouse, int yMouse, int clickCount) {
         final WurmPopup popup = new WurmPopup("windowMenu", "Options", xMouse, yMouse);
         popup.addSeparator();
         dragger.addContextMenuEntry(popup);
         hud.showPopupComponent(popup);
      }
   }
}
