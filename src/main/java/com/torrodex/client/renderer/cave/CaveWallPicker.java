/*
 * Identifies one picked part of a cave tile by its coordinates and wall side, and answers the
 * picker's questions about it: hover name and description, pick id, icon, and which target bits
 * select it. The tile type behind a part comes from the cave buffer at the solid neighbour a wall
 * faces, or from the near terrain buffer for a mine door. The highlight is drawn by copying the
 * given triangles into a vertex buffer that is created on first use and refilled on each later
 * call. pick and preparePick do nothing here.
 */
package com.torrodex.client.renderer.cave;

import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.OutlineColors;
import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.PickableUnit;
import com.torrodex.client.renderer.SubPickableUnit;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.resources.textures.IconLoader;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.mesh.Tiles;

import java.nio.FloatBuffer;
import java.util.List;

/**
 * A picked cave wall, floor or ceiling of one tile. Like TilePicker, but the part is the cave
 * tile's wall side: 0 floor, 1 ceiling, 2 to 5 the walls towards the left, up, right and down
 * neighbours (which are that solid neighbour tile), 6 a mine door, 7 the tile's corner and 8 to
 * 11 the floor borders up, left, down and right.
 */
public final class CaveWallPicker implements PickableUnit {
   private final World world;
   private final int x;
   private final int y;
   private final int wallSide;
   /** The tile's pick triangles of this wall side, drawn as the outline. */
   private final List<CaveTriangle> triangles;
   /**
    * Null until the first renderPicked with triangles; it is then created for three vertices per
    * triangle and reused.
    */
   private VertexBuffer pickedBuffer;

   CaveWallPicker(World world, int x, int y, int wallSide, List<CaveTriangle> triangles) {
      this.world = world;
      this.x = x;
      this.y = y;
      this.wallSide = wallSide;
      this.triangles = triangles;
   }

   /**
    * @return true when other is the same wall of the same tile
    */
   public boolean isSame(CaveWallPicker other) {
      // Compares only position and side; world and triangle list are ignored, so two pickers built
      // separately for the same wall count as the same.
      return other != null && x == other.x && y == other.y && wallSide == other.wallSide;
   }

   /** The tile a wall belongs to: the solid neighbour it faces. */
   private int getWallTileX() {
      // Sides 2 and 4 step one tile along x; every other side, including floors, ceilings, doors,
      // corners and borders, stays on this tile. Example: side 4 at (10, 7) gives x 11.
      return wallSide == 2 ? x - 1 : wallSide == 4 ? x + 1 : x;
   }

   private int getWallTileY() {
      // Sides 3 and 5 step one tile along y. Example: side 3 at (10, 7) gives y 6.
      return wallSide == 3 ? y - 1 : wallSide == 5 ? y + 1 : y;
   }

   private Tiles.Tile getTileType() {
      // A mine door is read from the near terrain buffer at this tile itself; every other side
      // goes through the cave buffer at getWallTileX/Y, so a wall reports the type of the solid
      // neighbour.
      if (wallSide == 6) {
         return world.getNearTerrainBuffer().getTileType(x, y);
      }
      return world.getCaveBuffer().getTileType(getWallTileX(), getWallTileY());
   }

   @Override
   public void getHoverDescription(PickData pickData) {
      if (Options.USE_DEV_DEBUG) {
         // Dev-only lines with coordinates, side, and the cave buffer's adjusted floor and ceiling
         // at this tile.
         pickData.addDevText("x,y = [" + x + "," + y + "] wall side " + wallSide);
         pickData.addDevText("Floor: " + world.getCaveBuffer().getAdjustedFloor(x, y) + " Ceiling: " + world.getCaveBuffer().getAdjustedCeiling(x, y));
      }
      Tiles.Tile type = getTileType();
      // The type may be null; then only the dev lines, if any, are added. The texture resource is
      // passed along with the server connection's dev flag.
      if (type != null) {
         pickData.addDevText(type.getTextureResource(), world.getServerConnection().isDev());
      }
   }

   @Override
   public String getHoverName() {
      Tiles.Tile type = getTileType();
      // Without a tile type the name falls back to "Cave". Sides 2 to 5, and any value not listed,
      // reach the default and read as a wall.
      String name = type == null ? "Cave" : type.getTileName((byte) 0);
      switch (wallSide) {
         case 0:
            return name + " floor";
         case 1:
            return name + " ceiling";
         case 6:
            return "Mine door";
         case 7:
            return "Cave corner";
         case 8:
         case 9:
         case 10:
         case 11:
            return "Cave border";
         default:
            return name + " wall";
      }
   }

