/*
 * Makes one terrain tile, or one of its north border, west border or corner strips, pickable,
 * hoverable and outlinable. Each instance holds a tile coordinate and a section number (0 main, 1
 * north border, 2 west border, 3 corner, as the constants below name them). It reads tile type,
 * data and heights from the world on every call and caches none of them. Hover text comes from
 * suffix helpers, each gated by the player's skill against the tile distance. renderTile builds
 * the triangles used both by the static colour pick pass and by the highlight drawn in
 * renderPicked.
 */
package com.torrodex.client.renderer;

import com.torrodex.client.game.World;
import com.torrodex.client.game.inventory.InventoryMetaItem;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.resources.textures.IconLoader;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.ColorPicker;
import com.torrodex.mesh.FieldData;
import com.torrodex.mesh.FoliageAge;
import com.torrodex.mesh.GrassData;
import com.torrodex.mesh.Tiles;
import com.torrodex.shared.util.ItemTypeUtilites;

import java.nio.FloatBuffer;
import java.util.List;

public final class TilePicker implements PickableUnit
{
   private static final int TILE_MAIN = 0;
   private static final int NORTH_BORDER = 1;
   private static final int WEST_BORDER = 2;
   private static final int TILE_CORNER = 3;
   /**
    * Count of section values, 0 to 3, that a caller may pass.
    */
   static final int TILE_PICK_SECTIONS = 4;
   /**
    * Equals the 0.2 inset and half strip width that renderTile writes as literals.
    */
   private static final float PICK_WIDTH = 0.2F;
   private static final String HOVER_NAME_TILE_CORNER = "Tile corner";
   private final World world;
   private final int x;
   private final int y;
   /**
    * Always 0 as constructed; passed into the corner and border ids built in getId.
    */
   private final int heightOffset;
   private final int section;
   /**
    * Owned by this picker and refilled on every renderPicked call; it holds position-only
    * vertices, because renderTile skips colour when picked is true.
    */
   private final VertexBuffer pickedBuffer;

   TilePicker(final World world, final int x, final int y, final int section) {
      this.world = world;
      this.x = x;
      this.y = y;
      this.section = section;
      this.heightOffset = 0;
      this.pickedBuffer = VertexBuffer.create(VertexBuffer.Usage.PICK, 96, true, false, false, false, false, 0, 0, true, false);
   }

   // Tile distance to the player; borders count one further when viewed from the far side.
   private int getDistance() {
      int playerX = this.world.getPlayerCurrentTileX();
      int playerY = this.world.getPlayerCurrentTileY();
      int distX = Math.abs(playerX - this.x);
      int distY = Math.abs(playerY - this.y);
      int dist = Math.max(distX, distY);
      // Example: tile (8,7), section 1, player at (10,9): max(2,2) gives 2, and playerY 9 > 7
      // raises it to 3.
      if (this.section == 1 && playerY > this.y) {
         ++dist;
      }
      else if (this.section == 2 && playerX > this.x) {
         ++dist;
      }
      return dist;
   }

