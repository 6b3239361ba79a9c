package com.torrodex.client.renderer.gui.text;

import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.resources.textures.ImageTexture;
import com.torrodex.client.resources.textures.ImageTextureLoader;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * The text font of the GUI: glyphs of an AWT font drawn as textured quads. The glyphs of the
 * characters 32 to 255 are drawn once into one texture, in a grid of 16 columns; other characters
 * are drawn as '?'. Sizes come from the AWT font metrics, so measuring needs no GL.
 */
public class SimpleTextFont extends TextFont {
   private static final int FIRST_CHAR = 32;
   private static final int LAST_CHAR = 255;
   private static final int COLUMNS = 16;

   private final Font font;
   /** Whether this is the "default" font of the registry. */
   private final boolean isDefault;
   private final FontMetrics metrics;
   /** Size of one grid cell of the glyph texture. */
   private final int cellWidth;
   private final int cellHeight;
   private int textureWidth;
   private int textureHeight;
   /** Made on the first paint, when the GL context exists. */
   private ImageTexture texture;
   /** Pen position: x of the next glyph, y of the baseline, from the top left. */
   private int xPen;
   private int yPen;
   private final Matrix modelMatrix = new Matrix();

   public SimpleTextFont(Font font, boolean isDefault) {
      this.font = font;
      this.isDefault = isDefault;
      final Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
      metrics = g.getFontMetrics(font);
      g.dispose();
      int widest = 1;
      for (int c = FIRST_CHAR; c <= LAST_CHAR; c++) {
         widest = Math.max(widest, metrics.charWidth((char) c));
      }
      // One pixel of room around every glyph keeps linear filtering from reaching the neighbours;
      // italic glyphs lean out of their advance, so the cell gets a third more.
      cellWidth = widest + widest / 3 + 2;
      cellHeight = metrics.getAscent() + metrics.getDescent() + 2;
   }

   private void createTexture() {
      final int rows = (LAST_CHAR - FIRST_CHAR + COLUMNS) / COLUMNS;
      textureWidth = Integer.highestOneBit(COLUMNS * cellWidth - 1) << 1;
      textureHeight = Integer.highestOneBit(rows * cellHeight - 1) << 1;
      final BufferedImage image = new BufferedImage(textureWidth, textureHeight, BufferedImage.TYPE_INT_ARGB);
      final Graphics2D g = image.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
      g.setFont(font);
      g.setColor(Color.WHITE);
      for (int c = FIRST_CHAR; c <= LAST_CHAR; c++) {
         final int cell = c - FIRST_CHAR;
         g.drawString(String.valueOf((char) c), (cell % COLUMNS) * cellWidth + 1, (cell / COLUMNS) * cellHeight + 1 + metrics.getAscent());
      }
      g.dispose();
      texture = ImageTextureLoader.loadLinearMegaTexture(image, false);
   }

   private static char drawable(char c) {
      return c >= FIRST_CHAR && c <= LAST_CHAR ? c : '?';
   }

   @Override
   public void moveTo(int x, int y) {
      xPen = x;
      yPen = y;
   }

   /**
    * Draws the text at the pen, which moves on to the end of the text.
    * @return the width of the text
    */
   @Override
   public int paint(Queue queue, String text, float r, float g, float b, float alpha) {
      if (texture == null) {
         createTexture();
      }
      final int xStart = xPen;
      final int yTop = yPen - metrics.getAscent() - 1;
      for (int i = 0; i < text.length(); i++) {
         final char c = drawable(text.charAt(i));
         if (c != ' ') {
            final int cell = c - FIRST_CHAR;
            final Primitive p = queue.reservePrimitive();
            p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
            p.blendmode = Primitive.BlendMode.ALPHABLEND;
            p.depthtest = Primitive.TestFunc.ALWAYS;
            p.depthwrite = false;
            p.setColor(r, g, b, alpha);
            p.program = null;
            p.lightManager = null;
            p.vertex = Primitive.staticVertexSquare2D;
            p.index = null;
            p.type = Primitive.Type.TRIANGLESTRIP;
            p.num = 2;
            p.offset = 0;
            p.texture[0] = texture;
            p.texture[1] = null;
            p.texenv[0] = Primitive.TexEnv.MODULATE;
            if (p.texturematrix == null) {
               p.texturematrix = new Matrix();
            }
            p.texturematrix.fromTranslationAndNonUniformScale((float) (cell % COLUMNS) * cellWidth / textureWidth, (float) (cell / COLUMNS) * cellHeight / textureHeight, 0,
                  (float) cellWidth / textureWidth, (float) cellHeight / textureHeight, 1);
            modelMatrix.fromTranslationAndNonUniformScale(xPen - 1, yTop, 0, cellWidth, cellHeight, 0);
            queue.queue(p, modelMatrix);
         }
         xPen += metrics.charWidth(c);
      }
      return xPen - xStart;
   }

   @Override
   public int getWidth(String text) {
      return getWidth(text.toCharArray(), 0, text.length());
   }

   @Override
   public int getWidth(char[] chars, int offset, int length) {
      int width = 0;
      for (int i = offset; i < offset + length; i++) {
         width += metrics.charWidth(drawable(chars[i]));
      }
      return width;
   }

   @Override
   public int getHeight() {
      return metrics.getAscent();
   }

   @Override
   public int getDescent() {
      return metrics.getDescent();
   }

   @Override
   public int getAscent() {
      return metrics.getAscent();
   }

   @Override
   public int getLeading() {
      return metrics.getLeading();
   }
}
