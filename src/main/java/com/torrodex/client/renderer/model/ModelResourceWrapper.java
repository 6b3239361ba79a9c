package com.torrodex.client.renderer.model;

import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.model.collada.AbstractColladaModelData;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;
import com.torrodex.client.resources.ResourceUrl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The handle {@link ModelResourceLoader#getModel} returns at once; the data arrives when the
 * loader has read the file, and the listeners are told then.
 */
public class ModelResourceWrapper {
   private final ResourceUrl resourceUrl;
   private volatile AbstractModelData modelData;
   private final List<ModelLoadListener> loadListeners = new CopyOnWriteArrayList<>();

   ModelResourceWrapper(ResourceUrl resourceUrl) {
      this.resourceUrl = resourceUrl;
   }

   public ResourceUrl getResourceUrl() {
      return resourceUrl;
   }

   public AbstractModelData getModelData() {
      return modelData;
   }

   public boolean isLoaded() {
      return modelData != null;
   }

   /** True when the data is COLLADA data with animations (ColladaModelData). */
   public boolean isCollada() {
      return modelData != null && modelData.isCollada();
   }

   public boolean hasAnimation() {
      return modelData != null && modelData.hasAnimation();
   }

   public boolean useWindAsRotation() {
      return modelData instanceof AbstractColladaModelData && ((AbstractColladaModelData) modelData).getModel().getUseWindAsRotation();
   }

   /** Null while the data is not loaded yet, as for a model without that animation. */
   public AnimationData getAnimation(String name) {
      return modelData != null ? modelData.getAnimation(name) : null;
   }

   public ModelDataBounds getBounds() {
      return modelData.getBounds();
   }

   public ModelDataBounds getPickingBounds() {
      return modelData.getPickingBounds();
   }

   /**
    * Adds a listener; a listener added after the load is told at once.
    */
   public void addLoadListener(ModelLoadListener listener) {
      synchronized (this) {
         if (modelData == null) {
            loadListeners.add(listener);
            return;
         }
      }
      listener.modelLoaded(wrapperFor(listener));
   }

   /**
    * Takes the loaded data and tells the waiting listeners. Runs on the game thread.
    */
   void setModelData(AbstractModelData data) {
      List<ModelLoadListener> waiting;
      synchronized (this) {
         modelData = data;
         waiting = new ArrayList<>(loadListeners);
         loadListeners.clear();
      }
      for (ModelLoadListener listener : waiting) {
         listener.modelLoaded(wrapperFor(listener));
      }
   }

   /**
    * A listener gets its own copy of the data when it asks for one or when the data cannot be
    * shared (animated models keep their pose per user); data that cannot be copied is shared.
    */
   private ModelResourceWrapper wrapperFor(ModelLoadListener listener) {
      if (listener.wantNewModelCopy() || !modelData.isShareable()) {
         AbstractModelData copy = modelData.getCopy();
         if (copy != null) {
            ModelResourceWrapper wrapper = new ModelResourceWrapper(resourceUrl);
            wrapper.modelData = copy;
            return wrapper;
         }
      }
      return this;
   }

   public void removeLoadListener(ModelLoadListener listener) {
      loadListeners.remove(listener);
   }

   public void render(Queue queue, Matrix modelMatrix, Color color, Color emissive, Color secondaryColor, Color materialColor,
         RenderState state, ModelRenderMode mode, int rarity, float time, TriangleMesh.LODLevel currentLodLevel) {
      modelData.render(queue, modelMatrix, color, emissive, secondaryColor, materialColor, state, mode, rarity, time, currentLodLevel);
   }

   public void renderPickingBounds(Queue queue, Matrix modelMatrix, boolean selected) {
      ModelDataBounds box = getPickingBounds();
      if (box == null) {
         return;
      }
      Matrix boxMatrix = new Matrix().fromTranslationAndNonUniformScale((box.x0 + box.x1) * 0.5f, (box.h0 + box.h1) * 0.5f,
            (box.y0 + box.y1) * 0.5f, box.getSizeX() * 0.5f, box.getSizeH() * 0.5f, box.getSizeY() * 0.5f);
      Matrix matrix = new Matrix();
      Matrix.mult(modelMatrix, boxMatrix, matrix);
      Primitive p = queue.reservePrimitive();
      Primitive.setupLineBox(p);
      if (selected) {
         p.setColor(1.0f, 1.0f, 0.0f, 1.0f);
      } else {
         p.setColor(1.0f, 1.0f, 1.0f, 1.0f);
      }
      queue.queue(p, matrix);
   }
}