   @Override
   public String getHoverName() {
      String suffix = "";
      final Tiles.Tile type = this.world.getNearTerrainBuffer().getTileType(this.x, this.y);
      final byte data = this.world.getNearTerrainBuffer().getData(this.x, this.y);
      final InventoryMetaItem active = this.world.getHud().getSourceItem();
      String customSuffix = null;
      boolean isSlopeShown = false;
      // An active item that shows slopes takes precedence over the field, tree, bush and grass
      // suffixes; isSlopeShown then stops the dev branch below from appending the slope twice.
      if (active != null && ItemTypeUtilites.doesShowSlopes(active.getTypeBits())) {
         isSlopeShown = true;
         customSuffix = this.getSlopeSuffix(false);
      }
      else if (type != Tiles.Tile.TILE_FIELD && type != Tiles.Tile.TILE_FIELD2) {
         if (type.isTree()) {
            customSuffix = this.getTreeSuffix(type, data);
         }
         else if (type.isBush()) {
            customSuffix = this.getTreeSuffix(type, data);
         }
         else if (type == Tiles.Tile.TILE_GRASS) {
            customSuffix = this.getGrassSuffix(data);
         }
      }
      else {
         customSuffix = this.getFieldSuffix(type, data);
      }
      // On a dev connection the slope is appended with isDev true, which skips the digging skill
      // check in getSlopeSuffix; a null slope leaves the suffix unchanged or empty.
      if (customSuffix != null) {
         suffix = customSuffix;
         if (!isSlopeShown && this.world.getServerConnection().isDev()) {
            final String suffix2 = this.getSlopeSuffix(true);
            if (suffix2 != null) {
               suffix = suffix + " " + suffix2;
            }
         }
      }
      else if (this.world.getServerConnection().isDev()) {
         suffix = this.getSlopeSuffix(true);
         if (suffix == null) {
            suffix = "";
         }
      }
      // Only the main section shows the tile type's own name; corner and border strips get fixed
      // labels.
      if (this.section == 0) {
         return type.getTileName(data) + suffix;
      }
      if (this.section == 3) {
         return "Tile corner" + suffix;
      }
      return "Tile border" + suffix;
   }

   @Override
   public void getHoverDescription(final PickData pd) {
      final Tiles.Tile type = this.world.getNearTerrainBuffer().getTileType(this.x, this.y);
      this.world.getNearTerrainBuffer().getData(this.x, this.y);
      // Every block below uses the same gate: distance times 15 must be below gardening skill, so
      // at distance 2 the skill must exceed 30. A tile matching several blocks gets each block's
      // text in turn.
      if (type.isGrass() || type == Tiles.Tile.TILE_MYCELIUM) {
         final int dist = this.getDistance();
         float skill = this.world.getPlayer().getSkillSet().getSkillValue("gardening");
         if (dist * 15 < skill) {
            this.addGrassDescription(pd);
         }
      }
      if (type == Tiles.Tile.TILE_LAWN) {
         final int dist = this.getDistance();
         float skill = this.world.getPlayer().getSkillSet().getSkillValue("gardening");
         if (dist * 15 < skill) {
            pd.addText("The lawn is neatly trimmed.");
         }
      }
      if ((type.isTree() || type.isBush()) && !type.isTundra()) {
         final int dist = this.getDistance();
         float skill = this.world.getPlayer().getSkillSet().getSkillValue("gardening");
         if (dist * 15 < skill) {
            this.addTreeGrassDescription(pd);
         }
      }
      if (Options.USE_DEV_DEBUG) {
         // Tile coordinates times 4 give world units, the same scale renderTile uses for geometry.
         pd.addDevText("x,y = [" + this.x + "," + this.y + "] world = [" + this.x * 4 + "," + this.y * 4 + "]");
         pd.addDevText(this.world.getCellRenderer().findCell(this.x * 4, this.y * 4, 1).toString());
         // Surface and cave heights are listed only for the corner section.
         if (this.section == 3) {
            pd.addDevText("Surface: " + this.world.getNearTerrainBuffer().getHeight(this.x, this.y));
            pd.addDevText("Ceiling: " + this.world.getCaveBuffer().getAdjustedCeiling(this.x, this.y));
            pd.addDevText("Floor: " + this.world.getCaveBuffer().getAdjustedFloor(this.x, this.y));
         }
      }
      pd.addDevText(type.getTextureResource(), this.world.getServerConnection().isDev());
   }

