package com.torrodex.client.collision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrodex.client.GLWindow;
import com.torrodex.client.collision.advanced.CollisionManagerAdvanced;
import com.torrodex.client.collision.simple.CollisionManagerSimple;
import com.torrodex.client.collision.simple3d.CollisionManagerSimple3D;
import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.gui.HeadsUpDisplay;
import com.torrodex.client.renderer.structures.FenceData;
import com.torrodex.client.renderer.structures.HouseFloorData;
import com.torrodex.client.renderer.structures.WallData;
import com.torrodex.mesh.Tiles;
import com.torrodex.shared.constants.StructureConstants;
import com.torrodex.shared.constants.StructureConstantsEnum;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import javax.vecmath.Vector3f;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CollisionManagersTest {

   /** Structures load their materials (shaders) when first used. */
   @BeforeAll
   static void openWindow() throws Exception {
      GLWindow.open();
   }

   /** Walks from one point to another in steps of 0.2 (one tick each), as PlayerObj.gametick does. */
   private static Vector3f walk(CollisionManager collision, Vector3f from, Vector3f to) {
      // Placed with nothing around (rigged at the origin), then walked.
      collision.rigCollidables(0.0f, 0.0f, 0, false, false, 0, from);
      collision.moveObject(-1L, new Vector3f(from));
      collision.stepSimulation(false, from.z);
      Vector3f current = new Vector3f(collision.getObjectPosition(-1L));
      Vector3f step = new Vector3f();
      step.sub(to, from);
      int steps = Math.round(step.length() / 0.2f);
      step.scale(1.0f / steps);
      for (int i = 0; i < steps; i++) {
         Vector3f next = new Vector3f(current);
         next.add(step);
         collision.rigCollidables(current.x, current.y, 0, false, false, 0, next);
         collision.moveObject(-1L, next);
         collision.stepSimulation(false, next.z);
         current.set(collision.getObjectPosition(-1L));
      }
      return current;
   }

   @Test
   void wallsAndFencesBlockInEveryManager() {
      World world = new World(null);
      List<Function<World, CollisionManager>> managers = List.of(CollisionManagerSimple::new,
            CollisionManagerSimple3D::new, CollisionManagerAdvanced::new);
      for (Function<World, CollisionManager> make : managers) {
         CollisionManager collision = make.apply(world);
         String name = collision.getClass().getSimpleName();
         // A stone wall along y = 40 (tile 10, 10, north border), a palisade along x = 56.
         WallData wall = new WallData(1000L, 10, 10, 0, (byte) 0, StructureConstantsEnum.WALL_SOLID_STONE, false,
               (byte) 0, false);
         FenceData fence = new FenceData(2000L, 14, 10, 0, (byte) 1, StructureConstantsEnum.FENCE_PALISADE, false,
               (byte) 0, "palisade");
         assertTrue(collision.addStructure(wall), name);
         assertTrue(collision.addStructure(fence), name);

         Vector3f north = walk(collision, new Vector3f(42.0f, 42.0f, 1.0f), new Vector3f(42.0f, 38.0f, 1.0f));
         assertTrue(north.y > 40.1f && north.y < 40.8f, name + " stopped by the wall at y " + north.y);
         Vector3f east = walk(collision, new Vector3f(54.0f, 42.0f, 1.0f), new Vector3f(58.0f, 42.0f, 1.0f));
         assertTrue(east.x < 55.9f && east.x > 55.2f, name + " stopped by the fence at x " + east.x);

         // Removed, they let the player through.
         collision.removeStructure(wall);
         collision.removeStructure(fence);
         assertEquals(38.0f, walk(collision, new Vector3f(42.0f, 42.0f, 1.0f), new Vector3f(42.0f, 38.0f, 1.0f)).y,
               0.05f, name);
         assertEquals(58.0f, walk(collision, new Vector3f(54.0f, 42.0f, 1.0f), new Vector3f(58.0f, 42.0f, 1.0f)).x,
               0.05f, name);
      }
   }

   @Test
   void stairsCarryTheWalkerUpToTheUpperFloor() {
      World world = new World(null);
      CollisionManager collision = new CollisionManagerAdvanced(world);
      // Wooden stairs on tile (10, 10) climbing north, and the upper floor on (10, 9) a storey up.
      collision.addStructure(new HouseFloorData(3000L, null, 10, 10, (short) 0, StructureConstants.FloorType.STAIRCASE,
            StructureConstants.FloorMaterial.WOOD, StructureConstants.FloorState.COMPLETED, (byte) 0, (byte) 0));
      collision.addStructure(new HouseFloorData(3001L, null, 10, 9, (short) 30, StructureConstants.FloorType.FLOOR,
            StructureConstants.FloorMaterial.WOOD, StructureConstants.FloorState.COMPLETED, (byte) 0, (byte) 0));

      // Beside the stairs the staircase's floor stays level.
      assertEquals(0.25f, walk(collision, new Vector3f(40.6f, 44.5f, 0.25f), new Vector3f(40.6f, 40.5f, 0.25f)).z, 0.01f);

      Vector3f at = walk(collision, new Vector3f(42.0f, 44.5f, 0.25f), new Vector3f(42.0f, 44.3f, 0.25f));
      // Northwards up the stairs, each step proposed at the ground offset the collision gives for the
      // height left behind: a tenth below it, in whole tenths (PlayerMovementCheck.movestep).
      for (int i = 0; i < 40; i++) {
         Vector3f next = new Vector3f(at.x, at.y - 0.2f, (int) ((at.z - 0.1f) * 10.0f) / 10.0f);
         collision.rigCollidables(at.x, at.y, 0, false, false, 0, next);
         collision.moveObject(-1L, next);
         collision.stepSimulation(false, 0.0f);
         at.set(collision.getObjectPosition(-1L));
      }
      // Over the top edge, where the stairs meet the upper floor, and on along it.
      assertTrue(at.y < 38.0f, "y " + at.y);
      assertEquals(3.25f, at.z, 0.01f);
   }

   /** An open door stays open to walkers when the ground under it changes (the cell touches it). */
   @Test
   void anOpenDoorStaysPassableWhenTheGroundChanges() {
      World world = new World(null);
      CollisionManager collision = world.getCollisionManager();
      WallData door = new WallData(1000L, 10, 10, 0, (byte) 0, StructureConstantsEnum.WALL_DOOR_WOODEN, false, (byte) 0, false);
      collision.addStructure(door);
      door.setOpen(true);
      collision.setMayPass(door, true);

      int[][] tiles = new int[4][4];
      for (int[] column : tiles) {
         Arrays.fill(column, (Tiles.Tile.TILE_GRASS.id & 0xFF) << 24 | 10);
      }
      world.getNearTerrainBuffer().tileStrip((short) 8, (short) 8, (short) 4, (short) 4, tiles, null, null);
      door.touch();
      assertEquals(38.0f, walk(collision, new Vector3f(42.0f, 42.0f, 1.0f), new Vector3f(42.0f, 38.0f, 1.0f)).y, 0.05f);
   }

   /** Console showcollidables: WorldRender then draws the player point, the shapes around and the body. */
   @Test
   void showCollidablesDrawsTheAdvancedManagersShapes() {
      World world = new World(null);
      world.setHud(new HeadsUpDisplay(world, null));
      world.getHud().showCollidables(true);
      assertTrue(Options.SHOW_COLLISION_DATA);
      int[] drawn = new int[2];
      for (int walls = 0; walls < 2; walls++) {
         CollisionManager collision = new CollisionManagerAdvanced(world);
         if (walls > 0) {
            collision.addStructure(new WallData(1000L, 10, 10, 0, (byte) 0, StructureConstantsEnum.WALL_SOLID_STONE, false, (byte) 0, false));
         }
         walk(collision, new Vector3f(42.0f, 42.0f, 1.0f), new Vector3f(42.0f, 41.0f, 1.0f));
         Queue queue = new Queue(64, false);
         collision.renderDebug(queue, GLWindow.WIDTH, GLWindow.HEIGHT);
         drawn[walls] = queue.getQueueCount();
      }
      // The player point and body alone, then the wall's shapes as well.
      assertTrue(drawn[0] >= 2 && drawn[1] > drawn[0], drawn[0] + " then " + drawn[1]);
      world.getHud().showCollidables(false);
      assertFalse(Options.SHOW_COLLISION_DATA);
   }
}
