package com.torrodex.client.resources.textures;

import com.torrodex.client.WurmClientBase;
import com.torrodex.shared.constants.IconConstants;

import java.awt.image.BufferedImage;

import org.lwjgl.opengl.GL11;

/**
 * The icons of items and other things, cut from the icon sheets (see {@link IconConstants}): 32x32
 * icons, 16 a row, 128 a sheet. Each icon becomes its own texture on first use (GL thread).
 */
public final class IconLoader {
   private static final int ICON_SIZE = 32;
   private static final int ICONS_PER_ROW = 16;
   private static final int ICONS_PER_SHEET = 128;

   private static BufferedImage[] sheets = new BufferedImage[0];
   private static Texture[] icons = new Texture[0];

   private IconLoader() {
   }

   /** Loads the icon sheets. */
   public static synchronized void initIcons() {
      String[] names = IconConstants.ICON_SHEET_FILE_NAMES;
      BufferedImage[] loaded = new BufferedImage[names.length];
      for (int i = 0; i < names.length; i++) {
         loaded[i] = WurmClientBase.getResourceManager().getResourceAsImage(names[i]);
      }
      sheets = loaded;
      if (icons.length != names.length * ICONS_PER_SHEET) {
         icons = new Texture[names.length * ICONS_PER_SHEET];
      }
   }

   /** Drops the icon textures; they are cut again from the sheets on next use. */
   public static synchronized void clear() {
      for (int i = 0; i < icons.length; i++) {
         if (icons[i] != null) {
            GL11.glDeleteTextures(icons[i].getId());
            icons[i] = null;
         }
      }
   }

   /**
    * @return the icon, or null for an id outside the sheets or a sheet that did not load
    */
   public static synchronized Texture getIcon(short iconId) {
      if (iconId < 0 || iconId >= icons.length) {
         return null;
      }
      if (icons[iconId] == null) {
         BufferedImage sheet = sheets[iconId / ICONS_PER_SHEET];
         if (sheet == null) {
            return null;
         }
         int index = iconId % ICONS_PER_SHEET;
         BufferedImage icon = sheet.getSubimage(index % ICONS_PER_ROW * ICON_SIZE, index / ICONS_PER_ROW * ICON_SIZE, ICON_SIZE, ICON_SIZE);
         PreProcessedTextureData data = TextureLoader.preprocessImage(icon, false);
         Texture texture = new RawTexture(GL11.glGenTextures(), data);
         TextureLoader.initTexture(texture, data, TextureLoader.Filter.LINEAR, false, false, false);
         icons[iconId] = texture;
      }
      return icons[iconId];
   }
}
