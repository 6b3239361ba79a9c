package com.torrodex.client.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrodex.mesh.Tiles;
import com.torrodex.shared.util.MovementChecker;

import org.junit.jupiter.api.Test;

class PlayerMovementCheckTest {

   /** A world whose near terrain around tile (50, 50) rises one unit per tile eastwards. */
   private static World slopeWorld() {
      World world = new World(null);
      int[][] tiles = new int[10][10];
      for (int x = 0; x < 10; x++) {
         for (int y = 0; y < 10; y++) {
            tiles[x][y] = TerrainBuffersTest.tile(Tiles.Tile.TILE_GRASS, 0, (45 + x) * 10);
         }
      }
      world.getNearTerrainBuffer().tileStrip((short) 45, (short) 45, (short) 10, (short) 10, tiles, null, null);
      return world;
   }

   @Test
   void keysMoveAlongTheHeightMap() {
      World world = slopeWorld();
      PlayerMovementCheck check = new PlayerMovementCheck(world);
      check.reset();
      // Facing east (90 degrees), forward: 0.2 east, up the slope.
      check.movestep(2000f, 200.0f, 50.0f, 200.0f, -2500f, 2500f, 90.0f,
            MovementChecker.buildBitmap(true, false, false, false), 0);
      assertEquals(200.2f, check.getX(), 1.0e-4f);
      assertEquals(200.0f, check.getY(), 1.0e-4f);
      assertEquals(50.05f, check.getZ(), 1.0e-4f);
      // Facing north (0), strafing right goes east too; back alone goes south at half speed.
      check.movestep(2000f, 200.0f, 50.0f, 200.0f, -2500f, 2500f, 0.0f,
            MovementChecker.buildBitmap(false, false, false, true), 0);
      assertEquals(200.2f, check.getX(), 1.0e-4f);
      check.movestep(2000f, 200.0f, 50.0f, 200.0f, -2500f, 2500f, 0.0f,
            MovementChecker.buildBitmap(false, true, false, false), 0);
      assertEquals(200.1f, check.getY(), 1.0e-4f);
      // A ground offset (tenths) lifts the proposal at once when immediate, else step by step.
      check.setGroundOffset(30, true);
      check.movestep(2000f, 200.0f, 50.0f, 200.0f, -2500f, 2500f, 0.0f, (byte) 0, 0);
      assertEquals(53.0f, check.getZ(), 1.0e-4f);
      assertTrue(check.isOnFloor());
      check.setGroundOffset(0, false);
      check.movestep(2000f, 200.0f, 53.0f, 200.0f, -2500f, 2500f, 0.0f, (byte) 0, 0);
      assertTrue(check.isAdjustingGroundOffset());
      assertEquals(52.5f, check.getZ(), 1.0e-4f);
   }

   @Test
   void stepsOutsideTheLimitsAreRefused() {
      PlayerMovementCheck check = new PlayerMovementCheck(slopeWorld());
      check.reset();
      byte forward = MovementChecker.buildBitmap(true, false, false, false);
      // Ground above maxHeight (tenths), and a climb steeper than maxHeightDiff, keep x.
      check.movestep(2000f, 200.0f, 50.0f, 200.0f, -2500f, 400f, 90.0f, forward, 0);
      assertEquals(200.0f, check.getX(), 1.0e-4f);
      check.movestep(0.1f, 200.0f, 50.0f, 200.0f, -2500f, 2500f, 90.0f, forward, 0);
      assertEquals(200.0f, check.getX(), 1.0e-4f);
      assertFalse(check.isOnFloor());
   }

   @Test
   void walkingIntoACaveExitChangesLayerAndOutThroughItsOpeningBack() {
      // A cave tile at (21, 20) leads south into an exit at (21, 21) that opens south, on the
      // surface and in the cave.
      World world = new World(null);
      int[][] surface = new int[3][3];
      int[][] cave = new int[3][3];
      for (int x = 0; x < 3; x++) {
         for (int y = 0; y < 3; y++) {
            surface[x][y] = TerrainBuffersTest.tile(Tiles.Tile.TILE_GRASS, 0, 100);
            cave[x][y] = TerrainBuffersTest.tile(Tiles.Tile.TILE_ROCK, 30, 100);
         }
      }
      surface[1][1] = TerrainBuffersTest.tile(Tiles.Tile.TILE_CAVE_EXIT, 0, 100);
      cave[1][0] = TerrainBuffersTest.tile(Tiles.Tile.TILE_CAVE, 30, 100);
      cave[1][1] = TerrainBuffersTest.tile(Tiles.Tile.TILE_CAVE_EXIT, 30, 100);
      world.getNearTerrainBuffer().tileStrip((short) 20, (short) 20, (short) 3, (short) 3, surface, null, null);
      world.getCaveBuffer().tileStrip((short) 20, (short) 20, (short) 3, (short) 3, cave, null, null);
      PlayerMovementCheck check = new PlayerMovementCheck(world);
      check.reset();
      // Facing north, forward from tile (21, 22) onto the exit goes into the cave.
      check.movestep(2000f, 86.0f, 10.0f, 88.1f, -2500f, 2500f, 0.0f,
            MovementChecker.buildBitmap(true, false, false, false), 0);
      assertEquals(-1, check.getLayer());
      // Back out through the south opening comes out; a step inside the exit tile stays in.
      check.movestep(2000f, 86.0f, 10.0f, 87.0f, -2500f, 2500f, 0.0f,
            MovementChecker.buildBitmap(true, false, false, false), -1);
      assertEquals(-1, check.getLayer());
      check.movestep(2000f, 86.0f, 10.0f, 87.95f, -2500f, 2500f, 0.0f,
            MovementChecker.buildBitmap(false, true, false, false), -1);
      assertEquals(0, check.getLayer());
   }
}
