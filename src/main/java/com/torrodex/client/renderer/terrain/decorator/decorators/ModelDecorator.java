/*
 * Scatters a random number of models over the decorator's tile, each picked at random from the
 * numbered set and given its own position, size, heading and grey shade, and optionally a lean
 * that follows the ground. The tile decorations option picks which of the four maxima bounds the
 * count. Every choice comes from the decorator's random, which getTileDecorators seeds from the
 * tile. A given tile therefore repeats the same sequence of draws and places its models the same
 * way each time it is drawn.
 */
package com.torrodex.client.renderer.terrain.decorator.decorators;

import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.model.ModelResourceLoader;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;

/**
 * Tile decorator that also places models on the tile, more of them the denser the tile decorations
 * option. The models are modelName + 1 .. modelName + numberOfModels.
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
   private final Matrix modelMatrix = new Matrix();
   private final Color modelColor = new Color();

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
      if (numberOfModels == 0) {
         return;
      }
      int max;
      // Option values 0 to 3 choose none, sparse, medium and dense; any other value uses the
      // extreme maximum.
      switch (Options.tileDecorations.value()) {
         case 0:
            max = 0;
            break;
         case 1:
            max = maxNumberOfModelSparse;
            break;
         case 2:
            max = maxNumberOfModelMedium;
            break;
         case 3:
            max = maxNumberOfModelDense;
            break;
         default:
            max = maxNumberOfModelExtreme;
            break;
      }
      // The count is 0 to max inclusive, so max 3 gives 0, 1, 2 or 3. With option 0 the count is
      // always 0, unless forceModelOnTile raises it to 1.
      int count = random.nextInt(max + 1);
      if (count == 0 && forceModelOnTile) {
         count = 1;
      }
      float[] normal = new float[3];
      for (int i = 0; i < count; i++) {
         // Names start at 1: with two models, nextInt(2) + 1 appends 1 or 2 to modelName.
         ModelResourceWrapper model = ModelResourceLoader.getModel(modelName + (random.nextInt(numberOfModels) + 1));
         // A tile is 4 units wide, so a fraction in [0, 1) added to the tile index lands inside
         // the tile.
         float x = (xTile + random.nextFloat()) * 4.0f;
         float y = (yTile + random.nextFloat()) * 4.0f;
         // Scale lies in 0.8 to 1.2 and the grey shade in 0.8 to 1.0.
         float scale = 0.8f + random.nextFloat() * 0.4f;
         float yaw = (float) Math.toRadians(random.nextFloat() * 360.0f);
         float br = 0.8f + random.nextFloat() * 0.2f;
         // The skip comes after all five draws, so a model that is not loaded yet does not shift
         // the values taken by the models after it.
         if (!model.isLoaded()) {
            continue;
         }
         float xTilt = 0.0f;
         float zTilt = 0.0f;
         if (rotatedByTerrain) {
            // The ground normal is (x, y horizontal, z up); the model leans the same way.
            nearTerrainBuffer.getNormal(x, y, normal);
            // Flat ground with normal (0, 0, 1) gives no tilt. A normal of (0, 0.5, 0.866) gives
            // an xTilt of about 30 degrees.
            xTilt = (float) Math.atan2(normal[1], normal[2]);
            zTilt = (float) -Math.atan2(normal[0], normal[2]);
         }
         // Positions are moved relative to the render origin, but the height is the ground height
         // sampled at the model's world x and y.
         modelMatrix.fromTranslationRotationAndNonUniformScale(x - world.getRenderOriginX(), nearTerrainBuffer.getInterpolatedHeight(x, y),
               y - world.getRenderOriginY(), xTilt, yaw, zTilt, scale, scale, scale);
         modelColor.set(br, br, br, 1.0f);
         model.render(queue, modelMatrix, modelColor, null, null, null, RenderState.RENDERSTATE_DEFAULT, ModelRenderMode.RENDER_NORMAL, 0, 1.0f,
               TriangleMesh.LODLevel.NONE);
      }
   }
}
