package com.torrodex.client.renderer.model;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.renderer.model.collada.ColladaDataLoader;
import com.torrodex.client.renderer.model.dotxsi.DotXSILoader;
import com.torrodex.client.renderer.model.wom.WOMDataLoader;
import com.torrodex.client.resources.ResourceUrl;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns model names into {@link ModelResourceWrapper}s, loading each file once in the background.
 */
public final class ModelResourceLoader {
   private static final Logger logger = Logger.getLogger(ModelResourceLoader.class.getName());
   /** The internal pack maps this name to internal:res/missingmodel/bag.xsi. */
   private static final String BROKEN_MODEL_NAME = "missingmodel";
   private static final Map<ResourceUrl, ModelResourceWrapper> models = new HashMap<>();
   private static ModelResourceWrapper brokenModel;

   private ModelResourceLoader() {
   }

   /**
    * The wrapper for a model name ("model.creature.horse"); it loads in the background. A name
    * that no pack resolves gives the broken model.
    */
   public static ModelResourceWrapper getModel(String name) {
      ResourceUrl url = WurmClientBase.getResourceManager().getResource(name);
      if (url == null) {
         logger.log(Level.WARNING, "No model for " + name);
         return getBrokenModel();
      }
      return getModel(url);
   }

   private static synchronized ModelResourceWrapper getModel(ResourceUrl url) {
      ModelResourceWrapper wrapper = models.get(url);
      if (wrapper == null) {
         wrapper = new ModelResourceWrapper(url);
         models.put(url, wrapper);
         load(wrapper);
      }
      return wrapper;
   }

   private static void load(ModelResourceWrapper wrapper) {
      String path = wrapper.getResourceUrl().getFilePath().toLowerCase(Locale.ENGLISH);
      if (path.endsWith(".wom")) {
         WOMDataLoader.getInstance().load(wrapper);
      } else if (path.endsWith(".dae")) {
         ColladaDataLoader.getInstance().load(wrapper);
      } else if (path.endsWith(".xsi")) {
         try {
            AbstractModelData data = DotXSILoader.load(wrapper.getResourceUrl());
            data.init();
            wrapper.setModelData(data);
         } catch (Exception e) {
            loadFailed(wrapper, e);
         }
      } else {
         loadFailed(wrapper, null);
      }
   }

   /** The model shown for a model that cannot be found or read. */
   public static synchronized ModelResourceWrapper getBrokenModel() {
      if (brokenModel == null) {
         brokenModel = getModel(WurmClientBase.getResourceManager().getResource(BROKEN_MODEL_NAME));
      }
      return brokenModel;
   }

   /**
    * Called by the loaders on the game thread when a file cannot be read: the wrapper shows the
    * broken model instead.
    */
   public static void loadFailed(final ModelResourceWrapper wrapper, Exception cause) {
      logger.log(Level.WARNING, "Could not load model " + wrapper.getResourceUrl(), cause);
      ModelResourceWrapper broken = getBrokenModel();
      if (broken == wrapper) {
         return;
      }
      broken.addLoadListener(new ModelLoadListener() {
         @Override
         public void modelLoaded(ModelResourceWrapper model) {
            wrapper.setModelData(model.getModelData());
         }

         @Override
         public boolean wantNewModelCopy() {
            return false;
         }
      });
   }

   /** Called by the loaders on the game thread with the read and set-up data of a wrapper. */
   public static void setLoaded(ModelResourceWrapper wrapper, AbstractModelData data) {
      wrapper.setModelData(data);
   }

   /** Unloads every loaded model. */
   public static synchronized void unload() {
      for (ModelResourceWrapper wrapper : models.values()) {
         if (wrapper.isLoaded()) {
            wrapper.getModelData().unload();
         }
      }
      models.clear();
      brokenModel = null;
   }

   /** Prints the loaded models. */
   public static synchronized void showModelDebug() {
      int loaded = 0;
      for (ModelResourceWrapper wrapper : models.values()) {
         if (wrapper.isLoaded()) {
            loaded++;
         }
         System.out.println((wrapper.isLoaded() ? "loaded  " : "loading ") + wrapper.getResourceUrl());
      }
      System.out.println(loaded + " of " + models.size() + " models loaded");
   }
}
