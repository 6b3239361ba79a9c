/*
 * Lays out up to 16 crop sprites in a row across a field tile, taking the texture cell and flip
 * from the field's age and jittering each sprite less when the field is tended. Seeding from the
 * tile makes the same tile give the same layout each time its sprites are rebuilt.
 */
package com.torrodex.client.renderer.terrain.decorator.decorators;

import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.terrain.decorator.DecoratorSprite;
import com.torrodex.mesh.FieldData;
import com.torrodex.mesh.Tiles;

final class CropDecorator extends TileDecorator {
    private static final int CROP_TEX_WIDTH = 2;
    private static final int CROP_TEX_HEIGHT = 4;

    @Override
    public void gameTick() {
    }

    @Override
    public String getSpriteTextureName() {
        final Tiles.Tile type = world.getNearTerrainBuffer().getTileType(xTile, yTile);
        final byte data = world.getNearTerrainBuffer().getData(xTile, yTile);
        final int fieldType = FieldData.getType(type, data);
        return FieldData.getModelResourceName(fieldType);
    }

    @Override
    public int addSprites(final DecoratorSprite[] sprites, final int xTilePosition, final int yTilePosition) {
        random.setSeed(world.getNearTerrainBuffer().getRandomSeed(xTilePosition, yTilePosition));

        final byte data = world.getNearTerrainBuffer().getData(xTile, yTile);
        final boolean isFarmed = FieldData.isTended(data);
        final int fieldAge = FieldData.getAge(data);

        // Tended fields drift by at most ±0.1 on both axes; untended ones by ±0.4 in x and ±0.25
        // in y.
        final float xFarmed = isFarmed ? 0.2f : 0.8f;
        final float yFarmed = isFarmed ? 0.2f : 0.5f;

        final int spriteCount = Math.min(16, sprites.length);

        final float uSize = 0.5f;
        final float vSize = 0.25f;

        // Age picks a cell of a 2 by 4 atlas: age 3 gives u0 0.5, v0 0.25 and, sitting in the odd
        // row 1, a flipped sprite; age 4 gives u0 0, v0 0.5, unflipped.
        final float u0 = (fieldAge % 2) / 2.0f;
        final float v0 = (fieldAge / 2) / 4.0f;

        boolean flippedSubTex = false;
        if (((fieldAge / 2) + 1) % 2 == 0) {
            flippedSubTex = true;
        }

        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] == null) {
                sprites[i] = new DecoratorSprite();
            }
            final DecoratorSprite s = sprites[i];

            // Sprite i sits at fraction (i + 0.5) / count across the 4-unit tile, so with 16
            // sprites sprite 0 is 0.125 units in. Each spans 2 units along y, with its two x ends
            // spread by the drift.
            final float xCenter = (xTilePosition + ((i + 0.5f) / spriteCount)) * 4.0f;
            final float xDrift = (random.nextFloat() - 0.5f) * xFarmed;
            final float yShift = (random.nextFloat() - 0.5f) * yFarmed;
            final float yStart = (yTilePosition + 0.25f - yShift) * 4.0f;
            final float width = CROP_TEX_WIDTH;

            s.setPosition(xCenter - xDrift, yStart, xCenter + xDrift, yStart + width);

            // Height stays within 1 ± 0.05 and brightness within 0.8 to 1.0; the order of random
            // calls is tied to the tile seed, so changing it changes every field's layout.
            final float h = 1.0f + ((random.nextFloat() - random.nextFloat()) * 0.05f);
            s.setSpriteHeight(h);

            final float br = (random.nextFloat() * 0.2f) + 0.8f;
            s.setColor(br, br, br);
            s.setTexCoords(u0, v0, uSize, vSize);
            s.setFlipped(flippedSubTex);
            s.compile(world);
        }
        return spriteCount;
    }

    @Override
    public void render(final Queue queue) {
    }
}
