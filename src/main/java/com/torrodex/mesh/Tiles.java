package com.torrodex.mesh;

/**
 * Tile types and the ids of things that sit on the tile grid.
 *
 * <p>Every id made here is a long laid out as follows (bit 0 is the lowest):
 * <pre>
 *  bits  0-3   kind (1 tile, 2 tile below the surface, 3 corner, 4 border, 5 border object,
 *              6 fence, 7 house wall, 8 floor, 9 bridge part; 0 is never made here, so ids the
 *              server hands out keep their low four bits 0 to stay apart)
 *  bit   4     layer: 1 for the cave layer (layer below 0), 0 for the surface
 *  bits  5-7   direction (0-7)
 *  bits  8-15  sub-type (border object type, bridge part code)
 *  bits 16-31  tile y (0-65535)
 *  bits 32-47  tile x (0-65535)
 *  bits 48-63  height offset (16 bits, two's complement)
 * </pre>
 * So two ids are equal only when every field is, and decodeTileX/decodeTileY read the tile back
 * from any of them.
 */
public final class Tiles {
   private static final long KIND_TILE = 1;
   private static final long KIND_TILE_BELOW = 2;
   private static final long KIND_CORNER = 3;
   private static final long KIND_BORDER = 4;
   private static final long KIND_BORDER_OBJECT = 5;
   private static final long KIND_FENCE = 6;
   private static final long KIND_HOUSE_WALL = 7;
   private static final long KIND_FLOOR = 8;
   private static final long KIND_BRIDGE_PART = 9;

   // Tile.flags bits.
   private static final int TREE = 1;
   private static final int BUSH = 2;
   private static final int GRASS = 4;
   private static final int MYCELIUM = 8;
   private static final int TUNDRA = 16;
   private static final int ROAD = 32;
   private static final int VISIBLE_CAVE_DOOR = 64;

   /** Tiles by id; ids with no tile hold null. */
   private static final Tile[] TILES = new Tile[256];

   static {
      for (Tile tile : Tile.values()) {
         TILES[tile.getIntId()] = tile;
      }
   }

   private Tiles() {
   }

   private static long makeId(final long kind, final int x, final int y, final int heightOffset, final int layer, final int dir, final int subType) {
      return kind
            | (layer < 0 ? 1L << 4 : 0L)
            | ((long) (dir & 0x7) << 5)
            | ((long) (subType & 0xFF) << 8)
            | ((long) (y & 0xFFFF) << 16)
            | ((long) (x & 0xFFFF) << 32)
            | ((long) (heightOffset & 0xFFFF) << 48);
   }

   /**
    * The id of a tile; the same as getTileId(x, y, layer, true).
    */
   public static long getTileId(final int x, final int y, final int layer) {
      return getTileId(x, y, layer, true);
   }

   /**
    * The id of a tile. onSurface false gives a second id for the same tile (used for things under
    * the surface such as cave ceilings), so the two never clash.
    */
   public static long getTileId(final int x, final int y, final int layer, final boolean onSurface) {
      return makeId(onSurface ? KIND_TILE : KIND_TILE_BELOW, x, y, 0, layer, 0, 0);
   }

   public static long getTileCornerId(final int x, final int y, final int heightOffset, final byte layer) {
      return makeId(KIND_CORNER, x, y, heightOffset, layer, 0, 0);
   }

   /**
    * The id of a tile border; dir is a TileBorderDirection code.
    */
   public static long getBorderId(final int x, final int y, final int heightOffset, final byte layer, final int dir) {
      return makeId(KIND_BORDER, x, y, heightOffset, layer, dir, 0);
   }

   /**
    * The id of an object of the given type on a tile border.
    */
   public static long getBorderObjectId(final int x, final int y, final int heightOffset, final byte layer, final int dir, final byte type) {
      return makeId(KIND_BORDER_OBJECT, x, y, heightOffset, layer, dir, type);
   }

   public static long getFenceId(final int x, final int y, final int heightOffset, final byte layer, final byte dir) {
      return makeId(KIND_FENCE, x, y, heightOffset, layer, dir, 0);
   }

   public static long getHouseWallId(final int x, final int y, final int heightOffset, final byte layer, final byte dir) {
      return makeId(KIND_HOUSE_WALL, x, y, heightOffset, layer, dir, 0);
   }

   public static long getFloorId(final int x, final int y, final int heightOffset, final byte layer) {
      return makeId(KIND_FLOOR, x, y, heightOffset, layer, 0, 0);
   }

   public static long getBridgePartId(final int x, final int y, final int heightOffset, final byte layer, final byte code) {
      return makeId(KIND_BRIDGE_PART, x, y, heightOffset, layer, 0, code);
   }

   /**
    * The tile x of any id made by this class.
    */
   public static int decodeTileX(final long id) {
      return (int) ((id >>> 32) & 0xFFFF);
   }

