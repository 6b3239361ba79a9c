/*
 * Supplies grass and flower sprites for a tile and spawns ambient particles around it. addSprites
 * reseeds the decorator's generator from the tile, reads the tile type and data, and fills every
 * slot of the given array with a grass blade or flower whose height follows the grass or tree
 * growth stage and the season. gameTick draws from Math.random instead, so particle spawning
 * leaves the seeded per-tile sequence alone; it spawns leaves and fireflies on tree tiles and
 * butterflies on grass, reed and lawn tiles. Model settings go unchanged to ModelDecorator.
 */
package com.torrodex.client.renderer.terrain.decorator.decorators;

import com.torrodex.client.game.SeasonManager;
import com.torrodex.client.renderer.particles.Butterfly;
import com.torrodex.client.renderer.particles.Firefly;
import com.torrodex.client.renderer.particles.Leaf;
import com.torrodex.client.renderer.terrain.decorator.DecoratorSprite;
import com.torrodex.client.renderer.terrain.weather.Weather;
import com.torrodex.mesh.FoliageAge;
import com.torrodex.mesh.GrassData;
import com.torrodex.mesh.Tiles;

public class FernDecorator extends ModelDecorator {
    private static final int GRASS_TEX_WIDTH = 2;
    private static final int GRASS_TEX_HEIGHT = 4;

    public FernDecorator(final int numberOfModels, final String modelName, final boolean rotatedByTerrain,
            final int maxNumberOfModelSparse, final int maxNumberOfModelMedium, final int maxNumberOfModelDense,
            final int maxNumberOfModelExtreme, final boolean forceModelOnTile) {
        super(numberOfModels, modelName, rotatedByTerrain, maxNumberOfModelSparse, maxNumberOfModelMedium,
                maxNumberOfModelDense, maxNumberOfModelExtreme, forceModelOnTile);
    }

    @Override
    public String getSpriteTextureName() {
        return "img.texture.grass2" + world.getSeasonManager().getSeasonAppendix();
    }

    /**
     * Returns the smallest of six draws from 1 to 7, so low types dominate: 1 comes out about 60%
     * of the time, and 7 only when all six draws are 7. The start value 100 is always replaced by
     * the first draw.
     */
    public int getFlowerType() {
        int t = 100;
        for (int i = 0; i < 6; i++) {
            final int v = random.nextInt(7) + 1;
            if (v < t) {
                t = v;
            }
        }
        return t;
    }

