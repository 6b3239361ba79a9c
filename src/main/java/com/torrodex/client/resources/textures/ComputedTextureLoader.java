package com.torrodex.client.resources.textures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.lwjgl.opengl.GL11;

/**
 * Runs texture tasks off the GL thread and uploads their results in {@link #sync()}. Results are
 * kept by task key, so a later task with the same key gets the same texture without running.
 */
public final class ComputedTextureLoader {
   private static final class Result {
      private final String key;
      private final PreProcessedTextureData data;
      private final TextureLoadListener listener;

      private Result(String key, PreProcessedTextureData data, TextureLoadListener listener) {
         this.key = key;
         this.data = data;
         this.listener = listener;
      }
   }

   private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
      Thread thread = new Thread(runnable, "Computed texture loader");
      thread.setDaemon(true);
      return thread;
   });
   private final List<Result> finished = new ArrayList<>();
   private final Map<String, Texture> textures = new HashMap<>();

   public ComputedTextureLoader() {
   }

   /** Runs the task; the listener gets the texture once it is uploaded. A task that fails gives nothing. */
   public void submitTask(ComputeTextureTask task, TextureLoadListener listener) {
      String key = task.getKey();
      synchronized (this) {
         if (textures.containsKey(key)) {
            finished.add(new Result(key, null, listener));
            return;
         }
      }
      worker.execute(() -> {
         PreProcessedTextureData data = task.call();
         if (data != null) {
            synchronized (this) {
               finished.add(new Result(key, data, listener));
            }
         }
      });
   }

   /** On the GL thread: uploads the finished results and tells their listeners. */
   public void sync() {
      List<Result> results;
      synchronized (this) {
         if (finished.isEmpty()) {
            return;
         }
         results = new ArrayList<>(finished);
         finished.clear();
      }
      for (Result result : results) {
         Texture texture = textures.get(result.key);
         if (texture == null) {
            texture = new RawTexture(GL11.glGenTextures(), result.data);
            TextureLoader.initTexture(texture, result.data, TextureLoader.Filter.LINEAR, false, false, false);
            synchronized (this) {
               textures.put(result.key, texture);
            }
         }
         result.listener.textureLoaded(texture);
      }
   }
}
