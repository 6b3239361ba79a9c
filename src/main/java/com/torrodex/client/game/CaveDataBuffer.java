package com.torrodex.client.game;

import com.torrodex.client.collision.CollisionManager;
import com.torrodex.client.renderer.cave.CaveBufferChangeListener;
import com.torrodex.mesh.Tiles;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.vecmath.Matrix4f;

/**
 * The cave layer (-1) around the player: per tile a floor and a ceiling height, a type and extra
 * data, filled by the server's cave strips. A tile arrives as one int: type id in bits 24-31, the
 * ceiling's height over the floor in tenths (unsigned) in bits 16-23 and the floor height in
 * tenths (signed) in bits 0-15; heights belong to the tile's north-west corner. Like the surface
 * buffers, the tiles are kept in a square ring indexed by tile coordinate modulo SIZE.
 */
public final class CaveDataBuffer {
   private static final int SIZE_BITS = 8;
   private static final int SIZE = 1 << SIZE_BITS;
   private static final int MASK = SIZE - 1;
   private static final int NONE = Integer.MIN_VALUE;

   private final List<CaveBufferChangeListener> listeners = new CopyOnWriteArrayList<>();
   private final World world;
   private final short[] floors = new short[SIZE * SIZE];
   private final short[] ceilings = new short[SIZE * SIZE];
   private final byte[] types = new byte[SIZE * SIZE];
   private final byte[] extras = new byte[SIZE * SIZE];
   private final short[] waterHeights = new short[SIZE * SIZE];
   private final byte[] tempTypes = new byte[SIZE * SIZE];
   private final boolean[] hasTempTypes = new boolean[SIZE * SIZE];
   private final boolean[] tempTypesChanged = new boolean[SIZE * SIZE];
   private final int[] heldX = new int[SIZE * SIZE];
   private final int[] heldY = new int[SIZE * SIZE];

   public CaveDataBuffer(World world) {
      this.world = world;
      Arrays.fill(heldX, NONE);
      Arrays.fill(heldY, NONE);
   }

   private static int index(int x, int y) {
      return (x & MASK) | (y & MASK) << SIZE_BITS;
   }

   private boolean holds(int x, int y) {
      int idx = index(x, y);
      return heldX[idx] == x && heldY[idx] == y;
   }

   public void addCaveBufferListener(CaveBufferChangeListener listener) {
      listeners.add(listener);
   }

   /**
    * Stores a strip of w by h tiles at xStart, yStart (tiles[x][y], waterHeights[x][y] in tenths,
    * extra[x][y]) and tells the listeners; the collision manager then adds or removes the cave
    * walls on the strip's tile borders. waterHeights and extra may be null.
    */
   public void tileStrip(short xStart, short yStart, short w, short h, int[][] tiles, short[][] waterHeights,
         byte[][] extra) {
      for (int x = 0; x < w; x++) {
         for (int y = 0; y < h; y++) {
            int tile = tiles[x][y];
            int idx = index(xStart + x, yStart + y);
            floors[idx] = (short) tile;
            ceilings[idx] = (short) (floors[idx] + ((tile >>> 16) & 0xFF));
            types[idx] = (byte) (tile >>> 24);
            extras[idx] = extra == null ? 0 : extra[x][y];
            this.waterHeights[idx] = waterHeights == null ? 0 : waterHeights[x][y];
            heldX[idx] = xStart + x;
            heldY[idx] = yStart + y;
         }
      }
      for (CaveBufferChangeListener listener : listeners) {
         listener.caveChanged(xStart, yStart, xStart + w - 1, yStart + h - 1, true);
      }
      // A strip changes the north and west walls of its own tiles and of the row and column
      // just past it.
      CollisionManager collisionManager = world.getCollisionManager();
      for (int x = xStart; x <= xStart + w; x++) {
         for (int y = yStart; y <= yStart + h; y++) {
            collisionManager.addOrRemoveCaveWall(this, x, y);
         }
      }
   }

   public Tiles.Tile getTileType(int x, int y) {
      return Tiles.getTile(types[index(x, y)]);
   }

   /** True when a temporary type (e.g. lava of a fire pillar) overrides the tile. */
   public boolean hasTempType(int x, int y) {
      return hasTempTypes[index(x, y)];
   }

   public Tiles.Tile getTileTempType(int x, int y) {
      return Tiles.getTile(tempTypes[index(x, y)]);
   }

