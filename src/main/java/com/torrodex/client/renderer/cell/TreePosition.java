package com.torrodex.client.renderer.cell;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.model.ModelResourceLoader;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.mesh.Tiles;

import java.nio.FloatBuffer;
import java.util.Locale;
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
   private Tiles.Tile type;
   private byte data;
   /** Width and height of the billboard at scale 1, in metres. */
   private float width;
   private float height;
   /** Left edge of this kind's column in its billboard atlas, and the column width (u). */
   private float u0;
   private float du;
   private float rotation;
   private float sway;
   private ModelResourceWrapper model;
   private final Matrix modelMatrix = new Matrix();

   public TreePosition(World world, SurfaceCell cell) {
      this.world = world;
      this.cell = cell;
   }

   /**
    * Places the tree on tile (tileX, tileY) from the tile-seeded random. Returns true when its
    * billboard vertices changed; force re-initialises even an unchanged tile.
    */
   public boolean init(Random random, int tileX, int tileY, boolean force) {
      Tiles.Tile newType = world.getNearTerrainBuffer().getTileType(tileX, tileY);
      byte newData = world.getNearTerrainBuffer().getData(tileX, tileY);
      if (!force && model != null && newType == type && newData == data && tileX == this.tileX && tileY == this.tileY) {
         return false;
      }
      this.tileX = tileX;
      this.tileY = tileY;
      type = newType;
      data = newData;
      // Trees are ids x0-x3 and bushes x4-x5 of each tile row (grass, mycelium, tundra).
      int kind = type.getIntId() % 10;
      boolean bush = type.isBush();
      u0 = bush ? (kind - 4) / 2.0f : kind / 4.0f;
      du = bush ? 0.5f : 0.25f;
      width = bush ? 2.0f : 6.0f;
      height = bush ? 1.5f : 10.0f;
      // The age (bits 4-7 of the tile data) grows the plant from half to full size.
      float age = ((data >> 4) & 0xF) / 15.0f;
      scaleX = (0.5f + age * 0.5f) * (0.9f + random.nextFloat() * 0.2f);
      scaleY = (0.5f + age * 0.5f) * (0.9f + random.nextFloat() * 0.2f);
      x = tileX * 4 + 1.0f + random.nextFloat() * 2.0f;
      y = tileY * 4 + 1.0f + random.nextFloat() * 2.0f;
      h = world.getNearTerrainBuffer().getInterpolatedHeight(x, y);
      rotation = random.nextFloat() * (float) (Math.PI * 2);
      float radius = width * 0.5f * scaleX;
      volume.set(x - radius, h, y - radius, x + radius, h + height * scaleY, y + radius);
      String name = type.getTileName(data).toLowerCase(Locale.ENGLISH).split(" ")[0];
      model = ModelResourceLoader.getModel((bush ? "model.bush." : "model.tree.") + name);
      world.getCollisionManager().removeTree(this);
      world.getCollisionManager().addTree(this);
      cell.treeVolumeChanged();
      return true;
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
      return type.isBush() ? 0.5f : 0.3f;
   }

   public float getCollideHeight() {
      return height * scaleY;
   }

   /**
    * False for trees and bushes the player can walk through.
    */
   public boolean willCollide() {
      return type.isTree();
   }

   /**
    * Writes a billboard facing the player into the buffer; returns the number of vertices.
    */
   public int prepareBillboard(FloatBuffer buffer) {
      float dx = world.getPlayerPosX() - x;
      float dy = world.getPlayerPosY() - y;
      float length = (float) Math.sqrt(dx * dx + dy * dy);
      if (length == 0) {
         dx = 1;
         length = 1;
      }
      // Across the view direction, its front (counter-clockwise) face towards the player.
      return putQuad(buffer, dy / length, -dx / length);
   }

   /**
    * Writes two crossed billboards, each with a front face on both sides, into the buffer; returns
    * the number of vertices.
    */
   public int prepareBillboardCross(FloatBuffer buffer) {
      float c = (float) Math.cos(rotation);
      float s = (float) Math.sin(rotation);
      return putQuad(buffer, c, s) + putQuad(buffer, -c, -s) + putQuad(buffer, -s, c) + putQuad(buffer, s, -c);
   }

   /**
    * Two triangles standing on the tree's foot along the horizontal direction (ax, ay); each
    * vertex is position (x, h, y from the render origin), up normal, white, atlas coordinate.
    */
   private int putQuad(FloatBuffer buffer, float ax, float ay) {
      float halfWidth = width * 0.5f * scaleX;
      float top = h + height * scaleY;
      float px = x - world.getRenderOriginX();
      float py = y - world.getRenderOriginY();
      float[][] corners = {{-1, h, 0}, {1, h, 1}, {1, top, 1}, {-1, h, 0}, {1, top, 1}, {-1, top, 0}};
      for (float[] corner : corners) {
         buffer.put(px + ax * halfWidth * corner[0]).put(corner[1]).put(py + ay * halfWidth * corner[0]);
         buffer.put(0).put(1).put(0);
         buffer.put(1).put(1).put(1).put(1);
         buffer.put(u0 + du * corner[2]).put(corner[1] == h ? 1 : 0);
      }
      return corners.length;
   }

   /**
    * Draws the tree model.
    */
   public void renderPretty(Queue queue, RenderState state, ModelRenderMode mode, TriangleMesh.LODLevel lodLevel) {
      if (model == null || !model.isLoaded()) {
         return;
      }
      modelMatrix.fromTranslationRotationAndNonUniformScale(x - world.getRenderOriginX(), h, y - world.getRenderOriginY(), sway,
            rotation, sway * 0.5f, scaleX, scaleY, scaleX);
      model.render(queue, modelMatrix, null, null, null, null, state != null ? state : RenderState.RENDERSTATE_DEFAULT, mode, 0,
            0f, lodLevel);
   }

   /**
    * Advances the sway.
    */
   public void tick() {
      // The wind grid has one node per cell of 16 tiles; a full gust leans a tree about 3 degrees.
      sway = world.getWeather().wind.getNode(tileX >> 4, tileY >> 4).getTreePow(1.0f) * 0.05f;
   }

   @Override
   public int compareTo(TreePosition other) {
      return Float.compare(distanceToPlayer(), other.distanceToPlayer());
   }

   private float distanceToPlayer() {
      float dx = world.getPlayerPosX() - x;
      float dy = world.getPlayerPosY() - y;
      return dx * dx + dy * dy;
   }
}
