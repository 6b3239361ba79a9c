package com.torrodex.client;

import com.torrodex.client.renderer.backend.Backend;
import com.torrodex.client.renderer.shaders.Shader;
import com.torrodex.client.resources.Resources;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.PixelFormat;

/**
 * Test fixture: one 64x48 LWJGL window for the whole test run (under Xvfb), opened the way
 * WurmClientBase.firstRender leaves it: shader defines set and Backend initialised. The resource
 * manager is the one launch would be given, with only the internal pack.
 */
public final class GLWindow {
   public static final int WIDTH = 64;
   public static final int HEIGHT = 48;

   private GLWindow() {
   }

   public static synchronized void open() throws Exception {
      if (Display.isCreated()) {
         return;
      }
      File packs = Files.createTempDirectory("packs").toFile();
      Field resources = WurmClientBase.class.getDeclaredField("resourceManager");
      resources.setAccessible(true);
      resources.set(null, new Resources(packs, List.of()));
      Display.setDisplayMode(new DisplayMode(WIDTH, HEIGHT));
      Display.create(new PixelFormat(24, 0, 24, 0, 0));
      Shader.initializeDefines(8);
      Backend.initialize();
   }

   /** The RGB bytes of the back buffer pixel at (x, y), bottom-left based. */
   public static int[] readPixel(int x, int y) {
      ByteBuffer pixel = BufferUtils.createByteBuffer(3);
      GL11.glReadBuffer(GL11.GL_BACK);
      GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
      GL11.glReadPixels(x, y, 1, 1, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, pixel);
      return new int[] { pixel.get(0) & 255, pixel.get(1) & 255, pixel.get(2) & 255 };
   }
}