   /**
    * The tile y of any id made by this class.
    */
   public static int decodeTileY(final long id) {
      return (int) ((id >>> 16) & 0xFFFF);
   }

   /**
    * The tile with this id (only the low 8 bits count), or null if there is none.
    */
   public static Tile getTile(final int id) {
      return TILES[id & 0xFF];
   }

   /**
    * The tile with this id, read unsigned, or null if there is none.
    */
   public static Tile getTile(final byte id) {
      return getTile(id & 0xFF);
   }

   /**
    * True for every tile except the open cave tiles, TILE_CAVE and TILE_CAVE_EXIT; the cave layer
    * holds solid rock as any other tile (TILE_ROCK). An unknown (null) tile is solid.
    */
   public static boolean isSolidCave(final Tile tile) {
      return tile != Tile.TILE_CAVE && tile != Tile.TILE_CAVE_EXIT;
   }

   public static boolean isVisibleMineDoor(final Tile tile) {
      return tile != null && tile.isVisibleCaveDoor();
   }

   /**
    * Whether the tile with this id (low 8 bits) is a visible mine door.
    */
   public static boolean isVisibleMineDoor(final int id) {
      return isVisibleMineDoor(getTile(id));
   }

   /**
    * Directions of a tile border or corner, as codes in border and bridge part ids.
    */
   public enum TileBorderDirection {
      /** The border along x at the tile's y (its north border). */
      DIR_HORIZ((byte) 0),
      /** The corner at the tile's (x, y). */
      CORNER((byte) 1),
      /** The border along y at the tile's x (its west border). */
      DIR_DOWN((byte) 2);

      private final byte code;

      TileBorderDirection(final byte code) {
         this.code = code;
      }

      public byte getCode() {
         return this.code;
      }
   }

   /**
    * How a road tile is cut: straight, or diagonally with the road filling the named half. The
    * direction is the low three bits of a road tile's data.
    */
   public enum TileRoadDirection {
      DIR_STRAIGHT,
      DIR_NW,
      DIR_NE,
      DIR_SE,
      DIR_SW
   }

   /**
    * Tile types. The id is the byte the terrain data holds.
    *
    * <p>The data byte of a tile is read by kind: grass-like tiles and the ground under trees
    * keep a growth stage in bits 0-1 (GrassData), flowers in bits 2-4; trees and bushes keep
    * their age in bits 4-7 (FoliageAge) and a harvestable flag in bit 3; fields keep crop, age
    * and tending (FieldData); roads keep their direction in bits 0-2 (TileRoadDirection).
    */
   public enum Tile {
      TILE_HOLE(0, "Hole", "hole", 0),
      TILE_GRASS(1, "Grass", "grass", GRASS),
      TILE_ROCK(2, "Rock", "rock", 0),
      TILE_DIRT_PACKED(3, "Packed dirt", "dirt.packed", 0),
      TILE_GRAVEL(4, "Gravel", "gravel", ROAD),
      TILE_SNOW(5, "Snow", "snow", 0),
      TILE_LAVA(6, "Lava", "lava", 0),
      TILE_TAR(7, "Tar", "tar", 0),
      TILE_REED(8, "Reed", "reed", GRASS),
      TILE_KELP(9, "Kelp", "kelp", GRASS),
      TILE_LAWN(10, "Lawn", "lawn", 0),
      TILE_MYCELIUM(11, "Mycelium", "mycelium", MYCELIUM),
      TILE_MYCELIUM_LAWN(12, "Mycelium lawn", "mycelium.lawn", MYCELIUM),
      TILE_FIELD(13, "Field", "field", 0),
      TILE_FIELD2(14, "Field", "field", 0),
      TILE_COBBLESTONE(15, "Cobblestone", "cobblestone", ROAD),
      TILE_COBBLESTONE_ROUGH(16, "Rough cobblestone", "cobblestone.rough", ROAD),
      TILE_COBBLESTONE_ROUND(17, "Round cobblestone", "cobblestone.round", ROAD),
      TILE_STONE_SLABS(18, "Stone slabs", "slabs.stone", ROAD),
      TILE_SLATE_SLABS(19, "Slate slabs", "slabs.slate", ROAD),
      TILE_MARBLE_SLABS(20, "Marble slabs", "slabs.marble", ROAD),
      TILE_SANDSTONE_SLABS(21, "Sandstone slabs", "slabs.sandstone", ROAD),
      TILE_SLATE_BRICKS(22, "Slate bricks", "bricks.slate", ROAD),
      TILE_MARBLE_BRICKS(23, "Marble bricks", "bricks.marble", ROAD),
      TILE_SANDSTONE_BRICKS(24, "Sandstone bricks", "bricks.sandstone", ROAD),
      TILE_POTTERY_BRICKS(25, "Pottery bricks", "bricks.pottery", ROAD),
      TILE_PLANKS(26, "Planks", "planks", ROAD),
      TILE_PLANKS_TARRED(27, "Tarred planks", "planks.tarred", ROAD),
      TILE_MINE_DOOR_STONE(28, "Stone mine door", "minedoor.stone", VISIBLE_CAVE_DOOR),
      TILE_CAVE(29, "Cave", "cave", 0),
      TILE_CAVE_EXIT(30, "Cave exit", "cave.exit", 0),
      TILE_TREE_OAK(40, "Oak tree", "grass", TREE),
      TILE_TREE_BIRCH(41, "Birch tree", "grass", TREE),
      TILE_TREE_PINE(42, "Pine tree", "grass", TREE),
      TILE_TREE_APPLE(43, "Apple tree", "grass", TREE),
      TILE_BUSH_LINGONBERRY(44, "Lingonberry bush", "grass", BUSH),
      TILE_BUSH_RASPBERRY(45, "Raspberry bush", "grass", BUSH),
      TILE_MYCELIUM_TREE_OAK(50, "Oak tree", "mycelium", TREE | MYCELIUM),
      TILE_MYCELIUM_TREE_BIRCH(51, "Birch tree", "mycelium", TREE | MYCELIUM),
      TILE_MYCELIUM_TREE_PINE(52, "Pine tree", "mycelium", TREE | MYCELIUM),
      TILE_MYCELIUM_TREE_APPLE(53, "Apple tree", "mycelium", TREE | MYCELIUM),
      TILE_MYCELIUM_BUSH_LINGONBERRY(54, "Lingonberry bush", "mycelium", BUSH | MYCELIUM),
      TILE_MYCELIUM_BUSH_RASPBERRY(55, "Raspberry bush", "mycelium", BUSH | MYCELIUM),
      TILE_TUNDRA_TREE_OAK(60, "Oak tree", "tundra", TREE | TUNDRA),
      TILE_TUNDRA_TREE_BIRCH(61, "Birch tree", "tundra", TREE | TUNDRA),
      TILE_TUNDRA_TREE_PINE(62, "Pine tree", "tundra", TREE | TUNDRA),
      TILE_TUNDRA_TREE_APPLE(63, "Apple tree", "tundra", TREE | TUNDRA),
      TILE_TUNDRA_BUSH_LINGONBERRY(64, "Lingonberry bush", "tundra", BUSH | TUNDRA),
      TILE_TUNDRA_BUSH_RASPBERRY(65, "Raspberry bush", "tundra", BUSH | TUNDRA);

