/*
 * Reads COLLADA model files on a background thread and hands the finished models back in batches
 * on the caller's thread. load puts a wrapper on the LoaderThread's blocking queue, and the
 * thread's loop takes it and calls read. read imports the file, applies properties.xml and picks
 * the data class through createModelData. The loop then stores the wrapper with the resulting
 * data, or with the exception thrown, on a done queue. synch drains up to a given number of those
 * entries, running init and reporting success or failure to ModelResourceLoader. Nothing is read
 * until start has begun the thread, and shutdown interrupts it.
 */
package com.torrodex.client.renderer.model.collada;

import com.torrodex.client.renderer.model.AbstractModelData;
import com.torrodex.client.renderer.model.ModelResourceLoader;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.renderer.model.collada.importer.ColladaImporter;
import com.torrodex.client.renderer.model.collada.importer.ColladaModel;
import com.torrodex.client.resources.ResourceUrl;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Reads .dae models on its own thread; the finished models are handed over in {@link #synch}.
 */
public final class ColladaDataLoader {
   private static final ColladaDataLoader INSTANCE = new ColladaDataLoader();
   /**
    * The singleton's reader: it imports the file at the wrapper's URL, fails when the importer
    * gives no model, and otherwise returns the data object chosen for that model.
    */
   private final LoaderThread thread = new LoaderThread("Collada loader") {
      @Override
      protected AbstractModelData read(ModelResourceWrapper wrapper) throws Exception {
         ColladaModel model;
         // try-with-resources closes the stream even when the import throws.
         try (InputStream in = wrapper.getResourceUrl().openStream()) {
            model = ColladaImporter.loadModel(wrapper.getResourceUrl().toString(), in);
         }
         // Throwing here turns an unreadable file into a failure entry, which finish reports
         // through loadFailed, instead of passing null to createModelData.
         if (model == null) {
            throw new IOException("Unreadable COLLADA file " + wrapper.getResourceUrl());
         }
         // Runs before createModelData, so anything it sets on the model can already steer the
         // choice of data class.
         ColladaPropertiesXml.load(model, wrapper.getResourceUrl(), false);
         return createModelData(wrapper.getResourceUrl(), model);
      }
   };

   private ColladaDataLoader() {
   }

   public static ColladaDataLoader getInstance() {
      return INSTANCE;
   }

   public void start() {
      thread.begin();
   }

   /** Queues a wrapper whose file is read on the loader thread. */
   public void load(ModelResourceWrapper wrapper) {
      thread.queue(wrapper);
   }

   /** On the GL thread: finishes at most {@code maxModels} loaded models. */
   public void synch(int maxModels) {
      thread.finish(maxModels);
   }

   public void shutdown() {
      thread.end();
   }

   /**
    * Animated models (or those properties.xml marks as not static) get ColladaModelData, the
    * rest StaticColladaModelData.
    */
   public static AbstractColladaModelData createModelData(ResourceUrl url, ColladaModel model) {
      if (model.hasAnimation() || model.getNotStaticData()) {
         return new ColladaModelData(url, model);
      }
      return new StaticColladaModelData(url, model);
   }

   /**
    * A thread that reads queued model files; {@link #finish} runs the GL set-up of the read
    * models and hands them to their wrappers on the calling (game) thread.
    */
   public abstract static class LoaderThread implements Runnable {
      private final String name;
      private final LinkedBlockingQueue<ModelResourceWrapper> toRead = new LinkedBlockingQueue<>();
      private final ConcurrentLinkedQueue<Object[]> done = new ConcurrentLinkedQueue<>();
      private Thread thread;

      protected LoaderThread(String name) {
         this.name = name;
      }

      protected abstract AbstractModelData read(ModelResourceWrapper wrapper) throws Exception;

      public synchronized void begin() {
         // begin does nothing while a thread is running. After end a later begin starts a fresh
         // thread on the same queues, so wrappers queued in between are still read.
         if (thread == null) {
            thread = new Thread(this, name);
            // As a daemon the loader does not keep the JVM alive on exit.
            thread.setDaemon(true);
            thread.start();
         }
      }

      public void queue(ModelResourceWrapper wrapper) {
         toRead.add(wrapper);
      }

      @Override
      public void run() {
         while (!Thread.currentThread().isInterrupted()) {
            ModelResourceWrapper wrapper;
            try {
               // An interrupt while waiting here ends the loop at once; an interrupt during read
               // is seen at the loop test after that entry has been stored.
               wrapper = toRead.take();
            } catch (InterruptedException e) {
               return;
            }
            Object result;
            try {
               result = read(wrapper);
            } catch (Exception e) {
               // The exception is kept as the result, so one bad file is reported later and the
               // loop goes on with the next wrapper.
               result = e;
            }
            // Each entry is the pair of the wrapper and either its AbstractModelData or the
            // exception from read.
            done.add(new Object[] {wrapper, result});
         }
      }

      public void finish(int maxModels) {
         // maxModels caps the work per call: with five entries done, finish(2) handles two and
         // leaves three for later calls, and zero or less handles none.
         for (int i = 0; i < maxModels; i++) {
            Object[] entry = done.poll();
            if (entry == null) {
               return;
            }
            ModelResourceWrapper wrapper = (ModelResourceWrapper) entry[0];
            if (entry[1] instanceof AbstractModelData) {
               AbstractModelData data = (AbstractModelData) entry[1];
               try {
                  data.init();
               } catch (RuntimeException e) {
                  ModelResourceLoader.loadFailed(wrapper, e);
                  continue;
               }
               ModelResourceLoader.setLoaded(wrapper, data);
            } else {
               ModelResourceLoader.loadFailed(wrapper, (Exception) entry[1]);
            }
         }
      }

      public synchronized void end() {
         if (thread != null) {
            thread.interrupt();
            // Entries already read stay in the done queue and can still be finished.
            thread = null;
         }
      }
   }
}