   /** Sets a temporary type over the tile; -1 removes it. */
   public void putTempType(int x, int y, byte type) {
      int idx = index(x, y);
      hasTempTypes[idx] = type != -1;
      tempTypes[idx] = type;
   }

   public boolean hasTempTypesChanged(int x, int y) {
      return tempTypesChanged[index(x, y)];
   }

   public void setTempTypesChanged(int x, int y, boolean changed) {
      tempTypesChanged[index(x, y)] = changed;
   }

   /** The tile's extra byte: a tile type id drawn instead of the cave type, or 0. */
   public byte getExtra(int x, int y) {
      return extras[index(x, y)];
   }

   public short getRawFloor(int x, int y) {
      return floors[index(x, y)];
   }

   public short getRawCeiling(int x, int y) {
      return ceilings[index(x, y)];
   }

   /** Floor height of the tile corner x, y. */
   public float getAdjustedFloor(int x, int y) {
      return floors[index(x, y)] / 10.0f;
   }

   /** Ceiling height of the tile corner x, y. */
   public float getAdjustedCeiling(int x, int y) {
      return ceilings[index(x, y)] / 10.0f;
   }

   public float getHeight(int x, int y) {
      return getAdjustedFloor(x, y);
   }

   public float getInterpolatedFloor(float x, float y) {
      return interpolate(floors, x / 4.0f, y / 4.0f);
   }

   public float getInterpolatedCeiling(float x, float y) {
      return interpolate(ceilings, x / 4.0f, y / 4.0f);
   }

   /** Floor height at x, y continued beyond the tile on the given wall side. */
   public float getExtrapolatedFloor(float x, float y, int wallSide) {
      // The tile is found from a point moved one unit inwards from the side's strip (8 north, 9 west,
      // 10 south, 11 east, 7 the north-west corner); the floor plane of that tile is continued.
      float xIn = x;
      float yIn = y;
      if (wallSide == 8 || wallSide == 7) {
         yIn += 1.0f;
      } else if (wallSide == 10) {
         yIn -= 1.0f;
      }
      if (wallSide == 9 || wallSide == 7) {
         xIn += 1.0f;
      } else if (wallSide == 11) {
         xIn -= 1.0f;
      }
      int tileX = (int) Math.floor(xIn / 4.0f);
      int tileY = (int) Math.floor(yIn / 4.0f);
      float fx = x / 4.0f - tileX;
      float fy = y / 4.0f - tileY;
      float h00 = getAdjustedFloor(tileX, tileY);
      float h10 = getAdjustedFloor(tileX + 1, tileY);
      float h01 = getAdjustedFloor(tileX, tileY + 1);
      float h11 = getAdjustedFloor(tileX + 1, tileY + 1);
      return (h00 * (1 - fx) + h10 * fx) * (1 - fy) + (h01 * (1 - fx) + h11 * fx) * fy;
   }

   /** How much the tile's corners are roughened: the same everywhere. */
   public float getNoisyTile(int x, int y) {
      return 1.0f;
   }

   public void getNormal(float x, float y, float[] normal) {
      float tx = x / 4.0f;
      float ty = y / 4.0f;
      int x0 = (int) Math.floor(tx);
      int y0 = (int) Math.floor(ty);
      float fx = tx - x0;
      float fy = ty - y0;
      float h00 = getAdjustedFloor(x0, y0);
      float h10 = getAdjustedFloor(x0 + 1, y0);
      float h01 = getAdjustedFloor(x0, y0 + 1);
      float h11 = getAdjustedFloor(x0 + 1, y0 + 1);
      float nx = -((h10 - h00) * (1 - fy) + (h11 - h01) * fy) / 4.0f;
      float ny = -((h01 - h00) * (1 - fx) + (h11 - h10) * fx) / 4.0f;
      float len = (float) Math.sqrt(nx * nx + ny * ny + 1.0f);
      normal[0] = nx / len;
      normal[1] = ny / len;
      normal[2] = 1.0f / len;
   }

   /** The side (0-3) of the tile that opens to the surface, or -1. */
   public int getCaveEntranceBorder(int x, int y) {
      // An exit tile opens on the side opposite its open cave neighbour: 0 south, 1 east, 2 north,
      // 3 west.
      if (getTileType(x, y) != Tiles.Tile.TILE_CAVE_EXIT) {
         return -1;
      }
      if (getTileType(x, y - 1) == Tiles.Tile.TILE_CAVE) {
         return 0;
      }
      if (getTileType(x - 1, y) == Tiles.Tile.TILE_CAVE) {
         return 1;
      }
      if (getTileType(x, y + 1) == Tiles.Tile.TILE_CAVE) {
         return 2;
      }
      if (getTileType(x + 1, y) == Tiles.Tile.TILE_CAVE) {
         return 3;
      }
      return -1;
   }