      /** Icon ids of tiles follow one another from here, by tile id. */
      private static final int FIRST_ICON_ID = 384;

      /** The tile id as the terrain data holds it. */
      public final byte id;
      /** The terrain texture's resource name; tiles that look alike share one String. */
      public final String textureResource;
      private final String name;
      private final int flags;

      Tile(final int id, final String name, final String texture, final int flags) {
         this.id = (byte) id;
         this.name = name;
         this.textureResource = ("img.texture.terrain." + texture).intern();
         this.flags = flags;
      }

      /**
       * The id as 0-255, for indexing 256-entry tables.
       */
      public int getIntId() {
         return this.id & 0xFF;
      }

      public String getTextureResource() {
         return this.textureResource;
      }

      public int getIconId() {
         return FIRST_ICON_ID + getIntId();
      }

      /**
       * The name shown for the tile; the data byte does not change it.
       */
      public String getTileName(final byte data) {
         return this.name;
      }

      public boolean isTree() {
         return (this.flags & TREE) != 0;
      }

      public boolean isBush() {
         return (this.flags & BUSH) != 0;
      }

      /**
       * Grass, reed and kelp: tiles that grow and carry a GrassData growth stage.
       */
      public boolean isGrass() {
         return (this.flags & GRASS) != 0;
      }

      public boolean isMycelium() {
         return (this.flags & MYCELIUM) != 0;
      }

      public boolean isTundra() {
         return (this.flags & TUNDRA) != 0;
      }

      /**
       * Neither mycelium nor tundra.
       */
      public boolean isNormal() {
         return !isMycelium() && !isTundra();
      }

      /**
       * Paved tiles, whose data holds a TileRoadDirection.
       */
      public boolean isRoad() {
         return (this.flags & ROAD) != 0;
      }

      public boolean isVisibleCaveDoor() {
         return (this.flags & VISIBLE_CAVE_DOOR) != 0;
      }

      /**
       * Trees and bushes, whose data holds age, harvestable flag and the stage of the grass under
       * them.
       */
      public boolean usesNewData() {
         return isTree() || isBush();
      }

      /**
       * All tiles by id: 256 entries, null where no tile has that id.
       */
      public static Tile[] getTiles() {
         return TILES.clone();
      }
   }
}