   private void addGrassDescription(final PickData pd) {
      final Tiles.Tile type = this.world.getNearTerrainBuffer().getTileType(this.x, this.y);
      final byte data = this.world.getNearTerrainBuffer().getData(this.x, this.y);
      final String grassName = type.getTileName(data).toLowerCase();
      // Only the four listed stages give text; any other stage leaves the string empty, and
      // nothing is added.
      final GrassData.GrowthStage growthStage = GrassData.GrowthStage.decodeTileData(data);
      String grassDescription;
      switch (growthStage) {
         case MEDIUM: {
            grassDescription = "The " + grassName + " is growing at medium height.";
            break;
         }
         case SHORT: {
            grassDescription = "The " + grassName + " has been cut short.";
            break;
         }
         case TALL: {
            grassDescription = "The " + grassName + " is tall.";
            break;
         }
         case WILD: {
            grassDescription = "The " + grassName + " is growing wild.";
            break;
         }
         default: {
            grassDescription = "";
            break;
         }
      }
      if (grassDescription.length() > 0) {
         pd.addText(grassDescription);
      }
   }

   private void addTreeGrassDescription(final PickData pd) {
      final Tiles.Tile type = this.world.getNearTerrainBuffer().getTileType(this.x, this.y);
      // Only tile types with the new data layout are described; any other type adds nothing.
      if (type.usesNewData()) {
         final byte data = this.world.getNearTerrainBuffer().getData(this.x, this.y);
         final GrassData.GrowthTreeStage growthStage = GrassData.GrowthTreeStage.decodeTileData(data);
         String grassDescription;
         switch (growthStage) {
            case LAWN: {
               grassDescription = "The lawn is neatly trimmed.";
               break;
            }
            case SHORT: {
               grassDescription = "The " + (type.isMycelium() ? "mycelium" : "grass") + " has been cut short.";
               break;
            }
            case MEDIUM: {
               grassDescription = "The " + (type.isMycelium() ? "mycelium" : "grass") + " is growing at medium height.";
               break;
            }
            case TALL: {
               grassDescription = "The " + (type.isMycelium() ? "mycelium" : "grass") + " is tall.";
               break;
            }
            default: {
               grassDescription = "";
               break;
            }
         }
         if (grassDescription.length() > 0) {
            pd.addText(grassDescription);
         }
      }
   }

   private String getSlopeSuffix(final boolean isDev) {
      final int dist = this.getDistance();
      String suffix = null;
      // Dev mode skips the skill check. Otherwise the gate is one tile more lenient than the
      // gardening ones: at distance 3 digging must exceed 30, and at distance 1 any positive skill
      // passes.
      if (isDev || (dist - 1) * 15 < this.world.getPlayer().getSkillSet().getSkillValue("digging")) {
         // The main tile reports flat only when all four corner heights are exactly equal; a
         // sloped main tile gets no suffix here and returns null.
         if (this.section == 0) {
            final float h00 = this.world.getNearTerrainBuffer().getHeight(this.x, this.y);
            final float h01 = this.world.getNearTerrainBuffer().getHeight(this.x, this.y + 1);
            final float h10 = this.world.getNearTerrainBuffer().getHeight(this.x + 1, this.y);
            final float h11 = this.world.getNearTerrainBuffer().getHeight(this.x + 1, this.y + 1);
            if (h00 == h01 && h00 == h10 && h00 == h11) {
               suffix = " (flat)";
            }
         }
         else {
            final float hHere = this.world.getNearTerrainBuffer().getHeight(this.x, this.y);
            final float hOther;
            final boolean atBottom;
            if (this.section == 1) {
               // Dividing by 4 turns world units into tiles. A north border runs along x from this
               // corner to (x+1,y), so the player's side of its midpoint decides which end they
               // look from.
               final float playerX = this.world.getPlayerPosX() / 4.0f;
               hOther = this.world.getNearTerrainBuffer().getHeight(this.x + 1, this.y);
               // True when the player is on the side of the lower end. For example, a player west
               // of the midpoint with hHere lower gives true XOR false, so the slope reads "up".
               atBottom = ((playerX < this.x + 0.5f) ^ hHere > hOther);
            }
            else {
               final float playerY = this.world.getPlayerPosY() / 4.0f;
               hOther = this.world.getNearTerrainBuffer().getHeight(this.x, this.y + 1);
               atBottom = ((playerY < this.y + 0.5f) ^ hHere > hOther);
            }
            // Height difference times 10, rounded. With hHere 1.0 and hOther 1.25 the delta is
            // -2.5, the rounded absolute value is 3, and the text is " (3 slope up)" when
            // atBottom. A difference under 0.05 rounds to 0 and reads flat.
            final float slopeDelta = (hHere - hOther) * 10.0f;
            final int slope = Math.round(Math.abs(slopeDelta));
            if (slope == 0) {
               suffix = " (flat)";
            }
            else {
               suffix = " (" + slope + " slope " + (atBottom ? "up" : "down") + ")";
            }
         }
      }
      return suffix;
   }

