/*
 * Feeds hand-built tile strips into a World's near-terrain and cave buffers and checks what they
 * report back. Each strip is a grid of packed ints built by tile() and indexed [x][y] from the
 * strip's origin, so index 3,3 of a strip at 96,96 is tile 99,99. The near test also moves the
 * player into the strip, to see the listener's row flag and the water state change. The cave test
 * then drives the world's collision manager against the walls its strip produced.
 */
package com.torrodex.client.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrodex.client.collision.CollisionManager;
import com.torrodex.mesh.Tiles;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Vector3f;

import org.junit.jupiter.api.Test;

class TerrainBuffersTest {

   /** A tile as the strips carry it: type, data (or a cave's ceiling height) and height in tenths. */
   static int tile(Tiles.Tile type, int data, int heightTenths) {
      // The type id goes in the top byte, data in the next byte and height tenths in the low 16
      // bits; grass with data 5 at tile 100 packs a height of 1000, which reads back as 100.0.
      return (type.id & 0xFF) << 24 | (data & 0xFF) << 16 | (heightTenths & 0xFFFF);
   }

   @Test
   void nearStripFillsHeightsTypesDataAndWaterAndReleasesThePlayer() {
      World world = new World(null);
      NearTerrainDataBuffer near = world.getNearTerrainBuffer();
      List<Boolean> rowsReceived = new ArrayList<>();
      // Records only the last argument of each notification, in the order the notifications
      // arrive.
      near.addListener((x0, y0, x1, y1, heightsChanged, rows) -> rowsReceived.add(rows));
      // 8 x 8 tiles at (96, 96), rising one unit per tile eastwards; rock and deep water at 99, 99.
      int[][] tiles = new int[8][8];
      short[][] water = new short[8][8];
      for (int x = 0; x < 8; x++) {
         for (int y = 0; y < 8; y++) {
            tiles[x][y] = tile(x == 3 && y == 3 ? Tiles.Tile.TILE_ROCK : Tiles.Tile.TILE_GRASS, 5, (96 + x) * 10);
         }
      }
      water[3][3] = 1500;
      near.tileStrip((short) 96, (short) 96, (short) 8, (short) 8, tiles, water, null);

      // Tile 100 is index 4 of the strip, so its height is (96 + 4) * 10 tenths, or 100.0.
      assertEquals(100.0f, near.getHeight(100, 97));
      // World units are four per tile, so 402 / 4 = 100.5 and 390 / 4 = 97.5. That point lies
      // halfway along x between tile 100 (100.0) and tile 101 (101.0), giving 100.5.
      assertEquals(100.5f, near.getInterpolatedHeight(402.0f, 390.0f), 1.0e-4f);
      assertEquals(Tiles.Tile.TILE_ROCK, near.getTileType(99, 99));
      assertEquals(Tiles.Tile.TILE_GRASS, near.getTileType(98, 99));
      assertEquals(5, near.getData(97, 98));
      // 400 / 4 is tile 100, inside 96..103; 4 / 4 is tile 1, outside the strip.
      assertTrue(near.isValid(400.0f, 400.0f));
      assertFalse(near.isValid(4.0f, 4.0f));
      // The player still stands at 0, 0, where nothing was received.
      assertEquals(List.of(false), rowsReceived);

      PlayerPosition pos = world.getPlayer().getPos();
      // 398 / 4 = 99.5, the middle of tile 99 on both axes, which is the tile given rock and
      // water.
      pos.setX(99 * 4 + 2);
      pos.setY(99 * 4 + 2);
      pos.setH(100.0f);
      assertTrue(pos.move());
      // Once the player stands inside the strip, signalling the tile change produces a
      // notification whose last flag is true.
      world.signalTileChange(pos.getTileX(), pos.getTileY());
      assertEquals(List.of(false, true), rowsReceived);
      assertTrue(near.isInWater());
   }

   @Test
   void caveStripSetsExitBorderAndCaveWalls() {
      World world = new World(null);
      CaveDataBuffer cave = world.getCaveBuffer();
      // Rock around a cave tile at (21, 20) that leads south into an exit at (21, 21); floors at
      // 10, ceilings 3 higher.
      int[][] tiles = new int[3][3];
      for (int x = 0; x < 3; x++) {
         for (int y = 0; y < 3; y++) {
            tiles[x][y] = tile(Tiles.Tile.TILE_ROCK, 30, 100);
         }
      }
      tiles[1][0] = tile(Tiles.Tile.TILE_CAVE, 30, 100);
      tiles[1][1] = tile(Tiles.Tile.TILE_CAVE_EXIT, 30, 100);
      // The strip starts at 20,20, so index [1][0] is tile 21,20 and [1][1] is tile 21,21.
      cave.tileStrip((short) 20, (short) 20, (short) 3, (short) 3, tiles, null, null);

      // A height of 100 tenths gives a floor of 10.0, and data of 30 tenths puts the ceiling at
      // 13.0.
      assertEquals(10.0f, cave.getAdjustedFloor(21, 20));
      assertEquals(13.0f, cave.getAdjustedCeiling(21, 20));
      assertEquals(0, cave.getCaveEntranceBorder(21, 21));
      assertEquals(-1, cave.getCaveEntranceBorder(21, 20));
      assertTrue(cave.shouldHaveWestWall(21, 20));
      assertTrue(cave.shouldHaveWestWall(22, 21));
      assertFalse(cave.shouldHaveNorthWall(21, 21));
      assertFalse(cave.shouldHaveNorthWall(21, 22));
      // Tiles 21,22 and 22,22, one row past the exit, lie on the exit border; the exit tile itself
      // does not.
      assertTrue(cave.isOnExitBorder(21, 22) && cave.isOnExitBorder(22, 22));
      assertFalse(cave.isOnExitBorder(21, 21));

      // The strip gave the collision manager its walls: walking west in the cave stops at the rock.
      world.getPlayer().changeLayer(-1);
      CollisionManager collision = world.getCollisionManager();
      // 85.5 / 4 = 21.375 and 82 / 4 = 20.5, which is inside cave tile 21,20, whose west edge is
      // at 21 * 4 = 84.
      Vector3f start = new Vector3f(85.5f, 82.0f, 10.0f);
      collision.rigCollidables(start.x, start.y, -1, false, false, 0, start);
      // The first step places object -1 at the start. The second asks it to move 1.7 west, past
      // the edge at 84.
      collision.moveObject(-1L, start);
      collision.stepSimulation(false, 10.0f);
      Vector3f west = new Vector3f(83.8f, 82.0f, 10.0f);
      collision.rigCollidables(start.x, start.y, -1, false, false, 0, west);
      collision.moveObject(-1L, west);
      collision.stepSimulation(false, 10.0f);
      // The object stops at 84.5, half a unit east of the edge at 84, instead of reaching 83.8.
      assertEquals(84.5f, collision.getObjectPosition(-1L).x, 0.01f);
   }
}
