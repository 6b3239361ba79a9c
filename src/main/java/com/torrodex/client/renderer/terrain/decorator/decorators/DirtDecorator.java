/*
 * Draws no sprites for dirt tiles; instead each render call may place one or two randomly posed
 * rock models on the tile, picked from three loaded models. Nothing is kept between calls, so
 * count, pose and colour come from the decorator's random generator at that moment.
 */
package com.torrodex.client.renderer.terrain.decorator.decorators;

import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.model.ModelResourceLoader;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;
import com.torrodex.client.renderer.terrain.decorator.DecoratorSprite;

class DirtDecorator extends TileDecorator {
    private final ModelResourceWrapper[] rockModels = new ModelResourceWrapper[3];
    /**
     * Two matrices because one call draws at most two rocks.
     */
    private final Matrix[] modelMatrix = new Matrix[2];
    private final Color modelColor = new Color();

    public DirtDecorator() {
        rockModels[0] = ModelResourceLoader.getModel("model.terrain.decoration.rock1");
        rockModels[1] = ModelResourceLoader.getModel("model.terrain.decoration.rock2");
        rockModels[2] = ModelResourceLoader.getModel("model.terrain.decoration.rock3");

        modelMatrix[0] = new Matrix();
        modelMatrix[1] = new Matrix();
    }

    @Override
    public void gameTick() {
    }

    @Override
    public final void render(final Queue queue) {
        // The model is picked before the loaded check, so an unloaded pick skips the whole call.
        final ModelResourceWrapper rock = rockModels[random.nextInt(3)];
        if (!rock.isLoaded()) {
            return;
        }

        // Only 5 of 60 draws place rocks: 0 gives two rocks (1 in 60), 1 to 4 give one (4 in 60).
        int count = random.nextInt(60);
        if (count >= 5) {
            return;
        }
        count = (count == 0) ? 2 : 1;

        for (int i = 0; i < count; i++) {
            final float x = (xTile + random.nextFloat()) * 4.0f;
            final float y = (yTile + random.nextFloat()) * 4.0f;
            // Base scale s lies from 0.65 to 1.65; the rock is sunk 0.16 × s below the terrain
            // height, and each axis adds up to 0.2 more scale.
            final float s = ((random.nextFloat() * 2.0f) + 1.3f) / 2.0f;
            final float h1 = nearTerrainBuffer.getInterpolatedHeight(x, y);
            final float br = (random.nextFloat() * 0.3f) + 0.5f;

            // World x and y are made relative to the render origin with the ground height in the
            // second slot; two of the three rotation angles are random.
            modelMatrix[i].fromTranslationRotationAndNonUniformScale(x - world.getRenderOriginX(),
                    h1 - (s * 0.16f), y - world.getRenderOriginY(), (float) Math.toRadians(random.nextFloat() * 360.0f), 0.0f,
                    (float) Math.toRadians(random.nextFloat() * 360.0f), s + (random.nextFloat() * 0.2f),
                    s + (random.nextFloat() * 0.2f), s + (random.nextFloat() * 0.2f));
            // Base brightness 0.5 to 0.8 plus up to 0.1 more per channel, fully opaque.
            modelColor.set(br + (random.nextFloat() * 0.1f), br + (random.nextFloat() * 0.1f),
                    br + (random.nextFloat() * 0.1f), 1.0f);
            rock.render(queue, modelMatrix[i], modelColor, null, null, null, RenderState.RENDERSTATE_DEFAULT,
                    ModelRenderMode.RENDER_NORMAL, 0, 1.0f, TriangleMesh.LODLevel.NONE);
        }
    }

    @Override
    public String getSpriteTextureName() {
        return null;
    }

    @Override
    public int addSprites(final DecoratorSprite[] sprites, final int xTilePosition, final int yTilePosition) {
        return 0;
    }
}
