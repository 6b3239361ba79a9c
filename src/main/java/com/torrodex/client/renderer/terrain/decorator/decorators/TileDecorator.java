package com.torrodex.client.renderer.terrain.decorator.decorators;

import com.torrodex.client.game.NearTerrainDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.terrain.decorator.DecoratorSprite;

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
    * @return the decorator of the tile at (xTile, yTile) set to that tile, or null when the tile
    *         has none
    */
   public static TileDecorator getTileDecorators(World world, int xTile, int yTile) {
      throw new UnsupportedOperationException("not written yet");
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
