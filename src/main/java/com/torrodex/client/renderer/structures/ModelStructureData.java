package com.torrodex.client.renderer.structures;

import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.model.AnimationData;
import com.torrodex.client.renderer.model.ModelLoadListener;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.util.ColorPicker;
import com.torrodex.math.Transform;

import java.util.List;

/**
 * A structure drawn as one model at one matrix on one tile: floors, roofs and mine doors. The
 * subclass places it in touch(), setting renderModelMatrix from renderTransform.
 */
public abstract class ModelStructureData extends StructureData implements ModelLoadListener {
   protected ModelResourceWrapper model;
   protected final Transform renderTransform = new Transform();
   protected final Matrix renderModelMatrix = new Matrix();
   /** The state it is drawn, shadowed and picked with. */
   protected final RenderState renderState;

   protected ModelStructureData(long id, int x, int y, int heightOffset, byte layer, ModelResourceWrapper model, RenderState renderState) {
      super(id, x, y, heightOffset, layer);
      this.model = model;
      this.renderState = renderState;
   }

   /**
    * The state of floors and roofs: depth tested and written, cut out where alpha is below 0.7.
    */
   protected static RenderState cutOutState() {
      RenderState state = new RenderState();
      state.depthwrite = true;
      state.depthtest = Primitive.TestFunc.LESSEQUAL;
      state.alphatest = Primitive.TestFunc.GREATEREQUAL;
      state.alphaval = 0.7f;
      return state;
   }

   /**
    * Starts listening for the model; kept out of the constructor like WallData.initialize().
    */
   public void initialize() {
      model.addLoadListener(this);
   }

   @Override
   public void render(Queue queue) {
      renderModel(queue, renderState, null, ModelRenderMode.RENDER_NORMAL);
   }

   @Override
   public void renderShadow(Queue queue) {
      renderModel(queue, renderState, null, ModelRenderMode.RENDER_SHADOW);
   }

   @Override
   public void pick(Queue queue, boolean rough) {
      renderModel(queue, renderState, ColorPicker.colorCurrent(), ModelRenderMode.RENDER_SOLID);
   }

   @Override
   public void renderPicked(Queue queue, RenderState state, Color color) {
      renderModel(queue, state, color, ModelRenderMode.RENDER_SOLID);
   }

   private void renderModel(Queue queue, RenderState state, Color color, ModelRenderMode mode) {
      calculateCurrentLOD(model);
      if (model.isLoaded()) {
         model.render(queue, renderModelMatrix, color, null, null, null, state, mode, 0, 0.0f, currentLod);
      }
   }

   @Override
   public void modelLoaded(ModelResourceWrapper loadedModel) {
      model = loadedModel;
      if (cell != null) {
         cell.structureUpdated(this);
      }
      checkForMaxLod(model);
   }

   @Override
   public boolean wantNewModelCopy() {
      return false;
   }

   @Override
   public AnimationData getAnimation(String animationName) {
      return model.getAnimation(animationName);
   }

   @Override
   public ModelResourceWrapper getModelWrapper() {
      return model;
   }

   @Override
   public ModelResourceWrapper getModel() {
      return model;
   }

   @Override
   public int getModels(List<ModelResourceWrapper> models, List<Matrix> matrix) {
      models.add(model);
      matrix.add(renderModelMatrix);
      return 1;
   }

   /**
    * Picked as tiles (bit 0x1).
    */
   @Override
   public boolean targetMatches(int targetMask) {
      return (targetMask & 0x1) != 0;
   }
}
