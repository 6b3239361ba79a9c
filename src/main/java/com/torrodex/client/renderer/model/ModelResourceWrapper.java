package com.torrodex.client.renderer.model;

import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;
import com.torrodex.client.resources.ResourceUrl;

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
      throw new UnsupportedOperationException("not written yet");
   }

   public AnimationData getAnimation(String name) {
      return modelData.getAnimation(name);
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
      throw new UnsupportedOperationException("not written yet");
   }

   public void removeLoadListener(ModelLoadListener listener) {
      loadListeners.remove(listener);
   }

   public void render(Queue queue, Matrix modelMatrix, Color color, Color emissive, Color secondaryColor, Color materialColor,
         RenderState state, ModelRenderMode mode, int rarity, float time, TriangleMesh.LODLevel currentLodLevel) {
      modelData.render(queue, modelMatrix, color, emissive, secondaryColor, materialColor, state, mode, rarity, time, currentLodLevel);
   }

   public void renderPickingBounds(Queue queue, Matrix modelMatrix, boolean selected) {
      throw new UnsupportedOperationException("not written yet");
   }
}
