package com.torrodex.client.renderer.cell;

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
      throw new UnsupportedOperationException("not written yet");
   }

   public void render(Queue queue, ModelRenderMode mode, RenderState state, Color color) {
      throw new UnsupportedOperationException("not written yet");
   }
}
