/*
 * Places a model relative to a parent model and draws it with the item's colours and rarity.
 * prepareRender combines the parent matrix with the transform of a named null in the parent's
 * model data and stores the result in the model's own matrix; render then draws with that matrix.
 * If prepareRender is skipped or returns early, render reuses the matrix from the previous
 * successful call. The model is looked up by name once, at construction.
 */
package com.torrodex.client.renderer.cell;

import com.torrodex.client.renderer.model.AbstractModelData;
import com.torrodex.client.renderer.model.ModelResourceLoader;
import com.torrodex.client.renderer.model.collada.ColladaModelData;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;
import com.torrodex.math.Vector;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.model.ModelResourceWrapper;

/**
 * An equipment, tool or hair model drawn at a named null of a parent (player) model. Before each
 * draw the owner sets the parent matrix, null name and parent model, then calls prepareRender.
 * itemName is the item the model stands for (null for hair); the colours are the item's primary
 * and secondary colours.
 */
public class AttachedCellRenderable {
   private final String modelName;
   private final int rarity;
   private final boolean isMale;
   private final String itemName;
   private final float red;
   private final float green;
   private final float blue;
   private final float secondaryRed;
   private final float secondaryGreen;
   private final float secondaryBlue;
   private ModelResourceWrapper parentModel;
   private Matrix parentMatrix;
   private String nullName;
   private final ModelResourceWrapper model;
   /**
    * Written by prepareRender and read by render; the same object is reused every frame rather
    * than reallocated.
    */
   private final Matrix matrix = new Matrix();

   public AttachedCellRenderable(String modelName, ModelResourceWrapper parentModel, int rarity, boolean isMale, String itemName,
         float red, float green, float blue, float secondaryRed, float secondaryGreen, float secondaryBlue) {
      this.modelName = modelName;
      this.parentModel = parentModel;
      this.rarity = rarity;
      this.isMale = isMale;
      this.itemName = itemName;
      this.red = red;
      this.green = green;
      this.blue = blue;
      this.secondaryRed = secondaryRed;
      this.secondaryGreen = secondaryGreen;
      this.secondaryBlue = secondaryBlue;
      // The model may not be loaded yet; render checks isLoaded on each call.
      this.model = ModelResourceLoader.getModel(modelName);
   }

   public String getItemName() {
      return itemName;
   }

   public void setParentMatrix(Matrix parentMatrix) {
      this.parentMatrix = parentMatrix;
   }

   public void setNullName(String nullName) {
      this.nullName = nullName;
   }

   public void setParentModel(ModelResourceWrapper parentModel) {
      this.parentModel = parentModel;
   }

   /**
    * Computes this model's matrix at the null of the parent model.
    */
   public void prepareRender() {
      // The update is skipped, and the last matrix kept, until a parent matrix and a loaded parent
      // model are both present.
      if (parentMatrix == null || parentModel == null || !parentModel.isLoaded()) {
         return;
      }
      AbstractModelData parentData = parentModel.getModelData();
      // Stays identity when no null name is set or the parent has no such null, so the model sits
      // at the parent's origin.
      Matrix nullMatrix = new Matrix().identity();
      if (nullName != null && parentData.hasNull(nullName)) {
         // Collada data gives a full transform for the null; other formats give only an offset, so
         // for them only a translation is applied.
         if (parentData instanceof ColladaModelData) {
            nullMatrix.fromColladaMatrix(((ColladaModelData) parentData).getNullTransformation(nullName));
         } else {
            Vector offset = parentData.getNullOffset(nullName, new Vector());
            nullMatrix.setTranslation(offset.vector[0], offset.vector[1], offset.vector[2]);
         }
      }
      // parentMatrix times nullMatrix, so the null's transform is applied within the parent's
      // space.
      Matrix.mult(parentMatrix, nullMatrix, matrix);
   }

   public void render(Queue queue, ModelRenderMode mode, RenderState state, Color color) {
      // Checks the parent matrix but not the parent model, so it can draw with a matrix left over
      // from an earlier prepareRender.
      if (!model.isLoaded() || parentMatrix == null) {
         return;
      }
      // A negative red (for example -1) turns the primary colour off, and a negative secondary red
      // turns the secondary colour off; green and blue are not checked.
      Color materialColor = red >= 0.0f ? new Color(red, green, blue) : null;
      Color secondaryColor = secondaryRed >= 0.0f ? new Color(secondaryRed, secondaryGreen, secondaryBlue) : null;
      model.render(queue, matrix, color, null, secondaryColor, materialColor, state, mode, rarity, 0f, TriangleMesh.LODLevel.NONE);
   }
}
