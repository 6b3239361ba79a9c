package com.torrodex.client.game;

import com.torrodex.client.renderer.WorldRender;
import com.torrodex.mesh.Tiles;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Surface terrain around the player, by tile: heights (tile corners), tile types and the listeners
 * told about changes. The near buffer holds every tile, the distant one every step-size'th tile.
 * Samples are kept in a square ring of SIZE by SIZE, indexed by sample coordinate modulo SIZE, so
 * the buffer follows the player without moving data; heights are stored as sent, in tenths.
 */
public abstract class TerrainDataBuffer {
   private static final int SIZE_BITS = 8;
   protected static final int SIZE = 1 << SIZE_BITS;
   protected static final int MASK = SIZE - 1;
   /** Marks a ring slot that holds no sample. */
   private static final int NONE = Integer.MIN_VALUE;

   protected final List<TerrainChangeListener> listeners = new CopyOnWriteArrayList<>();
   protected WorldRender worldRenderer;

   protected final short[] heights = new short[SIZE * SIZE];
   protected final byte[] types = new byte[SIZE * SIZE];
   protected final byte[] tempTypes = new byte[SIZE * SIZE];
   protected final boolean[] hasTempTypes = new boolean[SIZE * SIZE];
   private final int[] heldX = new int[SIZE * SIZE];
   private final int[] heldY = new int[SIZE * SIZE];

   protected TerrainDataBuffer() {
      Arrays.fill(heldX, NONE);
      Arrays.fill(heldY, NONE);
   }

   public void addListener(TerrainChangeListener listener) {
      listeners.add(listener);
   }

   /** The renderer told when terrain normals change. */
   public void setWorldRenderer(WorldRender worldRenderer) {
      this.worldRenderer = worldRenderer;
   }

   /** Tiles between two stored samples: 1 for the near buffer. */
   public abstract int getStepSize();

   /** log2 of getStepSize(). */
   public abstract int getStepBits();

   /** The ring slot of sample sx, sy. */
   protected static int index(int sx, int sy) {
      return (sx & MASK) | (sy & MASK) << SIZE_BITS;
   }

   /** Stores one sample and marks its slot as holding sx, sy. */
   protected void store(int sx, int sy, short height, byte type) {
      int idx = index(sx, sy);
      heights[idx] = height;
      types[idx] = type;
      heldX[idx] = sx;
      heldY[idx] = sy;
   }

   /** True when the ring holds sample sx, sy (and not another one in its slot). */
   protected boolean holds(int sx, int sy) {
      int idx = index(sx, sy);
      return heldX[idx] == sx && heldY[idx] == sy;
   }

   /** Empties every slot. */
   protected void clearSamples() {
      Arrays.fill(heights, (short) 0);
      Arrays.fill(types, (byte) 0);
      Arrays.fill(hasTempTypes, false);
      Arrays.fill(heldX, NONE);
      Arrays.fill(heldY, NONE);
   }

   /** Tells the listeners, and the renderer when heights changed. */
   protected void fireTerrainUpdated(int x0, int y0, int x1, int y1, boolean heightsChanged, boolean rowsReceived) {
      for (TerrainChangeListener listener : listeners) {
         listener.terrainUpdated(x0, y0, x1, y1, heightsChanged, rowsReceived);
      }
      if (heightsChanged && worldRenderer != null) {
         worldRenderer.terrainNormalsUpdated(this);
      }
   }

   private float sampleHeight(int sx, int sy) {
      return heights[index(sx, sy)] / 10.0f;
   }

   /** Height at tile coordinates tx, ty, interpolated between the samples around it. */
   private float heightAtTile(float tx, float ty) {
      float sx = tx / getStepSize();
      float sy = ty / getStepSize();
      int x0 = (int) Math.floor(sx);
      int y0 = (int) Math.floor(sy);
      float fx = sx - x0;
      float fy = sy - y0;
      float h00 = sampleHeight(x0, y0);
      float h10 = sampleHeight(x0 + 1, y0);
      float h01 = sampleHeight(x0, y0 + 1);
      float h11 = sampleHeight(x0 + 1, y0 + 1);
      return (h00 * (1 - fx) + h10 * fx) * (1 - fy) + (h01 * (1 - fx) + h11 * fx) * fy;
   }

   /** Height of the tile corner x, y. */
   public float getHeight(int x, int y) {
      if (getStepBits() == 0) {
         return sampleHeight(x, y);
      }
      return heightAtTile(x, y);
   }

   /** Height at world position x, y, interpolated over the tile. */
   public float getInterpolatedHeight(float x, float y) {
      return heightAtTile(x / 4.0f, y / 4.0f);
   }

   /**
    * Fills normal (3 floats, x, y and up) with the terrain normal at world position x, y, smoothed
    * over a sample on each side.
    */
   public void getNormal(float x, float y, float[] normal) {
      float d = 4.0f * getStepSize();
      float dx = (getInterpolatedHeight(x + d, y) - getInterpolatedHeight(x - d, y)) / (2 * d);
      float dy = (getInterpolatedHeight(x, y + d) - getInterpolatedHeight(x, y - d)) / (2 * d);
      setNormal(-dx, -dy, normal);
   }

   /** Normalises (nx, ny, 1) into normal. */
   protected static void setNormal(float nx, float ny, float[] normal) {
      float len = (float) Math.sqrt(nx * nx + ny * ny + 1.0f);
      normal[0] = nx / len;
      normal[1] = ny / len;
      normal[2] = 1.0f / len;
   }

   public Tiles.Tile getTileType(int x, int y) {
      return Tiles.getTile(getRawType(x, y));
   }

   /** The tile type id as stored. */
   public byte getRawType(int x, int y) {
      return types[index(x >> getStepBits(), y >> getStepBits())];
   }

   /**
    * The type drawn beside a diagonal road on this tile: its temporary type if it has one, else its
    * own.
    */
   public Tiles.Tile getSecondaryType(int x, int y) {
      return hasTempType(x, y) ? getTempTileType(x, y) : getTileType(x, y);
   }

   /** True when a temporary type (e.g. lava of a fire pillar) overrides the tile. */
   public boolean hasTempType(int x, int y) {
      return hasTempTypes[index(x >> getStepBits(), y >> getStepBits())];
   }

   public Tiles.Tile getTempTileType(int x, int y) {
      return Tiles.getTile(tempTypes[index(x >> getStepBits(), y >> getStepBits())]);
   }
}
