package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.resources.textures.Texture;

/**
 * An image button drawn by its owner: placed relative to the owner each tick, hovered and toggled
 * by the owner's mouse handling, with a hover text.
 */
public final class TextureButton {
   private final String textureName;
   private final String hoverText;
   /** Position inside the owner. */
   private final int xPosition;
   private final int yPosition;
   /** Extra offset of the owner's content origin. */
   private final int xOffset;
   private final int yOffset;
   private int width;
   private int height;
   private boolean toggled;
   private Texture texture;
   /** Position on screen, set each tick from the owner's position. */
   private int xScreen;
   private int yScreen;

   /**
    * @param textureName resource key of the texture
    * @param width size on screen
    * @param height size on screen
    * @param xPosition position inside the owner
    * @param yPosition position inside the owner
    * @param hoverText text shown on hover
    * @param xOffset offset of the owner's content origin
    * @param yOffset offset of the owner's content origin
    */
   TextureButton(String textureName, int width, int height, int xPosition, int yPosition, String hoverText, int xOffset, int yOffset) {
      this.textureName = textureName;
      this.width = width;
      this.height = height;
      this.xPosition = xPosition;
      this.yPosition = yPosition;
      this.hoverText = hoverText;
      this.xOffset = xOffset;
      this.yOffset = yOffset;
   }

   void loadTexture() {
      texture = ResourceTextureLoader.getNearestTexture(textureName);
   }

   /**
    * Places the button for this frame, given the owner's screen position.
    */
   void gameTick(int ownerX, int ownerY) {
      xScreen = ownerX + xOffset + xPosition;
      yScreen = ownerY + yOffset + yPosition;
   }

   /**
    * @param toggled draws the pressed look
    */
   void render(Queue queue, boolean toggled) {
      if (texture == null) {
         loadTexture();
      }
      final float shade = toggled ? 0.7f : 1.0f;
      Renderer.texturedQuadAlphaBlend(queue, texture, shade, shade, shade, 1f, xScreen, yScreen, width, height, 0f, 0f, 1f, 1f);
   }

   boolean checkIfHovered(int xMouse, int yMouse) {
      return xMouse >= xScreen && xMouse < xScreen + width && yMouse >= yScreen && yMouse < yScreen + height;
   }

   void pick(PickData pickData, int xMouse, int yMouse) {
      if (hoverText != null && checkIfHovered(xMouse, yMouse)) {
         // One hover line each: a portal button's text is its map name, then its description.
         for (String line : hoverText.split("\n")) {
            pickData.addText(line);
         }
      }
   }

   void setIsToggled(boolean toggled) {
      this.toggled = toggled;
   }

   boolean getIsToggled() {
      return toggled;
   }

   int getWidth() {
      return width;
   }

   void setWidth(int width) {
      this.width = width;
   }

   void setHeight(int height) {
      this.height = height;
   }
}