   private String getFieldSuffix(final Tiles.Tile type, final byte data) {
      if (this.section == 0) {
         final int dist = this.getDistance();
         final float skill = this.world.getPlayer().getSkillSet().getSkillValue("farming");
         // The crop name needs skill above dist*15, so 30 at distance 2. The age is added only if
         // the skill also clears the next tile (above 45 here) or the player stands on the tile.
         // At age 0 the text is "Seeds" instead of the crop name.
         if (dist * 15 < skill) {
            String suffix = (FieldData.getAge(data) > 0) ? FieldData.getTypeName(type, data) : "Seeds";
            if ((dist + 1) * 15 < skill || dist == 0) {
               suffix = suffix + ", " + FieldData.getAgeName(data);
            }
            // Once the first gate passes, "untended" is added whatever the skill.
            if (!FieldData.isTended(data)) {
               suffix += ", untended";
            }
            return " (" + suffix + ")";
         }
      }
      return null;
   }

   private String getGrassSuffix(final byte data) {
      if (this.section == 0) {
         final int dist = this.getDistance();
         final float skill = this.world.getPlayer().getSkillSet().getSkillValue("gardening");
         // Flower type 0 gives no suffix, so plain grass returns null and the hover name falls
         // back to the dev slope or nothing.
         if (dist * 15 < skill && GrassData.getFlowerType(data) > 0) {
            final String suffix = GrassData.getFlowerTypeName(data);
            return " (" + suffix + ")";
         }
      }
      return null;
   }

   private String getTreeSuffix(final Tiles.Tile type, final byte data) {
      String suffix = null;
      if (this.section == 0) {
         final int dist = this.getDistance();
         final float skill = this.world.getPlayer().getSkillSet().getSkillValue("forestry");
         // Forestry must clear one tile more than the distance: above 15 at distance 0, above 45
         // at distance 2.
         if ((dist + 1) * 15 < skill) {
            final FoliageAge fage = FoliageAge.getFoliageAge(data);
            suffix = fage.getAgeName();
            if (type == Tiles.Tile.TILE_BUSH_LINGONBERRY) {
               suffix = suffix.replace(", sprouting", "");
            }
            // Harvestable only for ages strictly between YOUNG_FOUR and OVERAGED, on normal
            // new-data types, with bit 0x8 of the tile data set.
            if (fage.getAgeId() > FoliageAge.YOUNG_FOUR.getAgeId() && fage.getAgeId() < FoliageAge.OVERAGED.getAgeId() && type.usesNewData() && type.isNormal() && (data & 0x8) > 0) {
               suffix += ", harvestable";
            }
            return " (" + suffix + ")";
         }
      }
      // Null unless a suffix was returned above, so getHoverName can fall back to the dev slope.
      return suffix;
   }

   @Override
   public void renderPicked(final Queue queue, final RenderState state, final Color color) {
      // The locked FloatBuffer is filled and then unlocked before the buffer is attached to the
      // primitive. With picked true only positions are written, so the highlight colour comes from
      // the primitive's r, g, b and a instead of per-vertex values.
      final int numPriv = renderTile(queue, this.getOutlineColor(), color.a, this.world, this.x, this.y, this.section, this.pickedBuffer.lock(), true);
      this.pickedBuffer.unlock();
      final Primitive prim = queue.reservePrimitive();
      prim.copyStateFrom(state);
      prim.type = Primitive.Type.TRIANGLES;
      prim.r = color.r;
      prim.g = color.g;
      prim.b = color.b;
      prim.a = color.a;
      // renderTile's triangle count: 32 for the main tile, 2 for a border or corner strip.
      prim.num = numPriv;
      prim.index = null;
      prim.vertex = this.pickedBuffer;
      queue.queue(prim, null);
   }

