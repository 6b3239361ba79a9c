package com.torrodex.client.renderer.cell;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;
import com.torrodex.client.resources.textures.Texture;

import java.nio.FloatBuffer;
import java.util.Random;

/**
 * The tree or bush of one tile of a surface cell: a seeded random placement, scale and height,
 * drawn far away as billboards (six vertices per quad into the cell's buffer) and near as a model
 * that sways. Trees sort by distance for drawing. The two textures hold the billboard atlases of
 * the current season.
 */
public final class TreePosition implements Comparable<TreePosition> {
   public static Texture treeTexture;
   public static Texture bushTexture;

   private final World world;
   private final SurfaceCell cell;
   private final Volume volume = new Volume();
   private int tileX;
   private int tileY;
   private float x;
   private float y;
   private float h;
   private float scaleX;
   private float scaleY;

   public TreePosition(World world, SurfaceCell cell) {
      this.world = world;
      this.cell = cell;
   }

   /**
    * Places the tree on tile (tileX, tileY) from the tile-seeded random. Returns true when its
    * billboard vertices changed; force re-initialises even an unchanged tile.
    */
   public boolean init(Random random, int tileX, int tileY, boolean force) {
      throw new UnsupportedOperationException("not written yet");
   }

   public int getTileX() {
      return tileX;
   }

   public int getTileY() {
      return tileY;
   }

   public Volume getVolume() {
      return volume;
   }

   public float getX() {
      return x;
   }

   public float getY() {
      return y;
   }

   public float getH() {
      return h;
   }

   public float getScaleX() {
      return scaleX;
   }

   public float getScaleY() {
      return scaleY;
   }

   /**
    * Trunk radius at scale 1.
    */
   public float getBaseRadius() {
      throw new UnsupportedOperationException("not written yet");
   }

   public float getCollideHeight() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * False for trees and bushes the player can walk through.
    */
   public boolean willCollide() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Writes a billboard facing the player into the buffer; returns the number of vertices.
    */
   public int prepareBillboard(FloatBuffer buffer) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Writes two crossed billboards into the buffer; returns the number of vertices.
    */
   public int prepareBillboardCross(FloatBuffer buffer) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Draws the tree model.
    */
   public void renderPretty(Queue queue, RenderState state, ModelRenderMode mode, TriangleMesh.LODLevel lodLevel) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Advances the sway.
    */
   public void tick() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public int compareTo(TreePosition other) {
      throw new UnsupportedOperationException("not written yet");
   }
}
