/*
 * Keeps one house as a set of floor tiles plus the walls, floors and roofs placed on it, and draws
 * a generated roof-and-ceiling mesh over the tiles. toggleTile edits the tile list. touch then
 * refreshes the bounding volume and flags the mesh for rebuild, and buildWalls recomputes each
 * tile's wall mask and corner flags and keeps a placeholder wall on every outer edge that has no
 * real wall. The placeholders decide isFinished, which gates drawing, and rebuildVertexBuffer
 * reads the masks and flags on the next draw. Each roof addition or removal reruns
 * calculateRoofConstruction, which picks every roof's model, rotation and stacked height from its
 * neighbours.
 */
package com.torrodex.client.renderer.structures;

import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.PickableUnit;
import com.torrodex.client.renderer.SubPickableUnit;
import com.torrodex.client.renderer.backend.IndexBuffer;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.model.AnimationData;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.mesh.Tiles;
import com.torrodex.shared.constants.StructureConstants;
import com.torrodex.shared.constants.StructureConstantsEnum;
import com.torrodex.shared.constants.StructureTypeEnum;
import com.torrodex.shared.constants.WallConstants;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class HouseData extends StructureData {
   /**
    * The same bit values appear as literals in buildWalls and rebuildVertexBuffer: 1 when no tile
    * lies at y - 1, 2 at x - 1, 4 at y + 1 and 8 at x + 1.
    */
   private static final int HAS_NORTH_WALL = 1;
   private static final int HAS_WEST_WALL = 2;
   private static final int HAS_SOUTH_WALL = 4;
   private static final int HAS_EAST_WALL = 8;
   private static final float HEIGHT_OFFSET_TO_NEXT_ROOF = 3.5F;
   /**
    * Roof pieces keyed by Tiles.getFloorId of tile, height offset and layer;
    * calculateRoofConstruction reads all of them on every change.
    */
   private final Map<Long, HouseRoofData> roofs = new HashMap();
   /**
    * Floor pieces, keyed the same way as roofs.
    */
   private final Map<Long, HouseFloorData> floors = new HashMap();
   /**
    * Real walls keyed by Tiles.getHouseWallId; addWall replaces any wall already stored under the
    * same id.
    */
   private final Map<Long, HouseWallData> walls = new HashMap();
   /**
    * Placeholder walls of type NO_WALL on outer tile edges that still lack a real wall. They are
    * registered with the cell renderer but not with the collision manager, and an empty map is
    * what makes isFinished true.
    */
   private final Map<Long, HouseWallData> fakeWalls = new HashMap();
   /**
    * Tiles in insertion order, searched linearly. toggleTile removes an existing match instead of
    * adding one, so each position and layer appears at most once.
    */
   private final List<HouseData.HouseTile> tiles = new ArrayList();
   private String name;
   private final VertexBuffer vbo;
   private final IndexBuffer ibo;
   /**
    * Set by the constructor and by touch; the next roof or ceiling draw rebuilds both buffers and
    * clears it.
    */
   private boolean needRebuiltVBO;
   /**
    * One state shared by every house; each queued primitive copies it and then sets its own
    * textures and buffers.
    */
   private static final RenderState renderState = new RenderState();

   /**
    * Starts with no tiles and with the rebuild flag set, so the first draw fills the buffers;
    * rebuildVertexBuffer resizes them to the tile count.
    */
   public HouseData(long aId, String aName, int aX, int aY, byte aLayer) {
      super(aId, aX, aY, 0, aLayer);
      this.name = aName;
      this.vbo = VertexBuffer.create(VertexBuffer.Usage.STRUCTURE, 18, true, false, true, false, false, 2, 0, true, true);
      this.ibo = IndexBuffer.create(24, true, true);
      this.needRebuiltVBO = true;
   }

   public final void setName(String name) {
      this.name = name;
   }

   String getName() {
      return this.name;
   }

   public int getModels(List<ModelResourceWrapper> models, List<Matrix> matrix) {
      return 0;
   }

   public void render(Queue queue) {
      this.renderWithMode(queue, ModelRenderMode.RENDER_NORMAL);
   }

   /**
    * Draws only when some tile's ground is not level and every outer edge holds a real wall. The
    * normal mode draws the upper face with the roof texture and the lower face with the ceiling
    * texture; any other mode draws only the upper face, with no texture.
    */
   private void renderWithMode(Queue queue, ModelRenderMode mode) {
      if (!this.isHouseFlat()) {
         if (this.isFinished()) {
            if(mode == ModelRenderMode.RENDER_NORMAL) {
               // The roof texture key gets the season manager's suffix appended, so the texture
               // follows the current season.
               Texture roofTexture = ResourceTextureLoader.getTexture("img.texture.house.wall.roof".concat(this.world.getSeasonManager().getSeasonAppendix()));
               Texture ceilingTexture = ResourceTextureLoader.getTexture("img.texture.house.wall.ceiling");
               this.renderRoof(queue, roofTexture, mode);
               this.renderCeiling(queue, ceilingTexture, mode);
            }
            else
               this.renderRoof(queue, null, mode);
         }
      }
   }
   
   /**
    * Cache for isHouseFlat: checkFirstTime forces a new scan, which happens on the first call and
    * again after any call that met a terrain height that was not yet available.
    */
   private boolean checkFirstTime = true;
   private boolean isHouseFlat = true;

   /**
    * Requires all four corner heights of every tile to be equal. A height of -1 stops the scan and
    * leaves the check pending for the next call. With no tiles the loop does nothing, and the
    * cached true is returned.
    */
   private boolean isHouseFlat() {
      if(checkFirstTime){
         checkFirstTime = false;

         int listSize = tiles.size();
         for (int i = 0; i < listSize; i++) {
            HouseData.HouseTile tile = tiles.get(i);
            int worldX = tile.iX;
            int worldY = tile.iY;
            float h0 = this.terrainBuffer.getHeight(worldX, worldY);
            float h1 = this.terrainBuffer.getHeight(worldX + 1, worldY);
            float h2 = this.terrainBuffer.getHeight(worldX, worldY + 1);
            float h3 = this.terrainBuffer.getHeight(worldX + 1, worldY + 1);
            // Terrain not loaded yet, check again next time
            if(h0 == -1 || h1 == -1 || h2 == -1 || h3 == -1){
               checkFirstTime = true;
               break;
            }
            // One uneven tile makes the whole house count as not flat; for corners 2.0, 2.0, 2.0,
            // 2.5 the scan stops here with false.
            if(h0 != h1 || h0 != h2 || h0 != h3){
               isHouseFlat = false;
               break;
            }
            // Reached only for a level tile, so a scan over all-level tiles ends with true.
            isHouseFlat = true;
         }
      }
      return isHouseFlat;
   }

   /**
    * Compares x and y only, unlike getTile, which also compares the layer.
    */
   public boolean containsTile(int tx, int ty) {
      int listSize = tiles.size();
      for(int i = 0; i < listSize; ++i) {
         HouseData.HouseTile t = tiles.get(i);
         if(t.iX == tx && t.iY == ty) {
            return true;
         }
      }

      return false;
   }

   /**
    * True when no placeholders are left, meaning buildWalls found every outer edge already holding
    * a real wall, or addWall has since replaced each placeholder.
    */
   public boolean isFinished() {
      return this.fakeWalls.isEmpty();
   }

   public boolean isStatic() {
      return true;
   }

   /**
    * Sets the reverse flag of a new wall. A dir 0 wall is reversed when no tile lies at y - 1, and
    * a dir 1 wall when no tile lies at the wall's own x, y. Any other direction returns false and
    * logs only when extra error logging is on.
    */
   private boolean isReverseWall(int x, int y, byte aLayer, int dir) {
      if(dir == 0) {
         return this.isFree(x, y - 1, aLayer);
      } else if(dir == 1) {
         return this.isFree(x, y, aLayer);
      } else {
         if(Options.logExtraErrors.value()) {
            System.out.println(dir + " is not a house direction!");
         }

         return false;
      }
   }

   /**
    * Places or replaces the real wall on an edge, with a type translated from the structure type
    * and material. An existing real wall with that id leaves collision and rendering and is
    * flagged for removal from the animation list. A placeholder on that edge is dropped, which can
    * make isFinished true. The new wall is coloured, stored, registered with renderer and
    * collision, and finally passed to the select bar.
    */
   public void addWall(int aX, int aY, int aHeightOffset, byte dir, StructureTypeEnum type, String material, float r, float g, float b, float a, byte layer, String doorName, boolean overrideReverse) {
      short newType = WallConstants.translateWallType(type, material);
      StructureConstantsEnum sce = StructureConstantsEnum.getEnumByValue(newType);
      // The id combines position, height offset, layer and direction, so the same edge always maps
      // to the same key in walls and fakeWalls.
      long wallId = Tiles.getHouseWallId(aX, aY, aHeightOffset, layer, dir);
      WallData oldWall = (WallData)this.walls.remove(Long.valueOf(wallId));
      if(oldWall != null) {
         this.world.getCollisionManager().removeStructure(oldWall);
         this.world.getCellRenderer().removeStructure(oldWall);
         oldWall.setRemoveFromAnimationList(true);
         if(Options.logExtraErrors.value()) {
            ;
         }
      }

      // A placeholder was only added to the renderer, but both registries are told to remove it.
      oldWall = (WallData)this.fakeWalls.remove(Long.valueOf(wallId));
      if(oldWall != null) {
         this.world.getCellRenderer().removeStructure(oldWall);
         this.world.getCollisionManager().removeStructure(oldWall);
      }

      HouseWallData wall = new HouseWallData(wallId, this, aX, aY, aHeightOffset, dir, sce, this.isReverseWall(aX, aY, layer, dir), layer, doorName, overrideReverse);
      wall.initialize();
      wall.setColor(r, g, b, a);
      this.walls.put(Long.valueOf(wallId), wall);
      this.world.getCellRenderer().addStructure(wall);
      this.world.getCollisionManager().addStructure(wall);
      this.world.getHud().getSelectBar().setNewSelectedIftheSameId(wall);
   }

   /**
    * Records an outer edge as still needed and creates its placeholder if none exists. An edge
    * that already holds a real wall is not recorded, so buildWalls discards any placeholder still
    * left there.
    */
   private void addFakeWallIfFree(int aX, int aY, int aHeightOffset, byte dir, Set<Long> newWalls, byte layer) {
      long wallId = Tiles.getHouseWallId(aX, aY, aHeightOffset, layer, dir);
      if(this.walls.containsKey(Long.valueOf(wallId))) {
         ;
      } else {
         // Recorded even when a placeholder already exists, so buildWalls keeps that placeholder
         // instead of deleting it.
         newWalls.add(Long.valueOf(wallId));
         if(this.fakeWalls.containsKey(Long.valueOf(wallId))) {
            ;
         } else {
            // The placeholder uses NO_WALL, no door name and no reverse override; only the
            // computed reverse flag varies.
            HouseWallData wall = new HouseWallData(wallId, this, aX, aY, aHeightOffset, dir, StructureConstantsEnum.NO_WALL, this.isReverseWall(aX, aY, layer, dir), layer, (String)null, false);
            wall.initialize();
            this.fakeWalls.put(Long.valueOf(wallId), wall);
            this.world.getCellRenderer().addStructure(wall);
         }
      }
   }

   public void preparePick() {
   }

   public void pick(Queue queue, boolean rough) {
   }

   public void renderShadow(Queue queue) {
   }

   public void renderPicked(Queue queue, RenderState state, Color color) {
   }

   /**
    * Matches only when the 2048 bit of the mask is set.
    */
   public boolean targetMatches(int targetMask) {
      return (targetMask & 2048) != 0;
   }

   /**
    * Rebuilds the bounding volume from the tiles. Each tile adds a box 4 units wide in x and z,
    * spanning 3 to 4 units above the terrain height at its first corner, where roof vertices sit
    * over level ground. For tile 2, 5 at height 10 the box is x 8 to 12, y 13 to 14, z 20 to 24.
    */
   public void touch() {
      // Emptied first so removed tiles no longer count; with no tiles the volume stays empty.
      this.getVolume().setEmpty();
      Iterator it = this.tiles.iterator();

      while(it.hasNext()) {
         HouseData.HouseTile tile = (HouseData.HouseTile)it.next();
         float h = this.terrainBuffer.getHeight(tile.iX, tile.iY);
         this.getVolume().growToFit((float)(tile.iX * 4), h + 3.0F, (float)(tile.iY * 4), (float)((tile.iX + 1) * 4), h + 4.0F, (float)((tile.iY + 1) * 4));
         // Off layer 0 each tile's cave ceiling collision is removed and added again, which
         // refreshes it for the current tile set.
         if(this.getLayer() != 0) {
            this.world.getCollisionManager().removeCaveCeiling(this.world.getCaveBuffer(), tile.iX, tile.iY);
            this.world.getCollisionManager().addCaveCeiling(this.world.getCaveBuffer(), tile.iX, tile.iY);
         }
      }

      // Any tile change alters the mesh, so the next draw rebuilds the buffers.
      this.needRebuiltVBO = true;
   }

   /**
    * Adds the tile at this position and layer if it is absent, otherwise removes it, and returns
    * true when it was added. The volume and cell are refreshed, and buildWalls then recomputes
    * masks, corner flags and placeholders. The mesh flagged by touch is rebuilt only on the next
    * draw, after buildWalls has finished.
    */
   public boolean toggleTile(int aX, int aY, byte aLayer) {
      HouseData.HouseTile tile = this.getTile(aX, aY, aLayer);
      if(tile == null) {
         this.tiles.add(new HouseData.HouseTile(aX, aY, aLayer));
      } else {
         this.tiles.remove(tile);
      }

      this.touch();
      this.cell.structureUpdated(this);
      this.buildWalls();
      return tile == null;
   }

   /**
    * Linear search by position and layer that returns null when nothing matches; isFree,
    * isWallCorner and buildWalls all rely on it.
    */
   private HouseData.HouseTile getTile(int aX, int aY, byte aLayer) {
      int listSize = tiles.size();
      for(int i = 0; i < listSize; ++i) {
         HouseData.HouseTile tile = this.tiles.get(i);
         if(tile.iX == aX && tile.iY == aY && tile.iLayer == aLayer) {
            return tile;
         }
      }

      return null;
   }

   boolean isFree(int aX, int aY, byte aLayer) {
      return this.getTile(aX, aY, aLayer) == null;
   }

   /**
    * Recomputes the perimeter from scratch. All flags are cleared in a separate first loop because
    * the second loop also sets flags on neighbouring tiles, and clearing inside that loop could
    * wipe a flag an earlier tile had set.
    */
   private void buildWalls() {
      Set<Long> newWalls = new HashSet();
      int listSize = tiles.size();
      for(int i = 0; i < listSize; ++i) {
         HouseData.HouseTile tile = tiles.get(i);
         tile.isWallCorner = false;
         tile.wallMask = 0;
      }

      for(int i = 0; i < listSize; ++i) {
         HouseData.HouseTile tile = tiles.get(i);
         HouseData.HouseTile neighbour;
         // No tile at x - 1, so the west edge needs a dir 1 wall at x, y. Its end points are grid
         // corners x, y and x, y + 1, whose heights are read from the tiles at those positions, so
         // both tiles are marked as corners.
         if(this.isFree(tile.iX - 1, tile.iY, tile.iLayer)) {
            this.addFakeWallIfFree(tile.iX, tile.iY, 0, (byte)1, newWalls, tile.iLayer);
            tile.wallMask |= 2;
            tile.isWallCorner = true;
            neighbour = this.getTile(tile.iX, tile.iY + 1, tile.iLayer);
            if(neighbour != null) {
               neighbour.isWallCorner = true;
            }
         }

         // No tile at y - 1, so the north edge needs a dir 0 wall at x, y, and grid corners x, y
         // and x + 1, y are marked.
         if(this.isFree(tile.iX, tile.iY - 1, tile.iLayer)) {
            this.addFakeWallIfFree(tile.iX, tile.iY, 0, (byte)0, newWalls, tile.iLayer);
            tile.wallMask |= 1;
            tile.isWallCorner = true;
            neighbour = this.getTile(tile.iX + 1, tile.iY, tile.iLayer);
            if(neighbour != null) {
               neighbour.isWallCorner = true;
            }
         }

         // No tile at x + 1, so this edge is the west edge of the absent neighbour and the wall
         // sits at x + 1. No corner is marked: grid corner x + 1, y has no tile, which
         // isWallCorner treats as a corner, and a tile at x + 1, y + 1 has no tile to its north
         // and marks itself.
         if(this.isFree(tile.iX + 1, tile.iY, tile.iLayer)) {
            this.addFakeWallIfFree(tile.iX + 1, tile.iY, 0, (byte)1, newWalls, tile.iLayer);
            tile.wallMask |= 8;
         }

         // No tile at y + 1, so a dir 0 wall goes at x, y + 1. Its corners are covered as for the
         // east edge: the tile at x, y + 1 is absent, and a tile at x + 1, y + 1 has no west
         // neighbour and marks itself.
         if(this.isFree(tile.iX, tile.iY + 1, tile.iLayer)) {
            this.addFakeWallIfFree(tile.iX, tile.iY + 1, 0, (byte)0, newWalls, tile.iLayer);
            tile.wallMask |= 4;
         }
      }

      // Drops placeholders for edges that are no longer on the perimeter or now hold a real wall.
      // They were only registered with the cell renderer, so only the renderer is told.
      Iterator<Map.Entry<Long, HouseWallData>> it = this.fakeWalls.entrySet().iterator();

      while(it.hasNext()) {
         Map.Entry<Long, HouseWallData> entry = it.next();
         if(!newWalls.contains(entry.getKey())) {
            this.world.getCellRenderer().removeStructure(entry.getValue());
            it.remove();
         }
      }

   }

   /**
    * The upper face, drawn from the pass 0 indices with normals pointing up.
    */
   private void renderRoof(Queue queue, Texture texture, ModelRenderMode mode) {
      this.renderCeiling(queue, texture, false, mode);
   }

   /**
    * The lower face, drawn from the pass 1 indices with normals pointing down.
    */
   private void renderCeiling(Queue queue, Texture texture, ModelRenderMode mode) {
      this.renderCeiling(queue, texture, true, mode);
   }

   /**
    * Rebuilds the mesh if flagged, then queues one triangle strip over the house's own buffers.
    * Pass 0 writes 16 indices per tile plus 2 joining indices between tiles, 18n - 2 in all, so
    * the reverse offset of 18n - 2 lands on the first pass 1 index. For 3 tiles the offset is 52
    * and num is 50.
    */
   private void renderCeiling(Queue queue, Texture texture, boolean reverse, ModelRenderMode mode) {
      if(this.needRebuiltVBO) {
         this.rebuildVertexBuffer();
      }

      Primitive p = queue.reservePrimitive();
      int icount = tiles.size();
      p.copyStateFrom(renderState);
      p.clearTextures();
      p.clearProgram();
      p.texture[0] = texture;
      p.vertex = this.vbo;
      p.index = this.ibo;
      p.type = Primitive.Type.TRIANGLESTRIP;
      p.num = 18 * icount - 4;
      if(reverse) {
         p.offset = icount * 18 - 2;
      }

      queue.queue(p, null);
   }

   /**
    * Writes two passes over the tiles, 9 vertices per tile each. Pass 0 has upward normals and
    * pass 1 downward normals with mirrored index order, so the same surface is built facing both
    * ways. Each vertex is 8 floats: position, normal and texture coordinate. Buffers are resized
    * only when the vertex count no longer equals 18 per tile.
    */
   private void rebuildVertexBuffer() {
      this.needRebuiltVBO = false;
      int icount = tiles.size();
      if(this.vbo.getNumVertex() != icount * 18) {
         this.vbo.resize(icount * 18);
         this.ibo.resize(icount * 36);
      }

      // currentIdx is not reset between passes, so pass 1 indices point at vertices 9n and up,
      // after every pass 0 vertex.
      short currentIdx = 0;
      // -1 marks the first tile of a pass, which needs no joining indices.
      short lastIdx = -1;
      FloatBuffer vbuf = this.vbo.lock();
      IntBuffer ibuf = this.ibo.lock();

      for(int pass = 0; pass < 2; ++pass) {
         // currentIdx advances by 9 after each tile, in the loop header.
         for(Iterator<HouseTile> it = this.tiles.iterator(); it.hasNext(); currentIdx = (short)(currentIdx + 9)) {
            HouseData.HouseTile tile = it.next();
            int aX = tile.iX;
            int aY = tile.iY;
            byte aLayer = tile.iLayer;
            float normalY = 1.0F;
            if(pass == 1) {
               normalY = -1.0F;
            }

            float floor0 = 0.0F;
            float floor1 = 0.0F;
            float floor2 = 0.0F;
            float floor3 = 0.0F;
            // Terrain heights at the tile's four grid corners; edge midpoints and the centre use
            // their averages, so the mesh follows sloped ground.
            floor0 = this.terrainBuffer.getHeight(aX, aY);
            floor1 = this.terrainBuffer.getHeight(aX + 1, aY);
            floor2 = this.terrainBuffer.getHeight(aX, aY + 1);
            floor3 = this.terrainBuffer.getHeight(aX + 1, aY + 1);
            float floorUp = (floor0 + floor1) / 2.0F;
            float floorLeft = (floor0 + floor2) / 2.0F;
            float floorDown = (floor2 + floor3) / 2.0F;
            float floorRight = (floor1 + floor3) / 2.0F;
            float floorMiddle = (floor0 + floor1 + floor2 + floor3) / 4.0F;

            // Corners sit 3 above the terrain where isWallCorner holds, which includes grid points
            // with no tile, and 4 above it otherwise.
            float height0 = (float)this.getCeilingHeight(this.isWallCorner(aX, aY, aLayer));
            float height1 = (float)this.getCeilingHeight(this.isWallCorner(aX + 1, aY, aLayer));
            float height2 = (float)this.getCeilingHeight(this.isWallCorner(aX, aY + 1, aLayer));
            float height3 = (float)this.getCeilingHeight(this.isWallCorner(aX + 1, aY + 1, aLayer));

            // Edge midpoints drop to 3 where the wall mask has that edge and stay at 4 elsewhere.
            // Over level ground at 10, a tile with only a north wall gets its north midpoint and
            // both north corners at 13, since buildWalls marked those corners, and its centre at
            // 14.
            float heightUp = (float)this.getCeilingHeight((tile.wallMask & 1) > 0);
            float heightLeft = (float)this.getCeilingHeight((tile.wallMask & 2) > 0);
            float heightDown = (float)this.getCeilingHeight((tile.wallMask & 4) > 0);
            float heightRight = (float)this.getCeilingHeight((tile.wallMask & 8) > 0);

            // The centre is always 4 above the average corner height, the peak of the tile's fan.
            float heightMiddle = 4.0F;

            // The nine vertices go west midpoint, south-west corner, centre, south midpoint,
            // south-east corner, east midpoint, north-east corner, north midpoint, north-west
            // corner. World x and z are tile coordinates times 4, and texture coordinates run 0 to
            // 1 across the tile.
            vbuf.put((float)(aX * 4));
            vbuf.put(floorLeft + heightLeft);
            vbuf.put(((float)aY + 0.5F) * 4.0F);
            vbuf.put(0.0F);
            vbuf.put(normalY);
            vbuf.put(0.0F);
            vbuf.put(0.0F);
            vbuf.put(0.5F);

            vbuf.put((float)(aX * 4));
            vbuf.put(floor2 + height2);
            vbuf.put(((float)aY + 1.0F) * 4.0F);
            vbuf.put(0.0F);
            vbuf.put(normalY);
            vbuf.put(0.0F);
            vbuf.put(0.0F);
            vbuf.put(1.0F);

            vbuf.put(((float)aX + 0.5F) * 4.0F);
            vbuf.put(floorMiddle + heightMiddle);
            vbuf.put(((float)aY + 0.5F) * 4.0F);
            vbuf.put(0.0F);
            vbuf.put(normalY);
            vbuf.put(0.0F);
            vbuf.put(0.5F);
            vbuf.put(0.5F);

            vbuf.put(((float)aX + 0.5F) * 4.0F);
            vbuf.put(floorDown + heightDown);
            vbuf.put(((float)aY + 1.0F) * 4.0F);
            vbuf.put(0.0F);
            vbuf.put(normalY);
            vbuf.put(0.0F);
            vbuf.put(0.5F);
            vbuf.put(1.0F);

            vbuf.put(((float)aX + 1.0F) * 4.0F);
            vbuf.put(floor3 + height3);
            vbuf.put(((float)aY + 1.0F) * 4.0F);
            vbuf.put(0.0F);
            vbuf.put(normalY);
            vbuf.put(0.0F);
            vbuf.put(1.0F);
            vbuf.put(1.0F);

            vbuf.put(((float)aX + 1.0F) * 4.0F);
            vbuf.put(floorRight + heightRight);
            vbuf.put(((float)aY + 0.5F) * 4.0F);
            vbuf.put(0.0F);
            vbuf.put(normalY);
            vbuf.put(0.0F);
            vbuf.put(1.0F);
            vbuf.put(0.5F);

            vbuf.put(((float)aX + 1.0F) * 4.0F);
            vbuf.put(floor1 + height1);
            vbuf.put((float)(aY * 4));
            vbuf.put(0.0F);
            vbuf.put(normalY);
            vbuf.put(0.0F);
            vbuf.put(1.0F);
            vbuf.put(0.0F);

            vbuf.put(((float)aX + 0.5F) * 4.0F);
            vbuf.put(floorUp + heightUp);
            vbuf.put((float)(aY * 4));
            vbuf.put(0.0F);
            vbuf.put(normalY);
            vbuf.put(0.0F);
            vbuf.put(0.5F);
            vbuf.put(0.0F);

            vbuf.put((float)(aX * 4));
            vbuf.put(floor0 + height0);
            vbuf.put((float)(aY * 4));
            vbuf.put(0.0F);
            vbuf.put(normalY);
            vbuf.put(0.0F);
            vbuf.put(0.0F);
            vbuf.put(0.0F);

            // Degenerate triangles to join this tile's strip to the previous one
            if(lastIdx >= 0) {
               // The previous tile's strip ends on its first index, so repeating that index and
               // then this tile's first index yields zero-area triangles that join both strips
               // into one draw.
               ibuf.put(lastIdx);
               ibuf.put(currentIdx);
            }

            // A fan around vertex 2 written as a strip: 0 1 2 3 4, then 4 2 5 6, 6 2 7 8, 8 2 0.
            // Each doubled index ends one triangle pair and starts the next around the centre.
            if(pass == 0) {
               ibuf.put(currentIdx);
               ibuf.put(currentIdx + 1);
               ibuf.put(currentIdx + 2);
               ibuf.put(currentIdx + 3);
               ibuf.put(currentIdx + 4);
               ibuf.put(currentIdx + 4);
               ibuf.put(currentIdx + 2);
               ibuf.put(currentIdx + 5);
               ibuf.put(currentIdx + 6);
               ibuf.put(currentIdx + 6);
               ibuf.put(currentIdx + 2);
               ibuf.put(currentIdx + 7);
               ibuf.put(currentIdx + 8);
               ibuf.put(currentIdx + 8);
               ibuf.put(currentIdx + 2);
               ibuf.put(currentIdx);
            }
            else {
               // The same fan walked in the opposite direction, which reverses the winding for the
               // lower face.
               ibuf.put(currentIdx);
               ibuf.put((short)(currentIdx + 8));
               ibuf.put((short)(currentIdx + 2));
               ibuf.put((short)(currentIdx + 7));
               ibuf.put((short)(currentIdx + 6));
               ibuf.put((short)(currentIdx + 6));
               ibuf.put((short)(currentIdx + 2));
               ibuf.put((short)(currentIdx + 5));
               ibuf.put((short)(currentIdx + 4));
               ibuf.put((short)(currentIdx + 4));
               ibuf.put((short)(currentIdx + 2));
               ibuf.put((short)(currentIdx + 3));
               ibuf.put((short)(currentIdx + 1));
               ibuf.put((short)(currentIdx + 1));
               ibuf.put((short)(currentIdx + 2));
               ibuf.put(currentIdx);
            }

            lastIdx = currentIdx;
         }

         // Resetting here leaves no joining indices between the last pass 0 tile and the first
         // pass 1 tile, so each half can be drawn on its own.
         lastIdx = -1;
      }

      this.ibo.unlock();
      this.vbo.unlock();
   }

   /**
    * Height of a roof vertex above the terrain: 3 at walls, 4 everywhere else.
    */
   private int getCeilingHeight(boolean lowPoint) {
      return lowPoint ? 3 : 4;
   }

   /**
    * True when no tile lies at that grid point or its tile was marked by buildWalls; false only
    * for an existing, unmarked tile.
    */
   private boolean isWallCorner(int aX, int aY, byte aLayer) {
      HouseData.HouseTile corner = this.getTile(aX, aY, aLayer);
      return corner != null && !corner.isWallCorner ? false : true;
   }

   public WallData getWallAt(int x, int y, int endX, int endY, byte layer) {
      return this.getWallAt(x, y, endX, endY, layer, 0);
   }

   /**
    * Derives the direction from the end point: equal y at both ends means dir 0, anything else dir
    * 1. Only real walls are looked up here, never placeholders.
    */
   public WallData getWallAt(int x, int y, int endX, int endY, byte layer, int height) {
      byte dir = (byte)(y == endY ? 0 : 1);
      long wallId = Tiles.getHouseWallId(x, y, height, layer, dir);
      return this.walls.get(wallId);
   }

   /**
    * Exact key lookup; null when no floor has that position, height and layer.
    */
   public FloorData getFloorAt(int x, int y, byte layer, int height) {
      long floorId = Tiles.getFloorId(x, y, height, layer);
      return this.floors.get(floorId);
   }

   /**
    * Roofs share the floor id scheme, so the same key function is used.
    */
   public RoofData getRoofAt(int x, int y, byte layer, int height) {
      long floorId = Tiles.getFloorId(x, y, height, layer);
      return (RoofData)this.roofs.get(floorId);
   }

   /**
    * Sets the wall's open state and the collision manager's passability together so they stay in
    * step. An unknown id changes nothing and is logged only when extra error logging is on.
    */
   public void setWallOpen(int aX, int aY, int aHeightOffset, byte layer, byte dir, boolean open) {
      long wallId = Tiles.getHouseWallId(aX, aY, aHeightOffset, layer, dir);
      WallData wall = (WallData)this.walls.get(wallId);
      if(wall != null) {
         wall.setOpen(open);
         this.world.getCollisionManager().setMayPass(wall, open);
      } else if(Options.logExtraErrors.value()) {
         System.out.println("Attempted to open non-euclidean wall.");
      }

   }

   /**
    * Same pattern as setWallOpen, but it changes only passability, not the open state.
    */
   public void setWallPassable(int aX, int aY, int aHeightOffset, byte layer, byte dir, boolean passable) {
      long wallId = Tiles.getHouseWallId(aX, aY, aHeightOffset, layer, dir);
      WallData wall = (WallData)this.walls.get(wallId);
      if(wall != null) {
         wall.setMayPass(passable);
         this.world.getCollisionManager().setMayPass(wall, passable);
      } else if(Options.logExtraErrors.value()) {
         System.out.println("Attempted to toggle non-euclidean wall.");
      }

   }

   /**
    * Tries the id as a floor, then a roof, then a wall, and finally as a wall id with its top 8
    * bits cleared. The first hit gets the new state, and later lookups are skipped.
    */
   public final void setDamageState(long wallId, byte newState) {
      StructureData floor = (StructureData)this.floors.get(Long.valueOf(wallId));
      if(floor != null) {
         floor.setDamageState(newState);
      } else {
         StructureData roof = (StructureData)this.roofs.get(Long.valueOf(wallId));
         if(roof != null) {
            roof.setDamageState(newState);
         } else {
            StructureData wall = (StructureData)this.walls.get(Long.valueOf(wallId));
            if(wall != null) {
               wall.setDamageState(newState);
            } else {
               StructureData sameWall = (StructureData)this.walls.get(Long.valueOf(wallId & 0xffffffffffffffL));
               if(sameWall != null) {
                  sameWall.setDamageState(newState);
               }
            }
         }
      }
   }

   public AnimationData getAnimation(String animationName) {
      return null;
   }

   /**
    * Unregisters every placeholder, wall, floor and roof from rendering and collision and calls
    * remove on each. Real pieces also leave the select bar, which placeholders were never added
    * to. The two mesh buffers are deleted last.
    */
   public void remove() {
      Iterator it = this.fakeWalls.values().iterator();

      while(it.hasNext()) {
         WallData next = (WallData)it.next();
         this.world.getCellRenderer().removeStructure(next);
         this.world.getCollisionManager().removeStructure(next);
         next.remove();
      }

      it = this.walls.values().iterator();
      Iterator it2;
      while(it.hasNext()) {
         WallData next = (WallData)it.next();
         this.removeFromSelectBar(next);
         this.world.getCellRenderer().removeStructure(next);
         this.world.getCollisionManager().removeStructure(next);
         next.remove();
      }


      it2 = this.floors.values().iterator();

      while(it2.hasNext()) {
         HouseFloorData next = (HouseFloorData)it2.next();
         this.removeFromSelectBar(next);
         this.world.getCellRenderer().removeStructure(next);
         this.world.getCollisionManager().removeStructure(next);
         next.remove();
      }

      it2 = this.roofs.values().iterator();
      while(it2.hasNext()){
         HouseRoofData next = (HouseRoofData)it2.next();
         this.removeFromSelectBar(next);
         this.world.getCellRenderer().removeStructure(next);
         this.world.getCollisionManager().removeStructure(next);
         next.remove();
      }


      if(this.vbo != null){
         vbo.delete();
      }
      if(this.ibo != null){
         ibo.delete();
      }
   }

   /**
    * Accepts null, so callers can pass the result of a lookup that found nothing.
    */
   private void removeFromSelectBar(PickableUnit pickableUnit) {
      if(pickableUnit != null) {
         this.world.getHud().getSelectBar().removeItem(pickableUnit.getId());
      }

   }

   public String getHoverName() {
      return this.name;
   }

   public ModelResourceWrapper getModel() {
      return null;
   }

   /**
    * Removes a real wall by position, height offset, direction and layer; it is taken out of the
    * map and the collision manager only when it exists.
    */
   public void RemoveIndoorWall(int x, int y, int aHeightOffset, byte dir, byte layer) {
      long wallId = Tiles.getHouseWallId(x, y, aHeightOffset, layer, dir);
      WallData wall = (WallData)this.walls.get(wallId);
      if(wall != null) {
         this.walls.remove(wallId);
         this.world.getCollisionManager().removeStructure(wall);
      }

      this.world.getCellRenderer().removeStructure(wall);
      this.removeFromSelectBar(wall);
   }

   @Override
   public ModelResourceWrapper getModelWrapper() {
      return null;
   }

   public short getIconId() {
      return -1;
   }

   public Texture getIconTexture() {
      return null;
   }

   /**
    * Replaces any roof with the same tile, height offset and layer. The new roof is stored, and
    * the roof calculation reruns over all roofs before the piece is added to the renderer. Only a
    * completed roof gets collision, and the select bar is told last.
    */
   public void addRoof(int tilex, int tiley, short heightOffset, StructureConstants.FloorType roofType, StructureConstants.FloorMaterial roofMaterial, StructureConstants.FloorState roofState, byte layer, float rotation, byte specialRoofId) {
      long id = Tiles.getFloorId(tilex, tiley, heightOffset, layer);
      HouseRoofData oldRoof = roofs.remove(id);
      if(oldRoof != null) {
         roofs.remove(id);
         this.world.getCellRenderer().removeStructure(oldRoof);
         this.world.getCollisionManager().removeStructure(oldRoof);
      }

      HouseRoofData roof = new HouseRoofData(id, this, tilex, tiley, heightOffset, layer, roofType, roofMaterial, roofState, rotation, specialRoofId);
      roof.initialize();
      this.roofs.put(id, roof);
      // Runs after put, so the new roof is part of the neighbour checks and gets its own model and
      // height along with its neighbours.
      this.calculateRoofConstruction(null);
      this.world.getCellRenderer().addStructure(roof);
      if(roofState == StructureConstants.FloorState.COMPLETED)
         this.world.getCollisionManager().addStructure(roof);
      this.world.getHud().getSelectBar().setNewSelectedIftheSameId(roof);
   }

   /**
    * Removing a roof reruns the roof calculation, because the roofs bordering the gap change shape
    * and stack level.
    */
   public void removeRoof(int tilex, int tiley, short heightOffset, byte layer) {
      long id = Tiles.getFloorId(tilex, tiley, heightOffset, layer);
      HouseRoofData oldRoof = roofs.get(id);
      roofs.remove(id);
      this.removeFromSelectBar(oldRoof);
      if(oldRoof != null){
         this.world.getCellRenderer().removeStructure(oldRoof);
         this.world.getCollisionManager().removeStructure(oldRoof);
      }
      this.calculateRoofConstruction(null);
   }

   /**
    * Replaces any floor with the same tile, height offset and layer. The old floor leaves
    * collision and rendering and is flagged for removal from the animation list before the new
    * floor is registered and passed to the select bar.
    */
   public void addFloor(int aX, int aY, short floorHeightOffset, StructureConstants.FloorType floorType, StructureConstants.FloorMaterial floorMaterial, StructureConstants.FloorState floorState, byte layer, byte dir) {
      long id = Tiles.getFloorId(aX, aY, floorHeightOffset, layer);
      HouseFloorData oldFloor = floors.remove(id);
      if (oldFloor != null) {
         this.world.getCollisionManager().removeStructure(oldFloor);
         this.world.getCellRenderer().removeStructure(oldFloor);
         oldFloor.setRemoveFromAnimationList(true);
         if (Options.logExtraErrors.value()) {

         }
      }
      HouseFloorData floor = new HouseFloorData(id, this, aX, aY, floorHeightOffset, floorType, floorMaterial, floorState, layer, dir);
      floor.initialize();
      floors.put(id, floor);
      this.world.getCellRenderer().addStructure(floor);
      this.world.getCollisionManager().addStructure(floor);
      this.world.getHud().getSelectBar().setNewSelectedIftheSameId(floor);
   }

   /**
    * Does nothing when no floor has that id; otherwise the floor leaves the map, the renderer,
    * collision and the select bar.
    */
   public void removeFloor(int aX, int aY, short hOffset, byte layer) {
      long id = Tiles.getFloorId(aX, aY, hOffset, layer);
      if (floors != null && floors.containsKey(id)) {
         FloorData floor = this.floors.get(id);
         this.floors.remove(floor.getId());

         this.world.getCellRenderer().removeStructure(floor);
         this.world.getCollisionManager().removeStructure(floor);
         this.removeFromSelectBar(floor);
      }
   }

   @Override
   public List<SubPickableUnit> getSubPickableUnitList() {
      return null;
   }

   /**
    * Scans the whole map by tile and height offset, ignoring keys and layer, and returns the first
    * match.
    */
   private HouseRoofData getRoof(int tileX, int tileY, float heightOffset, Map<Long, HouseRoofData> roofMap){
      Iterator<HouseRoofData> it = roofMap.values().iterator();
      while (it.hasNext()) {
         HouseRoofData roof = it.next();
         if(roof.xTile == tileX && roof.yTile == tileY && roof.getHeightOffset() == heightOffset) {
            return roof;
         }
      }
      return null;
   }

   /**
    * Absent roofs and roofs in PLANNING or BUILDING state count as gaps; any other state counts as
    * finished.
    */
   private boolean isRoofFinishedAt(int tileX, int tileY, float heightOffset, Map<Long, HouseRoofData> roofMap){
      HouseRoofData houseRoofData = getRoof(tileX, tileY, heightOffset, roofMap);
      if(houseRoofData == null)
         return false;
      else{
         if(houseRoofData.roofState == StructureConstants.FloorState.PLANNING)
            return false;
         else if(houseRoofData.roofState == StructureConstants.FloorState.BUILDING)
            return false;
      }
      return true;
   }

   /**
    * Working set of roofs still to be shaped; whatever survives a pass moves up one stack level.
    */
   Map<Long, HouseRoofData> roofCalcMap = new HashMap();
   /**
    * Neighbour lookup set: every roof at level 0, then only the roofs left in the working set.
    */
   Map<Long, HouseRoofData> roofCheckMap = new HashMap();
   /**
    * Stack level of the current pass; each level lifts roofs by 3.5.
    */
   int heightLevel = 0;
   /**
    * Called with null by addRoof and removeRoof, which starts at level 0 with both sets filled
    * from roofs. Each pass shapes every finished roof in the working set from its eight
    * same-height neighbours and removes it, except fully surrounded roofs, which stay. The check
    * set then shrinks to those survivors and the method recurses one level up. The roof with the
    * largest y in each height group has no southern neighbour, so it leaves every pass and the
    * recursion ends.
    */
   private void calculateRoofConstruction(Map<Long, HouseRoofData> t){
      if(t == null){
         roofCalcMap.clear();
         Iterator<HouseRoofData> it = roofs.values().iterator();
         while (it.hasNext()) {
            HouseRoofData roof = it.next();
            roofCalcMap.put(roof.id, roof);
         }

         roofCheckMap.clear();
         Iterator<HouseRoofData> it2 = roofs.values().iterator();
         while (it2.hasNext()) {
            HouseRoofData roof = it2.next();
            roofCheckMap.put(roof.id, roof);
         }

         heightLevel = 0;
         t = roofCalcMap;
      }

      Iterator<HouseRoofData> it = t.values().iterator();
      while (it.hasNext()) {
         HouseRoofData roof = it.next();

         boolean remove = true;

         // Unfinished roofs leave the working set with their model, rotation and height unchanged.
         if(roof.roofState == StructureConstants.FloorState.PLANNING ||
                 roof.roofState == StructureConstants.FloorState.BUILDING){
            it.remove();
            continue;
         }

         int tileX = roof.xTile;
         int tileY = roof.yTile;
         float heightOffset = roof.getHeightOffset();

         //Check if roof tiles in this layer is connected
         boolean isRoofNorth = isRoofFinishedAt(tileX + 0, tileY - 1, heightOffset, roofCheckMap);
         // The eight neighbour checks use the same height offset and the check set, so at higher
         // levels only roofs still in the stack count as neighbours.
         boolean isRoofNorthEast = isRoofFinishedAt(tileX + 1, tileY - 1, heightOffset, roofCheckMap);
         boolean isRoofEast = isRoofFinishedAt(tileX + 1, tileY - 0, heightOffset, roofCheckMap);
         boolean isRoofSouthEast = isRoofFinishedAt(tileX + 1, tileY + 1, heightOffset, roofCheckMap);
         boolean isRoofSouth = isRoofFinishedAt(tileX + 0, tileY + 1, heightOffset, roofCheckMap);
         boolean isRoofSouthWest = isRoofFinishedAt(tileX - 1, tileY + 1, heightOffset, roofCheckMap);
         boolean isRoofWest = isRoofFinishedAt(tileX - 1, tileY + 0, heightOffset, roofCheckMap);
         boolean isRoofNorthWest = isRoofFinishedAt(tileX - 1, tileY - 1, heightOffset, roofCheckMap);

         // Base model name plus a dot; a suffix chosen below names the piece shape. Branches are
         // tested in order and the first match wins, so patterns that depend on diagonals come
         // before the plain side counts. Every combination of the four side neighbours reaches
         // some branch, so only a fully surrounded roof keeps the bare name. A north-west block
         // corner, with only east, south and south-east neighbours, takes suffix 2 at 180 degrees.
         String modelName = StructureConstants.FloorType.getModelName(roof.roofType, roof.roofMaterial, roof.roofState) + ".";
         float rotation = roof.getRotation();
         byte special = roof.getSpecialRoofId();

         //Full surrounded roof
         if(isRoofNorth && isRoofEast && isRoofSouth && isRoofWest &&
                 isRoofNorthEast &&  isRoofSouthEast && isRoofSouthWest && isRoofNorthWest){
            // Stays in the working set to be shaped again one level up; on this pass it keeps its
            // own rotation and gets no suffix.
            remove = false;
         }
         //Inner roof tiles
         else if(isRoofNorth && isRoofEast && isRoofSouth && isRoofWest && !isRoofNorthEast && isRoofSouthEast && !isRoofSouthWest && isRoofNorthWest){
            rotation = 0.0f;
            modelName += "15";
         } else if(isRoofNorth && isRoofEast && isRoofSouth && isRoofWest && isRoofNorthEast && !isRoofSouthEast && isRoofSouthWest && !isRoofNorthWest){
            rotation = 90.0f;
            modelName += "15";
         } else if(isRoofNorth && isRoofEast && isRoofSouth && isRoofWest && isRoofNorthEast && !isRoofSouthEast && isRoofSouthWest && isRoofNorthWest){
            rotation = 180.0f;
            modelName += "12";
         } else if(isRoofNorth && isRoofEast && isRoofSouth && isRoofWest && !isRoofNorthEast && isRoofSouthEast && isRoofSouthWest && isRoofNorthWest){
            rotation = 270.0f;
            modelName += "12";
         } else if(isRoofNorth && isRoofEast && isRoofSouth && isRoofWest && isRoofNorthEast && isRoofSouthEast && !isRoofSouthWest && isRoofNorthWest){
            rotation = 90.0f;
            modelName += "12";
         } else if(isRoofNorth && isRoofEast && isRoofSouth && isRoofWest && isRoofNorthEast && isRoofSouthEast && isRoofSouthWest && !isRoofNorthWest){
            rotation = 0.0f;
            modelName += "12";
         }
         //Outer connecting roof tiles
         else if(isRoofNorth && isRoofEast && isRoofSouth && isRoofWest && !isRoofSouthWest && !isRoofSouthEast && isRoofNorthWest && isRoofNorthEast){
            rotation = 270.0f;
            modelName += "11";
         } else if(isRoofNorth && isRoofEast && isRoofSouth && isRoofWest && !isRoofNorthWest && !isRoofSouthWest && isRoofNorthEast && isRoofSouthEast){
            rotation = 180.0f;
            modelName += "11";
         } else if(isRoofNorth && isRoofEast && isRoofSouth && isRoofWest && !isRoofNorthWest && !isRoofNorthEast && isRoofSouthWest && isRoofSouthEast){
            rotation = 90.0f;
            modelName += "11";
         } else if(isRoofNorth && isRoofEast && isRoofSouth && isRoofWest && isRoofNorthWest && !isRoofNorthEast && isRoofSouthWest && !isRoofSouthEast){
            rotation = 0.0f;
            modelName += "11";
         }
         // One missing roof tile
         else if(isRoofNorth && isRoofEast && isRoofSouth && isRoofWest && !isRoofNorthEast && !isRoofSouthEast && !isRoofSouthWest && isRoofNorthWest){
            rotation = 0.0f;
            modelName += "14";
         } else if(isRoofNorth && isRoofEast && isRoofSouth && isRoofWest && isRoofNorthEast && !isRoofSouthEast && !isRoofSouthWest && !isRoofNorthWest){
            rotation = 270.0f;
            modelName += "14";
         } else if(isRoofNorth && isRoofEast && isRoofSouth && isRoofWest && !isRoofNorthEast && isRoofSouthEast && !isRoofSouthWest && !isRoofNorthWest){
            rotation = 180.0f;
            modelName += "14";
         } else if(isRoofNorth && isRoofEast && isRoofSouth && isRoofWest && !isRoofNorthEast && !isRoofSouthEast && isRoofSouthWest && !isRoofNorthWest){
            rotation = 90.0f;
            modelName += "14";
         }
         //2 tile connectors
         else if(!isRoofNorth && isRoofEast && isRoofSouth && isRoofWest && !isRoofSouthEast && isRoofSouthWest){
            rotation = 0.0f;
            modelName += "8";
         }
         else if(isRoofNorth && !isRoofEast && isRoofSouth && isRoofWest && isRoofNorthWest && !isRoofSouthWest){
            rotation = 270.0f;
            modelName += "8";
         }
         else if(isRoofNorth && isRoofEast && !isRoofSouth && isRoofWest && !isRoofNorthWest && isRoofNorthEast){
            rotation = 180.0f;
            modelName += "8";
         }
         else if(isRoofNorth && isRoofEast && isRoofSouth && !isRoofWest && !isRoofNorthEast && isRoofSouthEast){
            rotation = 90.0f;
            modelName += "8";
         }
         // U shape roof tiles
         else if(isRoofNorth && isRoofEast && isRoofSouth && !isRoofWest && !isRoofSouthEast&& isRoofNorthEast){
            rotation = 270.0f;
            modelName += "13";
         }
         else if(!isRoofNorth && isRoofEast && isRoofSouth && isRoofWest && !isRoofSouthWest&& isRoofSouthEast){
            rotation = 180.0f;
            modelName += "13";
         }
         else if(isRoofNorth && !isRoofEast && isRoofSouth && isRoofWest && !isRoofNorthWest&& isRoofSouthWest){
            rotation = 90.0f;
            modelName += "13";
         }
         else if(isRoofNorth && isRoofEast && !isRoofSouth && isRoofWest && !isRoofNorthEast&& isRoofNorthWest){
            rotation = 0.0f;
            modelName += "13";
         }
         // UpperShape
         else if(isRoofNorth && isRoofEast && !isRoofSouth && isRoofWest && !isRoofNorthEast && !isRoofNorthWest){
            rotation = 90.0f;
            modelName += "10";
         }
         else if(!isRoofNorth && isRoofEast && isRoofSouth && isRoofWest && !isRoofSouthEast&& !isRoofSouthWest){
            rotation = 270.0f;
            modelName += "10";
         }
         else if(isRoofNorth && !isRoofEast && isRoofSouth && isRoofWest && !isRoofSouthWest&& !isRoofNorthWest){
            rotation = 180.0f;
            modelName += "10";
         }
         else if(isRoofNorth && isRoofEast && isRoofSouth && !isRoofWest && !isRoofNorthEast&& !isRoofSouthEast){
            rotation = 0.0f;
            modelName += "10";
         }
         // Single border tiles
         else if(!isRoofNorth && isRoofEast && isRoofSouth && !isRoofWest && isRoofSouthEast){
            rotation = 180.0f;
            modelName += "2";
         }
         else if(!isRoofNorth && !isRoofEast && isRoofSouth && isRoofWest && isRoofSouthWest){
            rotation = 90.0f;
            modelName += "2";
         }
         else if(isRoofNorth && !isRoofEast && !isRoofSouth && isRoofWest && isRoofNorthWest){
            rotation = 0.0f;
            modelName += "2";
         }
         else if(isRoofNorth && isRoofEast && !isRoofSouth && !isRoofWest && isRoofNorthEast){
            rotation = 270.0f;
            modelName += "2";
         }
         // Single roof tile
         else if(!isRoofNorth && !isRoofEast && !isRoofSouth && !isRoofWest){
            // No side neighbours: a lone piece, which is what the single top roof of a stack gets.
            rotation = 0.0f;
            modelName += "1";
         }
         // End pieces
         else if(isRoofNorth && !isRoofEast && !isRoofSouth && !isRoofWest){
            rotation = 270.0f;
            modelName += "5";
         }
         else if(!isRoofNorth && isRoofEast && !isRoofSouth && !isRoofWest){
            rotation = 180.0f;
            modelName += "5";
         }
         else if(!isRoofNorth && !isRoofEast && isRoofSouth && !isRoofWest){
            rotation = 90.0f;
            modelName += "5";
         }
         else if(!isRoofNorth && !isRoofEast && !isRoofSouth && isRoofWest){
            rotation = 0.0f;
            modelName += "5";
         }
         // 3 Combiner pieces
         else if(!isRoofNorth && isRoofEast && isRoofSouth && !isRoofWest){
            rotation = 270.0f;
            modelName += "9";
         }
         else if(isRoofNorth && isRoofEast && !isRoofSouth && !isRoofWest){
            rotation = 0.0f;
            modelName += "9";
         }
         else if(isRoofNorth && !isRoofEast && !isRoofSouth && isRoofWest){
            rotation = 90.0f;
            modelName += "9";
         }
         else if(!isRoofNorth && !isRoofEast && isRoofSouth && isRoofWest){
            rotation = 180.0f;
            modelName += "9";
         }
         // 4 Combiner pieces
         else if(isRoofNorth && !isRoofEast && isRoofSouth && !isRoofWest){
            rotation = 90.0f;
            modelName += "6";
         }
         else if(!isRoofNorth && isRoofEast && !isRoofSouth && isRoofWest){
            rotation = 0.0f;
            modelName += "6";
         }
         else if(isRoofNorth && isRoofEast && isRoofSouth && !isRoofWest){
            rotation = 90.0f;
            modelName += "4";
         }
         else if(!isRoofNorth && isRoofEast && isRoofSouth && isRoofWest){
            rotation = 0.0f;
            modelName += "4";
         }
         else if(isRoofNorth && !isRoofEast && isRoofSouth && isRoofWest){
            rotation = 270.0f;
            modelName += "4";
         }
         else if(isRoofNorth && isRoofEast && !isRoofSouth && isRoofWest){
            rotation = 180.0f;
            modelName += "4";
         } // Center piece
         else if(isRoofNorth && isRoofEast && isRoofSouth && isRoofWest){
            // Reached with all four sides present when the diagonals matched none of the earlier
            // patterns.
            rotation = 0.0f;
            modelName += "7";
         }

         // A special id replaces the chosen rotation with the roof's stored one and appends the id
         // to whatever name was chosen.
         if(special != -1){
            rotation = roof.getRotation();
            modelName += "." + special;
         }

         // Every finished roof in the pass is updated here, surrounded ones included.
         roof.setRotation(rotation);
         // The height offset is heightLevel times 3.5, so a roof shaped at level 2 sits 7 above
         // its base.
         roof.setInternalHOffset(heightLevel * 3.5f);
         roof.touch();

         roof.changeModel(modelName);
         if(remove){
            it.remove();
         }
      }

      // The check set becomes the roofs still in the working set, so the next level sees only the
      // inner block.
      roofCheckMap.clear();
      Iterator<HouseRoofData> it2 = t.values().iterator();
      while (it2.hasNext()) {
         HouseRoofData roof = it2.next();
         roofCheckMap.put(roof.id, roof);
      }

      // For a 3 by 3 block of finished roofs, the eight outer ones get edge or corner models at
      // height 0 and only the centre stays. On the next pass it has no neighbours, gets suffix 1
      // and is lifted by 3.5.
      if(!roofCalcMap.isEmpty()){
         heightLevel++;
         calculateRoofConstruction(roofCalcMap);
      }

      // Reached at the end of every recursion level, so the cell is notified once per level.
      if(cell != null)
         cell.structureUpdated(this);
   }

   /**
    * A tile whose position and layer are fixed, plus two flags that buildWalls rewrites and
    * rebuildVertexBuffer reads.
    */
   private final class HouseTile {
      final int iX;
      final int iY;
      final byte iLayer;
      /**
       * True when the grid corner at this tile's x, y lies on a wall, so the mesh dips there.
       */
      boolean isWallCorner;
      /**
       * Bit set of the tile's outer edges from buildWalls: 1 for y - 1, 2 for x - 1, 4 for y + 1,
       * 8 for x + 1.
       */
      int wallMask;

      HouseTile(int aX, int aY, byte aLayer) {
         this.iX = aX;
         this.iY = aY;
         this.iLayer = aLayer;
      }

      /**
       * Hash and equality use the owning house, x, y and layer but not the two flags, so a tile
       * keeps its identity while buildWalls rewrites them.
       */
      public int hashCode() {
         int prime = 31;
         int result = 1;
         result = 31 * result + this.getOuterType().hashCode();
         result = 31 * result + this.iX;
         result = 31 * result + this.iY;
         result = 31 * result + this.iLayer;
         return result;
      }

      public boolean equals(Object obj) {
         if(this == obj) {
            return true;
         } else if(obj == null) {
            return false;
         } else if(!(obj instanceof HouseData.HouseTile)) {
            return false;
         } else {
            HouseData.HouseTile other = (HouseData.HouseTile)obj;
            if(!this.getOuterType().equals(other.getOuterType())) {
               return false;
            } else if(this.iX != other.iX) {
               return false;
            } else if(this.iY != other.iY) {
               return false;
            } else if(this.iLayer != other.iLayer) {
               return false;
            } else {
               return true;
            }
         }
      }

      private HouseData getOuterType() {
         return HouseData.this;
      }
   }
}