   public boolean isOnExitTile(int x, int y) {
      return getTileType(x, y) == Tiles.Tile.TILE_CAVE_EXIT || getTileType(x - 1, y) == Tiles.Tile.TILE_CAVE_EXIT
            || getTileType(x, y - 1) == Tiles.Tile.TILE_CAVE_EXIT || getTileType(x - 1, y - 1) == Tiles.Tile.TILE_CAVE_EXIT;
   }

   public boolean isOnExitBorder(int x, int y) {
      // The corner x, y is on the opening side of one of the four tiles around it.
      return isOnOpening(x, y, 2, 3) || isOnOpening(x - 1, y, 2, 1) || isOnOpening(x, y - 1, 0, 3)
            || isOnOpening(x - 1, y - 1, 0, 1);
   }

   /** True when the buffer holds the tile at world position x, y. */
   public boolean isValid(float x, float y) {
      return holds((int) Math.floor(x / 4.0f), (int) Math.floor(y / 4.0f));
   }

   /** True when the player stands in water. */
   public boolean isInWater() {
      int idx = index(world.getPlayerCurrentTileX(), world.getPlayerCurrentTileY());
      return world.getPlayer().getPos().getH() < waterHeights[idx] / 10.0f;
   }

   /** A key of the tile, the same for the same tile: x in the low 16 bits, y above. */
   public int getOffset(int x, int y) {
      return (x & 0xFFFF) | y << 16;
   }

   public boolean shouldHaveNorthWall(int x, int y) {
      return needsWall(x, y, x, y - 1, 2, 0);
   }

   public boolean shouldHaveWestWall(int x, int y) {
      return needsWall(x, y, x - 1, y, 3, 1);
   }

   /**
    * The matrix for a tile's ceiling box: none, since the box already spans the ceiling's lowest
    * to highest corner.
    */
   public Matrix4f getSlopeMatrix() {
      Matrix4f mat = new Matrix4f();
      mat.setIdentity();
      return mat;
   }

   /** Bends a tile-local box to the slope of the tile's north or west wall. */
   public Matrix4f getSlopeMatrix(int x, int y, boolean north) {
      Matrix4f mat = new Matrix4f();
      mat.setIdentity();
      // Height change per unit along the 4-unit border, following the ceiling.
      if (north) {
         mat.m10 = (getAdjustedCeiling(x + 1, y) - getAdjustedCeiling(x, y)) / 4.0f;
      } else {
         mat.m12 = (getAdjustedCeiling(x, y + 1) - getAdjustedCeiling(x, y)) / 4.0f;
      }
      return mat;
   }

   private float interpolate(short[] heights, float tx, float ty) {
      int x0 = (int) Math.floor(tx);
      int y0 = (int) Math.floor(ty);
      float fx = tx - x0;
      float fy = ty - y0;
      float h00 = heights[index(x0, y0)];
      float h10 = heights[index(x0 + 1, y0)];
      float h01 = heights[index(x0, y0 + 1)];
      float h11 = heights[index(x0 + 1, y0 + 1)];
      return ((h00 * (1 - fx) + h10 * fx) * (1 - fy) + (h01 * (1 - fx) + h11 * fx) * fy) / 10.0f;
   }

   /** True when tile x, y is an exit opening on one of the two sides. */
   private boolean isOnOpening(int x, int y, int side, int side2) {
      int border = getCaveEntranceBorder(x, y);
      return border == side || border == side2;
   }

   /**
    * A wall stands between tile x, y and its neighbour when one is open and the other solid,
    * except across an exit's opening: side is the neighbour's direction seen from the tile,
    * otherSide the tile's seen from the neighbour.
    */
   private boolean needsWall(int x, int y, int nx, int ny, int side, int otherSide) {
      boolean solid = Tiles.isSolidCave(getTileType(x, y));
      if (solid == Tiles.isSolidCave(getTileType(nx, ny))) {
         return false;
      }
      return solid ? getCaveEntranceBorder(nx, ny) != otherSide : getCaveEntranceBorder(x, y) != side;
   }
}
