// Stands in for the game server's map: a small procedural world of 1024 by 1024 tiles.
package com.torrodex.stubs.gameserver;

import com.torrodex.mesh.Tiles;

/**
 * Rolling grass hills with a rocky peak to the north-west of the spawn point, a pond to the
 * south-east, a cobblestone road through the spawn point, scattered trees, and under it all solid
 * rock with one short tunnel that opens on the peak's east side. Heights are in tenths of a metre at
 * each tile's north-west corner; a tile is 4 metres wide.
 */
final class Terrain {
   static final int SIZE = 1024;
   static final int SPAWN_X = 512;
   static final int SPAWN_Y = 512;
   /** The tunnel runs west along this row, from the cave exit into the peak. */
   private static final int TUNNEL_Y = 480;
   private static final int TUNNEL_EXIT_X = 478;
   private static final int TUNNEL_LENGTH = 12;

   /** Corner height in tenths of a metre. */
   short height(int x, int y) {
      double hills = 60 + 40 * Math.sin(x / 29.0) * Math.sin(y / 37.0) + 25 * Math.sin((x + 2 * y) / 61.0);
      double peak = 450 * Math.exp(-square(x - 465, y - 470) / 500.0);
      double pond = 150 * Math.exp(-square(x - 545, y - 535) / 80.0);
      return (short) Math.round(hills + peak - pond);
   }

   private static double square(int dx, int dy) {
      return dx * dx + dy * dy;
   }

   private boolean isRoad(int x, int y) {
      return (y == SPAWN_Y || y == SPAWN_Y + 1) && x > 420 && x < 620;
   }

   Tiles.Tile type(int x, int y) {
      if (isRoad(x, y)) {
         return Tiles.Tile.TILE_COBBLESTONE;
      }
      if (y == TUNNEL_Y && x == TUNNEL_EXIT_X) {
         return Tiles.Tile.TILE_CAVE_EXIT;
      }
      int h = height(x, y);
      if (h > 250) {
         return Tiles.Tile.TILE_ROCK;
      }
      if (h < 5) {
         return Tiles.Tile.TILE_DIRT_PACKED;
      }
      switch (Math.floorMod(x * 7919 + y * 104729 + x * y, 37)) {
         case 0:
            return Tiles.Tile.TILE_TREE_OAK;
         case 1:
            return Tiles.Tile.TILE_TREE_BIRCH;
         case 2:
            return Tiles.Tile.TILE_TREE_PINE;
         case 3:
            return Tiles.Tile.TILE_BUSH_RASPBERRY;
         default:
            return Tiles.Tile.TILE_GRASS;
      }
   }

   /** The data byte: trees and bushes grown up (age in bits 4-7), grass in its middle stage. */
   private byte data(Tiles.Tile type) {
      if (type.isTree() || type.isBush()) {
         return (byte) 0x80;
      }
      return type == Tiles.Tile.TILE_GRASS ? (byte) 1 : 0;
   }

   /** A surface tile: type in bits 24-31, data in bits 16-23, height in bits 0-15. */
   int tile(int x, int y) {
      Tiles.Tile type = type(x, y);
      return (type.getIntId() << 24) | ((data(type) & 0xFF) << 16) | (height(x, y) & 0xFFFF);
   }

   /**
    * A cave tile: type in bits 24-31, the ceiling's height over the floor in bits 16-23, the floor
    * height in bits 0-15. Rock is solid (no room); the tunnel has 3 metres of room and its floor
    * follows the surface height at the exit.
    */
   int caveTile(int x, int y) {
      boolean tunnel = y == TUNNEL_Y && x <= TUNNEL_EXIT_X && x > TUNNEL_EXIT_X - TUNNEL_LENGTH;
      if (tunnel) {
         Tiles.Tile type = x == TUNNEL_EXIT_X ? Tiles.Tile.TILE_CAVE_EXIT : Tiles.Tile.TILE_CAVE;
         return (type.getIntId() << 24) | (30 << 16) | (height(TUNNEL_EXIT_X, TUNNEL_Y) & 0xFFFF);
      }
      return (Tiles.Tile.TILE_ROCK.getIntId() << 24) | ((height(x, y) - 30) & 0xFFFF);
   }

   int[][] tiles(int x0, int y0, int w, int h, boolean cave) {
      int[][] tiles = new int[w][h];
      for (int x = 0; x < w; x++) {
         for (int y = 0; y < h; y++) {
            tiles[x][y] = cave ? caveTile(x0 + x, y0 + y) : tile(x0 + x, y0 + y);
         }
      }
      return tiles;
   }

   /** Water surface heights of a strip: sea level (0) everywhere, so only the pond is under water. */
   short[][] water(int w, int h) {
      return new short[w][h];
   }

   /** Heights of the distant samples, one every step tiles. */
   short[][] farHeights(int step) {
      int n = SIZE / step;
      short[][] heights = new short[n][n];
      for (int x = 0; x < n; x++) {
         for (int y = 0; y < n; y++) {
            heights[x][y] = height(x * step, y * step);
         }
      }
      return heights;
   }

   byte[][] farTypes(int step) {
      int n = SIZE / step;
      byte[][] types = new byte[n][n];
      for (int x = 0; x < n; x++) {
         for (int y = 0; y < n; y++) {
            types[x][y] = type(x * step, y * step).id;
         }
      }
      return types;
   }
}
