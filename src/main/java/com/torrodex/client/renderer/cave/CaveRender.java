package com.torrodex.client.renderer.cave;

import com.torrodex.client.game.TerrainChangeListener;
import com.torrodex.client.game.World;
import com.torrodex.client.job.Job;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.HitNamesData;
import com.torrodex.client.renderer.PickableUnit;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.terrain.weather.SkyOcclusion;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders and picks the cave layer from the cave tiles around the player. As a Job it draws the
 * caves into the Queue it is scheduled with.
 *
 * The tiles within RANGE of the player each have a CaveTileData, kept in a GRID x GRID ring by
 * tile coordinate modulo GRID, so a slot is rebuilt only when the player's move brings a new tile
 * into it. Cave and surface changes mark the tiles they cover dirty.
 */
public final class CaveRender implements Job, CaveBufferChangeListener, TerrainChangeListener {
   private static final int GRID = 32;
   private static final int MASK = GRID - 1;
   /** Tiles on each side of the player that are built; 2 * RANGE + 1 must not exceed GRID. */
   private static final int RANGE = 12;
   /** Tiles on each side of the player whose walls can be picked. */
   private static final int PICK_RANGE = 8;

   private final World world;
   private final CaveTileData[][] tiles = new CaveTileData[GRID][GRID];
   private int xPlayerTile;
   private int yPlayerTile;

   public CaveRender(World world) {
      this.world = world;
      for (int x = 0; x < GRID; x++) {
         for (int y = 0; y < GRID; y++) {
            tiles[x][y] = new CaveTileData(world);
         }
      }
      world.getCaveBuffer().addCaveBufferListener(this);
      world.getNearTerrainBuffer().addListener(this);
   }

   private CaveTileData getTile(int x, int y) {
      return tiles[x & MASK][y & MASK];
   }

   /**
    * Draws the built tiles that are in the queue's frustum.
    */
   @Override
   public void execute(Object arg) {
      Queue queue = (Queue) arg;
      for (int x = xPlayerTile - RANGE; x <= xPlayerTile + RANGE; x++) {
         for (int y = yPlayerTile - RANGE; y <= yPlayerTile + RANGE; y++) {
            CaveTileData tile = getTile(x, y);
            if (tile.isAt(x, y)) {
               tile.render(queue, world.getCellRenderer().findCellFromTile(x, y, -1));
            }
         }
      }
   }

   /**
    * Brings every tile around the player up to date; tiles that moved or changed are rebuilt.
    */
   public void prepareRender() {
      xPlayerTile = world.getPlayerCurrentTileX();
      yPlayerTile = world.getPlayerCurrentTileY();
      for (int x = xPlayerTile - RANGE; x <= xPlayerTile + RANGE; x++) {
         for (int y = yPlayerTile - RANGE; y <= yPlayerTile + RANGE; y++) {
            getTile(x, y).prepareRender(x, y);
         }
      }
   }

   /**
    * Marks every cave tile for rebuilding.
    */
   public void setAllDirty() {
      for (CaveTileData[] column : tiles) {
         for (CaveTileData tile : column) {
            tile.setDirty();
         }
      }
   }

   @Override
   public void caveChanged(int x0, int y0, int x1, int y1, boolean heightsChanged) {
      setDirtyIfCovers(x0, y0, x1, y1);
   }

   /**
    * Exit ceilings follow the surface heights, so surface changes rebuild the tiles below them.
    */
   @Override
   public void terrainUpdated(int x0, int y0, int x1, int y1, boolean heightsChanged, boolean rowsReceived) {
      setDirtyIfCovers(x0, y0, x1, y1);
   }

   private void setDirtyIfCovers(int x0, int y0, int x1, int y1) {
      for (CaveTileData[] column : tiles) {
         for (CaveTileData tile : column) {
            tile.setDirtyIfCovers(x0, y0, x1, y1);
         }
      }
   }

   /**
    * Quick test whether the surface may be seen from the caves: a cave exit in view.
    */
   public boolean isTerrainVisible(Frustum frustum) {
      for (int x = xPlayerTile - RANGE; x <= xPlayerTile + RANGE; x++) {
         for (int y = yPlayerTile - RANGE; y <= yPlayerTile + RANGE; y++) {
            CaveTileData tile = getTile(x, y);
            if (tile.isAt(x, y) && tile.isCaveExit() && tile.isVisible(frustum)) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * An exit in view that opens to the surface, seen from inside.
    */
   public boolean isTerrainReallyVisible(Frustum frustum) {
      return isExitVisible(frustum, false);
   }

   /**
    * An exit in view that opens to the surface, seen from outside.
    */
   public boolean isCaveReallyVisible(Frustum frustum) {
      return isExitVisible(frustum, true);
   }

   private boolean isExitVisible(Frustum frustum, boolean fromOutside) {
      for (int x = xPlayerTile - RANGE; x <= xPlayerTile + RANGE; x++) {
         for (int y = yPlayerTile - RANGE; y <= yPlayerTile + RANGE; y++) {
            CaveTileData tile = getTile(x, y);
            if (tile.isAt(x, y) && tile.isCaveExitVisible(frustum, fromOutside)) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Draws the pick triangles of the tiles near the player that are in the queue's frustum; the
    * caller has pushed the cave name.
    */
   public void pick(Queue queue) {
      for (int x = xPlayerTile - PICK_RANGE; x <= xPlayerTile + PICK_RANGE; x++) {
         for (int y = yPlayerTile - PICK_RANGE; y <= yPlayerTile + PICK_RANGE; y++) {
            CaveTileData tile = getTile(x, y);
            if (tile.isAt(x, y) && tile.isVisible(queue.getFrustum())) {
               tile.pick(queue);
            }
         }
      }
   }

   /**
    * Reads x, y and wall side of a cave pick chunk.
    */
   public PickableUnit getPickedWall(HitNamesData hitNames) {
      int x = hitNames.next();
      int y = hitNames.next();
      int wallSide = hitNames.next();
      List<CaveTriangle> triangles = new ArrayList<>();
      CaveTileData tile = getTile(x, y);
      if (tile.isAt(x, y)) {
         tile.addTrianglesFor(x, y, wallSide, triangles);
      }
      return new CaveWallPicker(world, x, y, wallSide, triangles);
   }

   /**
    * Draws the cave geometry into the sky-occlusion map with the occlusion map's cave program.
    */
   public void renderSkyOcclusion(Queue queue) {
      int first = queue.getQueueCount();
      execute(queue);
      Program caveProgram = SkyOcclusion.getInstance().getCaveProgram();
      Primitive[] primitives = queue.getQueue();
      for (int i = first; i < queue.getQueueCount(); i++) {
         primitives[i].program = caveProgram;
         primitives[i].bindings = null;
         primitives[i].materialInstance = null;
      }
   }
}
