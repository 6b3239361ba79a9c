package com.torrodex.client.resources.textures;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.options.Options;
import com.torrodex.client.resources.ResourceUrl;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

/**
 * Textures of resource-pack images by name, read in the background and cached per file and
 * settings.
 */
public final class ResourceTextureLoader {
   /** Textures not bound for this long are unloaded, unless resident. */
   private static final long UNLOAD_AFTER_MILLIS = 60000L;

   private static final Map<String, ResourceTexture> textures = new HashMap<>();
   private static final Map<String, PreProcessedTextureData> prepared = new HashMap<>();
   private static final ExecutorService reader = Executors.newSingleThreadExecutor(runnable -> {
      Thread thread = new Thread(runnable, "Texture reader");
      thread.setDaemon(true);
      return thread;
   });

   private ResourceTextureLoader() {
   }

   /** The texture of a resource name ("img.sprite.smoke"), mipmapped and wrapping. */
   public static ResourceTexture getTexture(String name) {
      return getTexture(name, TextureLoader.Filter.MIPMAP, Options.useCompressedTexture.value(), true, true, false);
   }

   /** Nearest-neighbour filtering. */
   public static ResourceTexture getNearestTexture(String name) {
      return getTexture(name, TextureLoader.Filter.NEAREST, false, true, true, false);
   }

   /** Nearest-neighbour filtering, not scaled down to the texture size option. */
   public static ResourceTexture getNearestTextureNonScaling(String name) {
      return getTexture(name, TextureLoader.Filter.NEAREST, false, true, false, false);
   }

   /** Linear filtering, clamped at the edges. */
   public static ResourceTexture getNowrapLinearTexture(String name) {
      return getTexture(name, TextureLoader.Filter.LINEAR, false, false, true, false);
   }

   /** A texture that is never unloaded. */
   public static ResourceTexture getResidentTexture(String name, boolean useWrap) {
      return getTexture(name, TextureLoader.Filter.MIPMAP, Options.useCompressedTexture.value(), useWrap, true, true);
   }

   public static ResourceTexture getResidentTexture(String name, TextureLoader.Filter filter, boolean doCompress, boolean useWrap) {
      return getTexture(name, filter, doCompress, useWrap, true, true);
   }

   /**
    * @return null when no pack has the name or a parent of it
    */
   private static ResourceTexture getTexture(String name, TextureLoader.Filter filter, boolean compress, boolean wrap, boolean scaling,
         boolean resident) {
      ResourceUrl url = WurmClientBase.getResourceManager().getResource(name);
      if (url == null) {
         System.out.println("Missing texture " + name);
         return null;
      }
      return getTexture(url, filter, compress, wrap, scaling, resident, null);
   }

   private static synchronized ResourceTexture getTexture(ResourceUrl url, TextureLoader.Filter filter, boolean compress, boolean wrap,
         boolean scaling, boolean resident, PreProcessedTextureData data) {
      String key = url + "|" + filter + "|" + compress + "|" + wrap + "|" + scaling + "|" + resident;
      ResourceTexture texture = textures.get(key);
      if (texture == null) {
         texture = new ResourceTexture(url, filter, compress, wrap, scaling, resident);
         textures.put(key, texture);
         if (data != null) {
            texture.setData(data);
            texture.load = CompletableFuture.completedFuture(data);
         } else {
            startLoad(texture);
         }
      }
      return texture;
   }

   /**
    * Reads the image at {@code url} on the calling thread; {@code key} identifies the request for
    * {@link #getPreparedTexture}.
    *
    * @throws IllegalArgumentException when the image cannot be read
    */
   public static void prepareTexture(ResourceUrl url, Object key, boolean useScaling) {
      try {
         PreProcessedTextureData data = read(url, useScaling);
         synchronized (ResourceTextureLoader.class) {
            prepared.put(url + "|" + System.identityHashCode(key), data);
         }
      } catch (IOException | RuntimeException e) {
         throw new IllegalArgumentException("Cannot read texture " + url, e);
      }
   }

   /** The texture that {@link #prepareTexture} read for the same url and key. */
   public static synchronized ResourceTexture getPreparedTexture(ResourceUrl url, Object key) {
      PreProcessedTextureData data = prepared.remove(url + "|" + System.identityHashCode(key));
      return getTexture(url, TextureLoader.Filter.MIPMAP, Options.useCompressedTexture.value(), true, true, false, data);
   }

   /** A pack now serves {@code newUrl} where it served {@code oldUrl}: textures of it are read again. */
   public static synchronized void reload(ResourceUrl oldUrl, ResourceUrl newUrl) {
      for (ResourceTexture texture : textures.values()) {
         if (oldUrl.equals(texture.getUrl())) {
            texture.reload(newUrl);
         }
      }
   }

   /** On the GL thread: unloads every texture that is not resident and was not used for a minute. */
   public static void unload() {
      long now = System.currentTimeMillis();
      List<ResourceTexture> unused = new ArrayList<>();
      synchronized (ResourceTextureLoader.class) {
         for (ResourceTexture texture : textures.values()) {
            if (!texture.resident && texture.lastUsed + UNLOAD_AFTER_MILLIS < now && texture.isUploaded()) {
               unused.add(texture);
            }
         }
      }
      for (ResourceTexture texture : unused) {
         texture.unload();
      }
   }

   static void startLoad(ResourceTexture texture) {
      ResourceUrl url = texture.getUrl();
      texture.load = reader.submit(() -> {
         try {
            PreProcessedTextureData data = read(url, texture.scaling);
            texture.setData(data);
            return data;
         } catch (IOException | RuntimeException e) {
            System.out.println("Cannot read texture " + url + ": " + e);
            return null;
         }
      });
   }

   /** @return the image read for the texture, null when it could not be read */
   static PreProcessedTextureData await(ResourceTexture texture) {
      Future<PreProcessedTextureData> load = texture.load;
      try {
         return load.get();
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         return null;
      } catch (ExecutionException e) {
         return null;
      }
   }

   private static PreProcessedTextureData read(ResourceUrl url, boolean useScaling) throws IOException {
      try (InputStream in = url.openStream()) {
         if (in == null) {
            throw new IOException("not found");
         }
         if (url.isDDS()) {
            return readDDS(in);
         }
         BufferedImage image = ImageIO.read(in);
         if (image == null) {
            throw new IOException("not an image");
         }
         return TextureLoader.preprocessImage(image, useScaling);
      }
   }

   /**
    * A DDS file: 128-byte header (height at 12, width at 16, mipmap count at 28, FourCC at 84)
    * followed by the compressed levels. DXT1 has no alpha.
    */
   private static PreProcessedTextureData readDDS(InputStream in) throws IOException {
      byte[] bytes = new DataInputStream(in).readAllBytes();
      if (bytes.length < 128) {
         throw new IOException("DDS file too short");
      }
      ByteBuffer header = ByteBuffer.wrap(bytes, 0, 128).order(ByteOrder.LITTLE_ENDIAN);
      int height = header.getInt(12);
      int width = header.getInt(16);
      int mipMapCount = Math.max(1, header.getInt(28));
      int fourCC = header.getInt(84);
      byte[] raster = new byte[bytes.length - 128];
      System.arraycopy(bytes, 128, raster, 0, raster.length);
      return new PreProcessedTextureData(raster, width, height, fourCC != 827611204, true, fourCC, mipMapCount);
   }
}
