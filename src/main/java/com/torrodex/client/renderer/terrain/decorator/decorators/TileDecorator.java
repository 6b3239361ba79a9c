package com.torrodex.client.renderer.terrain.decorator.decorators;

import com.torrodex.client.game.NearTerrainDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.terrain.decorator.DecoratorSprite;
import com.torrodex.mesh.Tiles;

import java.util.Random;

/**
 * Decoration of one tile type: sprites, extra models and ambient particles. The decorator is set
 * to a tile (world, xTile, yTile) before use.
 */
public abstract class TileDecorator {
   protected World world;
   protected NearTerrainDataBuffer nearTerrainBuffer;
   protected int xTile;
   protected int yTile;
   protected final Random random = new Random();

   /**
    * A new decorator is made on each call, so the render jobs and the game tick never share one;
    * its random starts from the tile's seed, so what it places stays put from frame to frame.
    * Fields get crops, packed dirt gets rocks, grass-like tiles get grass and the ground under
    * ordinary trees and bushes gets grass and ferns.
    *
    * @return the decorator of the tile at (xTile, yTile) set to that tile, or null when the tile
    *         has none
    */
   public static TileDecorator getTileDecorators(World world, int xTile, int yTile) {
      Tiles.Tile type = world.getNearTerrainBuffer().getTileType(xTile, yTile);
      TileDecorator decorator;
      if (type == Tiles.Tile.TILE_FIELD || type == Tiles.Tile.TILE_FIELD2) {
         decorator = new CropDecorator();
      } else if (type == Tiles.Tile.TILE_DIRT_PACKED) {
         decorator = new DirtDecorator();
      } else if (type.isGrass() || type == Tiles.Tile.TILE_LAWN) {
         decorator = new FernDecorator(0, null, false, 0, 0, 0, 0, false);
      } else if ((type.isTree() || type.isBush()) && type.isNormal()) {
         decorator = new FernDecorator(2, "model.terrain.decoration.fern", true, 0, 1, 2, 3, false);
      } else {
         return null;
      }
      decorator.world = world;
      decorator.nearTerrainBuffer = world.getNearTerrainBuffer();
      decorator.xTile = xTile;
      decorator.yTile = yTile;
      decorator.random.setSeed(decorator.nearTerrainBuffer.getRandomSeed(xTile, yTile));
      return decorator;
   }

   /**
    * Called now and then for tiles near the player.
    */
   public abstract void gameTick();

   public abstract String getSpriteTextureName();

   /**
    * Fills sprites from index 0 for the tile.
    *
    * @return the number of sprites added
    */
   public abstract int addSprites(DecoratorSprite[] sprites, int xTilePosition, int yTilePosition);

   public abstract void render(Queue queue);
}