   @Override
   public void renderPicked(Queue queue, RenderState renderState, Color color) {
      // Nothing is drawn, and no buffer is created, when there are no triangles.
      if (triangles.isEmpty()) {
         return;
      }
      if (pickedBuffer == null) {
         pickedBuffer = VertexBuffer.create(VertexBuffer.Usage.PICK, triangles.size() * 3, true, false, false, false, false, 0, 0, true, false);
      }
      // Positions are shifted by the render origin, and height (z) goes into the second slot, so
      // each vertex is written as x, height, y.
      float ox = world.getRenderOriginX();
      float oy = world.getRenderOriginY();
      FloatBuffer vertex = pickedBuffer.lock();
      for (CaveTriangle triangle : triangles) {
         vertex.put(triangle.corner0.point.x - ox).put(triangle.corner0.point.z).put(triangle.corner0.point.y - oy);
         vertex.put(triangle.corner1.point.x - ox).put(triangle.corner1.point.z).put(triangle.corner1.point.y - oy);
         vertex.put(triangle.corner2.point.x - ox).put(triangle.corner2.point.z).put(triangle.corner2.point.y - oy);
      }
      pickedBuffer.unlock();
      Primitive prim = queue.reservePrimitive();
      prim.copyStateFrom(renderState);
      prim.type = Primitive.Type.TRIANGLES;
      prim.twosided = true;
      prim.r = color.r;
      prim.g = color.g;
      prim.b = color.b;
      prim.a = color.a;
      // Non-indexed: the count is in triangles, read from the three vertices per triangle written
      // above.
      prim.num = triangles.size();
      prim.index = null;
      prim.vertex = pickedBuffer;
      queue.queue(prim, null);
   }

   @Override
   public long getId() {
      switch (wallSide) {
         case 0:
            // Floor and ceiling both use getTileId(x, y, -1); the ceiling passes false as an extra
            // fourth argument.
            return Tiles.getTileId(x, y, -1);
         case 1:
            return Tiles.getTileId(x, y, -1, false);
         case 6:
            return Tiles.getTileId(x, y, 0);
         case 7:
            return Tiles.getTileCornerId(x, y, 0, (byte) -1);
         case 8:
            return Tiles.getBorderId(x, y, 0, (byte) -1, 0);
         case 9:
            return Tiles.getBorderId(x, y, 0, (byte) -1, 2);
         case 10:
            // Borders 10 and 11 are addressed from the tile below or to the right, with the same
            // last argument as borders 8 and 9 respectively.
            return Tiles.getBorderId(x, y + 1, 0, (byte) -1, 0);
         case 11:
            return Tiles.getBorderId(x + 1, y, 0, (byte) -1, 2);
         default:
            // Walls use the id of the solid neighbour tile they face.
            return Tiles.getTileId(getWallTileX(), getWallTileY(), -1);
      }
   }

   @Override
   public Color getOutlineColor() {
      return OutlineColors.NEUTRAL;
   }

   /**
    * CaveRender.pick draws the pick triangles of whole tiles.
    */
   @Override
   public void pick(Queue queue, boolean subPick) {
   }

   /**
    * Bit 0x1 selects floors, ceilings, walls and doors; bit 0x2 corners and borders.
    */
   @Override
   public boolean targetMatches(int target) {
      // Sides 7 to 11 (the corner and borders) answer to bit 0x2, and all lower sides to bit 0x1;
      // a target with both bits matches every side.
      if (wallSide >= 7) {
         return (target & 0x2) != 0;
      }
      return (target & 0x1) != 0;
   }

   @Override
   public List<SubPickableUnit> getSubPickableUnitList() {
      // No sub-parts; callers receive null, not an empty list.
      return null;
   }

   @Override
   public Texture getIconTexture() {
      return IconLoader.getIcon(getIconId());
   }

   @Override
   public short getIconId() {
      Tiles.Tile type = getTileType();
      // -1 when the tile type is unknown.
      return type == null ? -1 : (short) type.getIconId();
   }

   @Override
   public void preparePick() {
   }
}
