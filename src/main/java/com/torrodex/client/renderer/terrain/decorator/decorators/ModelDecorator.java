package com.torrodex.client.renderer.terrain.decorator.decorators;

import com.torrodex.client.renderer.backend.Queue;

/**
 * Tile decorator that also places models on the tile, more of them the denser the tile.
 */
public abstract class ModelDecorator extends TileDecorator {
   private final int numberOfModels;
   private final String modelName;
   private final boolean rotatedByTerrain;
   private final int maxNumberOfModelSparse;
   private final int maxNumberOfModelMedium;
   private final int maxNumberOfModelDense;
   private final int maxNumberOfModelExtreme;
   private final boolean forceModelOnTile;

   protected ModelDecorator(int numberOfModels, String modelName, boolean rotatedByTerrain, int maxNumberOfModelSparse,
         int maxNumberOfModelMedium, int maxNumberOfModelDense, int maxNumberOfModelExtreme, boolean forceModelOnTile) {
      this.numberOfModels = numberOfModels;
      this.modelName = modelName;
      this.rotatedByTerrain = rotatedByTerrain;
      this.maxNumberOfModelSparse = maxNumberOfModelSparse;
      this.maxNumberOfModelMedium = maxNumberOfModelMedium;
      this.maxNumberOfModelDense = maxNumberOfModelDense;
      this.maxNumberOfModelExtreme = maxNumberOfModelExtreme;
      this.forceModelOnTile = forceModelOnTile;
   }

   @Override
   public void render(Queue queue) {
      throw new UnsupportedOperationException("not written yet");
   }
}
