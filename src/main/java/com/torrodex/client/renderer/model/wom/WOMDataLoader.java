package com.torrodex.client.renderer.model.wom;

import com.torrodex.client.renderer.model.AbstractModelData;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.renderer.model.collada.ColladaDataLoader;
import com.torrodex.client.renderer.model.collada.ColladaPropertiesXml;
import com.torrodex.client.renderer.model.collada.importer.ColladaModel;

/**
 * Reads .wom models on its own thread; the finished models are handed over in {@link #synch}.
 */
public final class WOMDataLoader {
   private static final WOMDataLoader INSTANCE = new WOMDataLoader();
   private final ColladaDataLoader.LoaderThread thread = new ColladaDataLoader.LoaderThread("WOM loader") {
      @Override
      protected AbstractModelData read(ModelResourceWrapper wrapper) throws Exception {
         ColladaModel model = WOMLoader.loadeNewModel(wrapper.getResourceUrl());
         ColladaPropertiesXml.load(model, wrapper.getResourceUrl(), true);
         return ColladaDataLoader.createModelData(wrapper.getResourceUrl(), model);
      }
   };

   private WOMDataLoader() {
   }

   public static WOMDataLoader getInstance() {
      return INSTANCE;
   }

   public void start() {
      thread.begin();
   }

   /** Queues a wrapper whose file is read on the loader thread. */
   public void load(ModelResourceWrapper wrapper) {
      thread.queue(wrapper);
   }

   /** On the GL thread: finishes the loaded models. */
   public void synch() {
      thread.finish(Integer.MAX_VALUE);
   }

   public void shutdown() {
      thread.end();
   }
}