    @Override
    public int addSprites(final DecoratorSprite[] sprites, final int xTilePosition, final int yTilePosition) {
        // The same seed per tile gives the same sprites on every rebuild; since every draw below
        // comes from this sequence, adding, removing or reordering a random call changes every
        // tile's layout.
        random.setSeed(world.getNearTerrainBuffer().getRandomSeed(xTilePosition, yTilePosition));

        final SeasonManager.SeasonProperties sp = world.getSeasonManager().getSeasonProperties();
        // Random flower odds run from 0.005 up to 0.005 plus 0.07 times the season's flower rate.
        float randomFlowerOdds = (random.nextFloat() * 0.07f) * sp.getFlowerRate() + 0.005f;
        final float mainFlowerOdds = 0.8f;

        final byte data = nearTerrainBuffer.getData(xTile, yTile);
        final Tiles.Tile tileType = nearTerrainBuffer.getTileType(xTile, yTile);

        // Trees and bushes get no flowers
        final int mainFlower;
        final float growthModifier;
        // Trees and bushes use texture type 0 throughout; their height bonus comes from the tree
        // growth stage only when the tile uses the newer data layout, and is 0 otherwise.
        if (tileType.isTree() || tileType.isBush()) {
            randomFlowerOdds = 0f;
            mainFlower = 0;
            if (tileType.usesNewData()) {
                growthModifier = this.getGrassTreeGrowthModifier(data);
            } else {
                growthModifier = 0;
            }
        } else {
            mainFlower = GrassData.getFlowerType(data);
            growthModifier = this.getGrassGrowthModifier(tileType, data);
        }

        final float uSize = 0.5f;
        final float vSize = 0.25f;
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] == null) {
                sprites[i] = new DecoratorSprite();
            }

            final DecoratorSprite s = sprites[i];

            // Mostly just normal textures, but sometimes a flower
            int type = 0;
            // Half the sprites try the tile's main flower with 80% odds, 40% overall; the other
            // half try a random flower at the low odds. A main flower of 0 leaves plain grass.
            if (random.nextBoolean()) {
                if (random.nextFloat() < 0.8f) {
                    type = mainFlower;
                }
            } else {
                if (random.nextFloat() < randomFlowerOdds) {
                    type = getFlowerType();
                }
            }

            final float dir = random.nextFloat() * 3.1415927f * 2.0f;

            // Lawn stays at 0.3; otherwise a wild grass tile with random product 0.25 and grass
            // scale 1 gives (0.3 + 0.5 + 0.225) × 0.7 ≈ 0.72.
            float height;
            if (tileType == Tiles.Tile.TILE_LAWN) {
                height = 0.3f;
            } else {
                height = 0.3f + growthModifier + ((random.nextFloat() * random.nextFloat()) * 0.9f);
                height *= sp.getGrassScale();
                height *= 0.7f;
            }
            // The blade stands at a random point of the 4-unit tile and lies along a random
            // direction, each end one height away from that point.
            final float x = (xTilePosition + random.nextFloat()) * 4.0f;
            final float z = (yTilePosition + random.nextFloat()) * 4.0f;
            final float xDrift = ((float) Math.sin(dir) * height);
            final float yDrift = ((float) Math.cos(dir) * height);
            final float x0 = x - xDrift;
            final float y0 = z - yDrift;
            final float x1 = x + xDrift;
            final float y1 = z + yDrift;

            s.setPosition(x0, y0, x1, y1);
            // A subdivision of 5 makes compile give these sprites straight-up normals instead of
            // sampled terrain normals.
            s.setSubdivision(5);
            s.setSpriteHeight(height);
            final float br = (random.nextFloat() * 0.2f) + 0.8f;
            s.setColor(br, br, br);

            // Same 2 by 4 atlas layout as the crops: type 3 maps to u0 0.5, v0 0.25 and is flipped
            // because its row, 1, is odd.
            final float u0 = (type % 2) / 2.0f;
            final float v0 = (type / 2) / 4.0f;
            if (((type / 2) + 1) % 2 == 0) {
                s.setFlipped(true);
            } else {
                s.setFlipped(false);
            }
            s.setTexCoords(u0, v0, uSize, vSize);
            s.compile(world);
        }
        // Every slot is filled, so the array length is the count.
        return sprites.length;
    }

    @Override
    public void gameTick() {
        // Spawn ambient particles for the tile
        final Tiles.Tile type = nearTerrainBuffer.getTileType(xTile, yTile);
        final SeasonManager.SeasonProperties sp = world.getSeasonManager().getSeasonProperties();
        // Leaves spawn only on trees older than age 6, starting (0.5 to 1.5) × age above the
        // ground, so an age-10 tree drops them from 5 to 15 units up.
        if (type.isTree()) {
            final byte data = nearTerrainBuffer.getData(xTile, yTile);
            final int age = FoliageAge.getAgeAsByte(data);
            if (age > 6 && Math.random() < 0.2f * sp.getFlowerRate()) {
                final float x = ((float) xTile + (float) Math.random()) * 4.0f;
                final float y = ((float) yTile + (float) Math.random()) * 4.0f;
                final float z = nearTerrainBuffer.getInterpolatedHeight(x, y) + (float) (Math.random() + 0.5) * age;

                world.getWorldRenderer().addParticle(new Leaf(world, world.getLightManager(0), x, y, z,
                        world.getSeasonManager().getSeasonAppendix()));
            }
            // Firefly odds grow with darkness: at day factor 0.25 and firefly rate 1 they are 0.75
            // × 0.2 = 0.15 per tick.
            final float fireflyChance = (1.0f - Weather.getInstance().sky.getDayFactor()) * 0.2f * sp.getFireflyRate();
            if (Math.random() < fireflyChance) {
                final float x = ((float) xTile + (float) Math.random()) * 4.0f;
                final float y = ((float) yTile + (float) Math.random()) * 4.0f;
                final float z = nearTerrainBuffer.getInterpolatedHeight(x, y)
                        + (float) ((Math.random() * 0.5f) + 0.1f);
                world.getWorldRenderer().addParticle(new Firefly(world, x, y, z));
            }
        } else if (type == Tiles.Tile.TILE_GRASS || type == Tiles.Tile.TILE_REED || type == Tiles.Tile.TILE_LAWN) {
            // Butterflies follow daylight instead and start 0 to 2 units above the ground.
            if (Math.random() < Weather.getInstance().sky.getDayFactor() * 0.2f * sp.getInsectRate()) {
                final float x = ((float) xTile + (float) Math.random()) * 4.0f;
                final float y = ((float) yTile + (float) Math.random()) * 4.0f;
                final float z = nearTerrainBuffer.getInterpolatedHeight(x, y) + (float) (Math.random() + Math.random());

                world.getWorldRenderer().addParticle(
                        new Butterfly(world, world.getLightManager(0), x, y, z));
            }
        } else if (type == Tiles.Tile.TILE_KELP) {
        }
    }

    /**
     * Only plain grass grows taller with its stage, adding 0 to 0.5 from short to wild; reed, lawn
     * and every other type add nothing.
     */
    private float getGrassGrowthModifier(final Tiles.Tile tileType, final byte data) {
        if (tileType == Tiles.Tile.TILE_GRASS) {
            final GrassData.GrowthStage growthStage = GrassData.GrowthStage.decodeTileData(data);
            switch (growthStage) {
            case SHORT:
                return 0.0f;
            case MEDIUM:
                return 0.05f;
            case TALL:
                return 0.25f;
            case WILD:
                return 0.5f;
            default:
                return 0.0f;
            }
        } else {
            return 0f;
        }
    }

    /**
     * Tree and bush stages stop at tall, so they add at most 0.25.
     */
    private float getGrassTreeGrowthModifier(final byte data) {
        final GrassData.GrowthTreeStage growthTreeStage = GrassData.GrowthTreeStage.decodeTileData(data);
        switch (growthTreeStage) {
        case SHORT:
            return 0.0f;
        case MEDIUM:
            return 0.05f;
        case TALL:
            return 0.25f;
        default:
            return 0.0f;
        }
    }
}
