/*
 * Composes a player body texture on the GPU from single-colour layers, each written as a PNG into
 * a temporary directory and prepared through ResourceTextureLoader. PlayerTextureBuilderGL
 * receives the prepared layers keyed by path, the skin colour and one armour piece for "head". The
 * result is read back with glGetTexImage and sampled at three pixels: the base multiplied by the
 * skin, the helmet at the head's place, and black where no layer covers the texture.
 */
package com.torrodex.client.resources.textures;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.torrodex.client.GLWindow;
import com.torrodex.client.renderer.cell.PlayerArmorBuilderComponent;
import com.torrodex.client.resources.FakeResourceUrl;
import com.torrodex.client.resources.ResourceUrl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

class PlayerTextureBuilderGLTest {
   /**
    * JUnit gives each test a fresh directory and deletes it afterwards.
    */
   @TempDir
   Path dir;

   /** A 4x4 texture of one colour, prepared the way PlayerTexture's loader prepares a layer. */
   private Texture layer(String name, int rgb) throws Exception {
      BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
      for (int i = 0; i < 16; i++) {
         // i % 4 and i / 4 walk all 16 pixels of the 4 x 4 image row by row.
         image.setRGB(i % 4, i / 4, rgb);
      }
      File file = dir.resolve(name + ".png").toFile();
      ImageIO.write(image, "png", file);
      ResourceUrl url = new FakeResourceUrl(file.toURI().toURL());
      String key = name + "key";
      // The same url and key must be used for preparing and fetching; the key is derived from the
      // layer name so that each layer gets its own.
      ResourceTextureLoader.prepareTexture(url, key, false);
      return ResourceTextureLoader.getPreparedTexture(url, key);
   }

   @Test
   void bodyIsSkinTintedBaseWithArmourAtItsPlace() throws Exception {
      GLWindow.open();
      // Names as the loader stores them: the resolution folder after the first segment, skin
      // colour as given.
      Map<String, Texture> prepared = new HashMap<>();
      prepared.put("textures/256/base.png", layer("base", 0xFF0000));
      prepared.put("skinColor0Default", layer("skin", 0x808080));
      prepared.put("textures/256/helm.png", layer("helm", 0x00FF00));
      PlayerArmorBuilderComponent helmet = new PlayerArmorBuilderComponent();
      helmet.getTextureList().add("textures/helm.png");
      Map<String, PlayerArmorBuilderComponent> armour = new HashMap<>();
      armour.put("head", helmet);

      PlayerTextureBuilderGL builder = new PlayerTextureBuilderGL(prepared, null, "textures/base.png", null, "skinColor0Default", armour,
            (byte) 0, true, true);
      // Reading back RGB at 256 x 256 needs 196,608 bytes; the 262,144 allocated here leave room
      // to spare.
      ByteBuffer pixels = BufferUtils.createByteBuffer(256 * 256 * 4);
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, builder.getTexture().getId());
      // A pack alignment of 1 keeps rows packed with no padding, which the (row * 256 + x) * 3
      // indexing in rgb relies on.
      GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
      GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, pixels);
      // The builder is deleted only after the pixels have been copied into the buffer.
      builder.delete();
      // Texture rows follow image rows from the top, as an uploaded image's do. The base sits at
      // the top left; "head" at 1432/2048 of the height.
      assertArrayEquals(new int[] { 128, 0, 0 }, rgb(pixels, 1, 1), "tinted base");
      // 1432 / 2048 of 256 rows is row 179, so row 180 lies just inside the helmet's area.
      assertArrayEquals(new int[] { 0, 255, 0 }, rgb(pixels, 1, 180), "helmet");
      assertArrayEquals(new int[] { 0, 0, 0 }, rgb(pixels, 100, 100), "uncovered");
   }

   private static int[] rgb(ByteBuffer pixels, int x, int row) {
      // Example: pixel (1, 1) starts at byte (1 * 256 + 1) * 3 = 771.
      int i = (row * 256 + x) * 3;
      // & 255 turns the signed byte into a value from 0 to 255.
      return new int[] { pixels.get(i) & 255, pixels.get(i + 1) & 255, pixels.get(i + 2) & 255 };
   }
}
