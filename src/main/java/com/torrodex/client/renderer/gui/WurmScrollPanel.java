/*
 * Shows a content component through a smaller viewport, with an optional vertical and horizontal
 * scroll bar. The pixel offsets xo and yo are the shared state: the bars write them through
 * scrollTo, the Offsetter reads them in performLayout to shift the content, and Offsetter.validate
 * clamps them whenever sizes change. Each bar derives its slider length and position from the
 * content size compared with the Offsetter's size. A mouse press picks a hit region, then drags
 * move the slider, held arrows repeat through gameTick, and a release ends both.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Queue;

class WurmScrollPanel extends WurmBorderPanel {
   private static final int SLIDER_MINIMUM_SIZE = 16;
   private static final int ARROW_TEXTURE_SIZE = 12;
   private static final int ARROW_BUTTON_SIZE = 12;
   /**
    * The scrolled component; its own width and height are the content size that the bars compare
    * against the viewport.
    */
   final FlexComponent content;
   final Offsetter offs;
   /**
    * Scroll offsets in pixels, kept between 0 and the hidden content size; the bars write them and
    * the Offsetter reads them during layout.
    */
   int xo;
   int yo;
   final WurmScrollPanel.AbstractScrollBar horizontalScrollBar;
   final WurmScrollPanel.AbstractScrollBar verticalScrollBar;
   /**
    * When true and the view is at the bottom, validate keeps the view pinned to the bottom as the
    * content grows.
    */
   boolean stickyBottom;
   /**
    * Records whether yo has reached its last position; set by vertical scrolling and by validate.
    */
   boolean isAtBottom;

   WurmScrollPanel(FlexComponent component) {
      this(null, component);
   }

   WurmScrollPanel(String name, FlexComponent component) {
      this(name, component, true, true);
   }

   WurmScrollPanel(FlexComponent component, boolean hasHorizontalScrollBar, boolean hasVerticalScrollBar) {
      this(null, component, hasHorizontalScrollBar, hasVerticalScrollBar);
   }

   WurmScrollPanel(String name, FlexComponent component, boolean hasHorizontalScrollBar, boolean hasVerticalScrollBar) {
      super(name);
      this.xo = 0;
      this.yo = 0;
      this.stickyBottom = false;
      this.isAtBottom = false;
      this.content = component;
      this.horizontalScrollBar = hasHorizontalScrollBar ? new WurmScrollPanel.HScrollBar(name + "'s hscroll") : null;
      this.verticalScrollBar = hasVerticalScrollBar ? new WurmScrollPanel.VScrollBar(name + "'s vscroll") : null;
      this.offs = new WurmScrollPanel.Offsetter();
      this.overlapOrder = 1;
      // The bars and the main panel go into slots 1, 2 and 4 of this border panel; the content
      // sits one level deeper, inside a nested border panel through the Offsetter.
      if (this.verticalScrollBar != null) {
         this.setComponent(this.verticalScrollBar, 1);
      }

      if (this.horizontalScrollBar != null) {
         this.setComponent(this.horizontalScrollBar, 2);
      }

      WurmBorderPanel bp = new WurmBorderPanel("Scroll pane main panel");
      bp.setComponent(this.offs, 4);
      this.setComponent(bp, 4);
      if (this.verticalScrollBar != null) {
         // Starts at the bottom when nothing is hidden, so a sticky panel follows its content from
         // the start.
         this.isAtBottom = this.verticalScrollBar.getHiddenContentSize() == 0;
      }

   }

   protected void mouseWheeled(int xMouse, int yMouse, int wheelDelta) {
      if (this.verticalScrollBar != null) {
         // Each wheel unit scrolls 8 pixels, so a delta of 3 moves yo by 24; a panel without a
         // vertical bar ignores the wheel.
         this.verticalScrollBar.scrollDistance(wheelDelta * 8);
      }

   }

   /**
    * Takes an absolute position; the vertical bar's scrollTo clamps it and updates isAtBottom.
    */
   void scrollDownTo(int distance) {
      if (this.verticalScrollBar != null) {
         this.verticalScrollBar.scrollTo(distance);
      }

   }

   void scrollDownToBottom() {
      if (this.verticalScrollBar != null) {
         // Goes through the Offsetter, which sets yo to the hidden size directly and relayouts
         // even when yo did not change.
         this.offs.scrollToBottom();
      }

   }

   /**
    * Shared logic for both bars along one axis: subclasses map that axis to x or y and supply the
    * sizes and the offset, while this class computes slider geometry, hit regions and press, drag
    * and hold behavior.
    */
   private abstract class AbstractScrollBar extends FlexComponent {
      static final int ARROW_UP_X = 96;
      static final int ARROW_RIGHT_X = 128;
      static final int ARROW_DOWN_X = 160;
      static final int ARROW_LEFT_X = 192;
      static final int SCROLL_VER_X = 80;
      static final int SCROLL_VER_SLIDER_Y = 0;
      static final int SCROLL_HOR_Y = 0;
      static final int SCROLL_HOR_SLIDER_X = 64;
      /**
       * Mouse coordinate and offset captured at drag start; dragging recomputes from these instead
       * of adding per-event deltas, so rounding does not build up.
       */
      private int dragStartMouse;
      private int dragStartOffset;
      private boolean dragging = false;
      /**
       * Set while an arrow is held; gameTick then repeats holdVal after the initial delay.
       */
      private boolean holding = false;
      private long holdStart;
      private int holdVal;

      AbstractScrollBar(String name) {
         super(name, 0, 0, 12, 12);
      }

      abstract int getContentSize();

      abstract int getOffsetterSize();

      abstract int getOwnSize();

      final int getAvailableScrollBarSize() {
         // Subtracts the two 12-pixel arrow buttons at either end.
         return this.getOwnSize() - 24;
      }

      final int getFreeScrollBarSize() {
         // Track length the slider can travel.
         return this.getAvailableScrollBarSize() - this.getSliderSize();
      }

      final int getHiddenContentSize() {
         // Content length beyond the viewport, never negative; 0 means there is nothing to scroll.
         return Math.max(0, this.getContentSize() - this.getOffsetterSize());
      }

      /**
       * Maps the content offset linearly onto the free track: with height 124 (track 100), content
       * 400 and viewport 100, hidden is 300, the slider 25 and free 75, so yo 150 gives 150 * 75 /
       * 300 = 37.
       */
      final int getSliderOffset() {
         int hiddenSize = this.getHiddenContentSize();
         if (hiddenSize == 0) {
            return 0;
         } else {
            int zo = this.getOffset();
            int remainingScrollbar = this.getFreeScrollBarSize();
            return zo * remainingScrollbar / hiddenSize;
         }
      }

      abstract int getScrollStep();

      abstract int getScrollPage();

      abstract int getOffset();

      abstract int getOwnCoordinate();

      abstract int getMouseCoordinate(int xMouse, int yMouse);

      abstract void scrollTo(int newPos);

      final void scrollDistance(int distance) {
         this.scrollTo(this.getOffset() + distance);
      }

      /**
       * Classifies a mouse point: the first 12 pixels are the less arrow, pixels past the last
       * 12-pixel boundary the more arrow, and the track between splits around the slider into page
       * regions; with nothing hidden the whole track counts as slider.
       */
      final WurmScrollPanel.ScrollBarPosition getPosition(int xMouse, int yMouse) {
         if (xMouse >= this.x && xMouse < this.x + this.width && yMouse >= this.y && yMouse < this.y + this.height) {
            int zMouse = this.getMouseCoordinate(xMouse, yMouse);
            int z = this.getOwnCoordinate();
            int zSize = this.getOwnSize();
            if (zMouse < z + 12) {
               return WurmScrollPanel.ScrollBarPosition.ARROW_LESS;
            } else if (zMouse > z + zSize - 12) {
               return WurmScrollPanel.ScrollBarPosition.ARROW_MORE;
            } else {
               int hiddenSize = this.getHiddenContentSize();
               if (hiddenSize == 0) {
                  return WurmScrollPanel.ScrollBarPosition.SLIDER;
               } else {
                  int sliderOffset = this.getSliderOffset();
                  int zSliderMin = z + 12 + sliderOffset;
                  int zSliderMax = zSliderMin + this.getSliderSize();
                  if (zMouse < zSliderMin) {
                     return WurmScrollPanel.ScrollBarPosition.BAR_LESS;
                  } else {
                     return zMouse >= zSliderMax ? WurmScrollPanel.ScrollBarPosition.BAR_MORE : WurmScrollPanel.ScrollBarPosition.SLIDER;
                  }
               }
            }
         } else {
            return WurmScrollPanel.ScrollBarPosition.OUTSIDE;
         }
      }

      /**
       * Slider length follows the visible fraction, e.g. 100 * 100 / 400 = 25, but never drops
       * below 16 pixels, so content 2000 with viewport 100 gives 16 instead of 5.
       */
      protected final int getSliderSize() {
         int availableScrollBarSize = this.getAvailableScrollBarSize();
         int hiddenContent = this.getHiddenContentSize();
         if (hiddenContent == 0) {
            return availableScrollBarSize;
         } else {
            int offsetSize = this.getOffsetterSize();
            int contentSize = this.getContentSize();
            int sliderSize;
            if (contentSize > offsetSize) {
               sliderSize = availableScrollBarSize * offsetSize / contentSize;
            } else {
               sliderSize = availableScrollBarSize;
            }

            if (sliderSize < 16) {
               sliderSize = 16;
            }

            return sliderSize;
         }
      }

      public final void gameTick() {
         // The press already scrolled once; after 250 ms of holding each tick scrolls another
         // step, so the repeat speed follows the tick rate.
         if (this.holding && System.currentTimeMillis() > this.holdStart + 250L) {
            this.scrollDistance(this.holdVal);
         }

      }

      protected final void mouseDragged(int xMouse, int yMouse) {
         if (this.dragging) {
            int hiddenSize = this.getHiddenContentSize();
            if (hiddenSize == 0) {
               return;
            }

            int remainingScrollbar = this.getFreeScrollBarSize();
            int mousePixelsMoved = this.getMouseCoordinate(xMouse, yMouse) - this.dragStartMouse;
            // Converts mouse pixels into content pixels by the hidden-to-free ratio: hidden 300
            // over free 75 turns a 10-pixel drag into 40, and scrollTo clamps the result.
            int newPos = this.dragStartOffset + mousePixelsMoved * hiddenSize / remainingScrollbar;
            this.scrollTo(newPos);
         }

      }

      protected final void leftPressed(int xMouse, int yMouse, int clickCount) {
         // Clears both modes first so a new press never continues an old hold or drag.
         this.dragging = false;
         this.holding = false;
         WurmScrollPanel.ScrollBarPosition pos = this.getPosition(xMouse, yMouse);
         switch(pos) {
         case OUTSIDE:
            return;
         case ARROW_LESS:
            this.holding = true;
            this.holdStart = System.currentTimeMillis();
            this.holdVal = -1 * this.getScrollStep();
            this.scrollDistance(this.holdVal);
            break;
         case ARROW_MORE:
            this.holding = true;
            this.holdStart = System.currentTimeMillis();
            this.holdVal = this.getScrollStep();
            this.scrollDistance(this.holdVal);
            break;
         case BAR_LESS:
            // Clicking the track beside the slider moves by the bar's own length, one page.
            this.scrollDistance(-1 * this.getScrollPage());
            break;
         case BAR_MORE:
            this.scrollDistance(this.getScrollPage());
            break;
         case SLIDER:
            this.dragging = true;
            this.dragStartMouse = this.getMouseCoordinate(xMouse, yMouse);
            // Captured so mouseDragged can compute positions relative to this start.
            this.dragStartOffset = this.getOffset();
         }

      }

      protected final void leftReleased(int xMouse, int yMouse) {
         // A release ends both modes wherever the mouse is.
         this.dragging = false;
         this.holding = false;
      }
   }

   private final class VScrollBar extends WurmScrollPanel.AbstractScrollBar {
      private static final int TPOS_SCROLL_X = 6;
      private static final int TPOS_HANDLE_X = 18;

      VScrollBar(String name) {
         super(name);
      }

      protected void renderComponent(Queue queue, float alpha) {
         int sliderSize = this.getSliderSize();
         int sliderOffset = this.getSliderOffset();
         int padTop = 8;
         int padBottom = 8;
         // The track tiles between the arrows, then the slider body tiles between its two 8-pixel
         // end caps; arrows and caps are drawn afterwards so they sit over the tiles.
         this.drawTexTilingV(queue, this.panelTextureTilingV, this.r, this.g, this.b, 1.0F, this.x, this.y + 12, 12, this.height - 24, 6, 12);
         this.drawTexTilingV(queue, this.panelTextureTilingV, this.r, this.g, this.b, 1.0F, this.x, this.y + 12 + sliderOffset + 8, 12, sliderSize - 8 - 8, 18, 12);
         this.drawTexture(queue, this.panelTexture, this.r, this.g, this.b, 1.0F, this.x, this.y, 12, 12, 96, 0, 12, 12);
         this.drawTexture(queue, this.panelTexture, this.r, this.g, this.b, 1.0F, this.x, this.y + this.height - 12, 12, 12, 160, 0, 12, 12);
         this.drawTexture(queue, this.panelTexture, this.r, this.g, this.b, 1.0F, this.x, this.y + 12 + sliderOffset, 12, 8, 80, 0, 12, 8);
         this.drawTexture(queue, this.panelTexture, this.r, this.g, this.b, 1.0F, this.x, this.y + 12 + sliderOffset + sliderSize - 8, 12, 8, 80, 8, 12, 8);
      }

      int getContentSize() {
         return WurmScrollPanel.this.content.height;
      }

      int getMouseCoordinate(int xMouse, int yMouse) {
         return yMouse;
      }

      int getOffsetterSize() {
         return WurmScrollPanel.this.offs.height;
      }

      int getOwnSize() {
         return this.height;
      }

      int getOwnCoordinate() {
         return this.y;
      }

      int getOffset() {
         return WurmScrollPanel.this.yo;
      }

      int getScrollPage() {
         return this.height;
      }

      int getScrollStep() {
         // One arrow step is one text line.
         return this.text.getHeight();
      }

      /**
       * Clamps into 0..hidden and records isAtBottom: it becomes true when the target reaches or
       * passes the bottom or nothing is hidden and false otherwise, even if yo itself does not
       * change.
       */
      void scrollTo(int newPos) {
         int hiddenSize = this.getHiddenContentSize();
         WurmScrollPanel.this.isAtBottom = false;
         if (newPos >= hiddenSize || hiddenSize == 0) {
            newPos = hiddenSize;
            WurmScrollPanel.this.isAtBottom = true;
         }

         if (newPos < 0) {
            newPos = 0;
         }

         // Relayouts only on an actual change, which moves the content through the Offsetter.
         if (WurmScrollPanel.this.yo != newPos) {
            WurmScrollPanel.this.yo = newPos;
            WurmScrollPanel.this.offs.layout();
         }

      }
   }

   private final class HScrollBar extends WurmScrollPanel.AbstractScrollBar {
      private static final int TPOS_SCROLL_Y = 37;
      private static final int TPOS_HANDLE_Y = 49;

      HScrollBar(String name) {
         super(name);
      }

      protected void renderComponent(Queue queue, float alpha) {
         int sliderSize = this.getSliderSize();
         int sliderOffset = this.getSliderOffset();
         int padLeft = 8;
         int padRight = 8;
         // Same layering as the vertical bar, laid out along x.
         this.drawTexTilingH(queue, this.panelTextureTilingH, this.r, this.g, this.b, 1.0F, this.x + 12, this.y, this.width - 24, 12, 37, 12);
         this.drawTexTilingH(queue, this.panelTextureTilingH, this.r, this.g, this.b, 1.0F, this.x + 12 + sliderOffset + 8, this.y, sliderSize - 8 - 8, 12, 49, 12);
         this.drawTexture(queue, this.panelTexture, this.r, this.g, this.b, 1.0F, this.x, this.y, 12, 12, 192, 0, 12, 12);
         this.drawTexture(queue, this.panelTexture, this.r, this.g, this.b, 1.0F, this.x + this.width - 12, this.y, 12, 12, 128, 0, 12, 12);
         this.drawTexture(queue, this.panelTexture, this.r, this.g, this.b, 1.0F, this.x + 12 + sliderOffset, this.y, 8, 12, 64, 0, 8, 12);
         this.drawTexture(queue, this.panelTexture, this.r, this.g, this.b, 1.0F, this.x + 12 + sliderOffset + sliderSize - 8, this.y, 8, 12, 72, 0, 8, 12);
      }

      int getContentSize() {
         return WurmScrollPanel.this.content.width;
      }

      int getMouseCoordinate(int xMouse, int yMouse) {
         return xMouse;
      }

      int getOffset() {
         return WurmScrollPanel.this.xo;
      }

      int getOffsetterSize() {
         return WurmScrollPanel.this.offs.width;
      }

      int getOwnSize() {
         return this.width;
      }

      int getOwnCoordinate() {
         return this.x;
      }

      int getScrollPage() {
         return this.width;
      }

      int getScrollStep() {
         // Horizontal arrows step a fixed 16 pixels.
         return 16;
      }

      /**
       * Clamps into 0..hidden; unlike the vertical bar it keeps no end-of-range flag.
       */
      void scrollTo(int newPos) {
         int hiddenSize = this.getHiddenContentSize();
         if (newPos < 0) {
            newPos = 0;
         } else if (newPos >= hiddenSize) {
            newPos = hiddenSize;
         }

         if (newPos != WurmScrollPanel.this.xo) {
            WurmScrollPanel.this.xo = newPos;
            WurmScrollPanel.this.offs.layout();
         }

      }
   }

   /**
    * Viewport between the bars: it wraps the content and places it shifted by the offsets,
    * clamping them first when sizes change.
    */
   private final class Offsetter extends WurmDecorator {
      Offsetter() {
         super(WurmScrollPanel.this.content);
      }

      void performLayout() {
         // On an axis with a scroll bar the content keeps its own size; without one it is
         // stretched to the viewport.
         int w = WurmScrollPanel.this.horizontalScrollBar != null ? WurmScrollPanel.this.content.width : this.width;
         int h = WurmScrollPanel.this.verticalScrollBar != null ? WurmScrollPanel.this.content.height : this.height;
         // Clamps the offsets to the new sizes before placing the content, so it is never shifted
         // past its end.
         this.validate();
         // Negative offsets move the content up and left: yo 40 puts the content's top 40 pixels
         // above the viewport's top.
         WurmScrollPanel.this.content.setLocation(this.x - WurmScrollPanel.this.xo, this.y - WurmScrollPanel.this.yo, w, h);
      }

      void childResized(FlexComponent child) {
         // Relayouts only when a child resize forced an offset change.
         if (this.validate()) {
            this.layout();
         }

      }

      void scrollToBottom() {
         // Only called after scrollDownToBottom has checked that the vertical bar exists.
         WurmScrollPanel.this.yo = WurmScrollPanel.this.verticalScrollBar.getHiddenContentSize();
         WurmScrollPanel.this.isAtBottom = true;
         this.layout();
      }

      boolean validate() {
         boolean changed = false;
         if (WurmScrollPanel.this.verticalScrollBar != null) {
            int vHidden = WurmScrollPanel.this.verticalScrollBar.getHiddenContentSize();
            // Pulls yo to the bottom in two cases: a sticky panel at the bottom whose content grew
            // (yo 300, hidden now 350, so 350), or content that shrank below the offset (yo 300,
            // hidden now 200, so 200).
            if (WurmScrollPanel.this.stickyBottom && WurmScrollPanel.this.isAtBottom && WurmScrollPanel.this.yo < vHidden || WurmScrollPanel.this.yo > vHidden) {
               WurmScrollPanel.this.yo = vHidden;
               WurmScrollPanel.this.isAtBottom = true;
               changed = true;
            }
         }

         if (WurmScrollPanel.this.horizontalScrollBar != null) {
            int hHidden = WurmScrollPanel.this.horizontalScrollBar.getHiddenContentSize();
            // The horizontal offset is only pulled back when the content shrinks; there is no
            // sticky right edge.
            if (WurmScrollPanel.this.xo > hHidden) {
               WurmScrollPanel.this.xo = hHidden;
               changed = true;
            }
         }

         return changed;
      }
   }

   /**
    * Hit regions of a bar; LESS is toward the start (top or left) and MORE toward the end.
    */
   private enum ScrollBarPosition {
      OUTSIDE,
      ARROW_LESS,
      ARROW_MORE,
      BAR_LESS,
      BAR_MORE,
      SLIDER;
   }
}