   @Override
   public Color getOutlineColor() {
      return OutlineColors.NEUTRAL;
   }

   /**
    * Compares position and section only; the world is not compared.
    */
   boolean isSame(final TilePicker pick) {
      return this.x == pick.x && this.y == pick.y && this.section == pick.section;
   }

   @Override
   public long getId() {
      // Each section maps to its own kind of id. The two border sections share getBorderId and
      // differ only in its last argument: 0 for north, 2 for west.
      if (this.section == 0) {
         return Tiles.getTileId(this.x, this.y, 0);
      }
      if (this.section == 3) {
         return Tiles.getTileCornerId(this.x, this.y, this.heightOffset, (byte)0);
      }
      if (this.section == 1) {
         return Tiles.getBorderId(this.x, this.y, this.heightOffset, (byte)0, 0);
      }
      if (this.section == 2) {
         return Tiles.getBorderId(this.x, this.y, this.heightOffset, (byte)0, 2);
      }
      throw new NullPointerException("Whoa");
   }

   @Override
   public void preparePick() {
   }

   @Override
   public void pick(final Queue queue, final boolean rough) {
   }

   /**
    * Writes coloured vertices, 7 floats each (position plus RGBA), in ColorPicker's current colour
    * at full alpha into the caller's buffer, and returns the triangle count. renderTile does not
    * read the queue.
    */
   public static int pick(final Queue queue, final World world, final int x, final int y, final int section, final FloatBuffer vertex) {
      return renderTile(queue, ColorPicker.colorCurrent(), 1.0f, world, x, y, section, vertex, false);
   }

   @Override
   public boolean targetMatches(final int targetMask) {
      // Bit 0x1 selects main tiles and bit 0x2 selects borders and corners; a section outside 0 to
      // 3 never matches.
      if (this.section == 0) {
         return (targetMask & 0x1) != 0x0;
      }
      if (this.section == 1 || this.section == 2 || this.section == 3) {
         return (targetMask & 0x2) != 0x0;
      }
      return false;
   }

   boolean isCorner() {
      return this.section == 3;
   }

