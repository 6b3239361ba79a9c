package com.torrodex.client.game;

import com.torrodex.client.renderer.WorldRender;
import com.torrodex.mesh.Tiles;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Surface terrain around the player, by tile: heights (tile corners), tile types and the listeners
 * told about changes. The near buffer holds every tile, the distant one every step-size'th tile.
 */
public abstract class TerrainDataBuffer {
   protected final List<TerrainChangeListener> listeners = new CopyOnWriteArrayList<>();
   protected WorldRender worldRenderer;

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

   /** Height of the tile corner x, y. */
   public float getHeight(int x, int y) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Height at world position x, y, interpolated over the tile. */
   public float getInterpolatedHeight(float x, float y) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Fills normal (3 floats) with the terrain normal at world position x, y. */
   public void getNormal(float x, float y, float[] normal) {
      throw new UnsupportedOperationException("not written yet");
   }

   public Tiles.Tile getTileType(int x, int y) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** The tile type id as stored. */
   public byte getRawType(int x, int y) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** The type drawn under a tile whose own texture is partial (e.g. trees or roads). */
   public Tiles.Tile getSecondaryType(int x, int y) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** True when a temporary type (e.g. lava of a fire pillar) overrides the tile. */
   public boolean hasTempType(int x, int y) {
      throw new UnsupportedOperationException("not written yet");
   }

   public Tiles.Tile getTempTileType(int x, int y) {
      throw new UnsupportedOperationException("not written yet");
   }
}
