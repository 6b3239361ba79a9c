package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.backend.Queue;

import java.util.List;

/**
 * The portal map the server opens at a portal: the server maps of map.xml as buttons on the
 * 920x620 map area, each lit while the mouse is over it and naming its map and description.
 */
public final class PortalMapWindow extends WWindow {
   private static final int WIDTH = 920;
   private static final int HEIGHT = 620;

   private final List<TextureButton> buttons = WorldMapXml.load(false, false, true);
   private final List<TextureButton> glowButtons = WorldMapXml.load(false, true, true);
   private int xMouse;
   private int yMouse;

   PortalMapWindow() {
      super("Portal map window");
      setTitle("Portal map");
      resizable = false;
      setComponent(new WurmPanel(WIDTH, HEIGHT, true));
      setInitialSize(WIDTH + 6, HEIGHT + 25, false);
   }

   @Override
   protected void renderComponent(Queue queue, float alpha) {
      super.renderComponent(queue, alpha);
      for (int i = 0; i < buttons.size(); i++) {
         buttons.get(i).gameTick(x, y);
         glowButtons.get(i).gameTick(x, y);
         final boolean hovered = buttons.get(i).checkIfHovered(xMouse, yMouse);
         (hovered ? glowButtons : buttons).get(i).render(queue, false);
      }
   }

   @Override
   void mouseMoved(int xMouse, int yMouse) {
      this.xMouse = xMouse;
      this.yMouse = yMouse;
   }

   @Override
   public void pick(PickData pickData, int xMouse, int yMouse) {
      for (TextureButton button : buttons) {
         button.pick(pickData, xMouse, yMouse);
      }
   }

   @Override
   void closePressed() {
      hud.removeDynamicComponent(this);
   }
}