   // Writes two triangles per subdivision; colour is only written when not rendering the picked outline.
   private static int renderTile(final Queue queue, final Color color, final float alpha, final World world, final int x, final int y, final int section, final FloatBuffer vertex, final boolean picked) {
      // A tile is 4 world units wide, so tile (2,3) spans x 8 to 12 and y 12 to 16.
      final float curX = x * 4;
      final float curY = y * 4;
      final float nextX = (x + 1) * 4;
      final float nextY = (y + 1) * 4;
      int subdivX = 1;
      int subdivY = 1;
      float x0;
      float y0;
      float x1;
      float y1;
      // The main tile is inset 0.2 from each edge and split 4 by 4 so the outline follows the
      // terrain. Borders are a 0.4-wide strip centred on the tile's north or west edge, and the
      // corner is a 0.4 square at (x,y). Example, tile (2,3) section 1: x 8.2 to 11.8, y 11.8 to
      // 12.2.
      if (section == 0) {
         x0 = curX + 0.2f;
         y0 = curY + 0.2f;
         x1 = nextX - 0.2f;
         y1 = nextY - 0.2f;
         subdivX = 4;
         subdivY = 4;
      }
      else if (section == 1) {
         x0 = curX + 0.2f;
         y0 = curY - 0.2f;
         x1 = nextX - 0.2f;
         y1 = curY + 0.2f;
      }
      else if (section == 2) {
         x0 = curX - 0.2f;
         y0 = curY + 0.2f;
         x1 = curX + 0.2f;
         y1 = nextY - 0.2f;
      }
      else {
         x0 = curX - 0.2f;
         y0 = curY - 0.2f;
         x1 = curX + 0.2f;
         y1 = curY + 0.2f;
      }
      // Heights are sampled at world coordinates, while positions are written relative to the
      // render origin.
      final float ox = world.getRenderOriginX();
      final float oy = world.getRenderOriginY();
      final float xstep = (x1 - x0) / subdivX;
      final float ystep = (y1 - y0) / subdivY;
      for (int suby = 0; suby < subdivY; ++suby) {
         final float ystart = y0 + suby * ystep;
         final float yend = ystart + ystep;
         for (int subx = 0; subx < subdivX; ++subx) {
            final float xstart = x0 + subx * xstep;
            final float xend = xstart + xstep;
            final float z0 = world.getNearTerrainBuffer().getInterpolatedHeight(xstart, ystart);
            final float z1 = world.getNearTerrainBuffer().getInterpolatedHeight(xend, ystart);
            final float z2 = world.getNearTerrainBuffer().getInterpolatedHeight(xstart, yend);
            final float z3 = world.getNearTerrainBuffer().getInterpolatedHeight(xend, yend);
            // Each cell writes two triangles that share the (xend,ystart) to (xstart,yend)
            // diagonal. That is 3 floats per vertex when picked and 7 otherwise, so 18 or 42
            // floats per cell.
            final float vertexAlpha = color.a * alpha;
            vertex.put(xstart - ox);
            vertex.put(z0);
            vertex.put(ystart - oy);
            if (!picked) {
               vertex.put(color.r);
               vertex.put(color.g);
               vertex.put(color.b);
               vertex.put(vertexAlpha);
            }
            vertex.put(xstart - ox);
            vertex.put(z2);
            vertex.put(yend - oy);
            if (!picked) {
               vertex.put(color.r);
               vertex.put(color.g);
               vertex.put(color.b);
               vertex.put(vertexAlpha);
            }
            vertex.put(xend - ox);
            vertex.put(z1);
            vertex.put(ystart - oy);
            if (!picked) {
               vertex.put(color.r);
               vertex.put(color.g);
               vertex.put(color.b);
               vertex.put(vertexAlpha);
            }
            vertex.put(xend - ox);
            vertex.put(z1);
            vertex.put(ystart - oy);
            if (!picked) {
               vertex.put(color.r);
               vertex.put(color.g);
               vertex.put(color.b);
               vertex.put(vertexAlpha);
            }
            vertex.put(xstart - ox);
            vertex.put(z2);
            vertex.put(yend - oy);
            if (!picked) {
               vertex.put(color.r);
               vertex.put(color.g);
               vertex.put(color.b);
               vertex.put(vertexAlpha);
            }
            vertex.put(xend - ox);
            vertex.put(z3);
            vertex.put(yend - oy);
            if (!picked) {
               vertex.put(color.r);
               vertex.put(color.g);
               vertex.put(color.b);
               vertex.put(vertexAlpha);
            }
         }
      }
      // 4 × 4 × 2 = 32 for the main tile, 1 × 1 × 2 = 2 for any other section.
      return subdivX * subdivY * 2;
   }

   @Override
   public List<SubPickableUnit> getSubPickableUnitList() {
      // Tiles have no sub-units; callers get null.
      return null;
   }

   @Override
   public Texture getIconTexture() {
      final Tiles.Tile type = this.world.getNearTerrainBuffer().getTileType(this.x, this.y);
      // Without a tile type there is no icon, and getIconId returns -1 for the same case.
      if (type != null) {
         return IconLoader.getIcon((short)type.getIconId());
      }
      return null;
   }

   @Override
   public short getIconId() {
      final Tiles.Tile type = this.world.getNearTerrainBuffer().getTileType(this.x, this.y);
      if (type != null) {
         return (short)type.getIconId();
      }
      return -1;
   }
}
