/*
 * Keeps two tile-indexed rasters of collideables, one for the surface and one for caves, filled
 * from walls, fences, roofs and trees, and from per-tile cave wall lines. Before a move,
 * rigCollidables gathers the collideables around the player's last tile into a working list. It
 * drops or adds some entries depending on the start tile, flying and cave exits. moveObject then
 * pushes the player's bounding sphere against that list and stores the result for
 * getObjectPosition, so rigCollidables must run before moveObject. The static
 * calculateCollisionLines methods turn structure data into line segments at four world units per
 * tile.
 */
package com.torrodex.client.collision.simple;

import com.torrodex.client.collision.CollisionManager;
import com.torrodex.client.game.CaveDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.cell.TreePosition;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;
import com.torrodex.client.renderer.structures.BridgePartData;
import com.torrodex.client.renderer.structures.FenceData;
import com.torrodex.client.renderer.structures.FloorData;
import com.torrodex.client.renderer.structures.RoofData;
import com.torrodex.client.renderer.structures.StructureData;
import com.torrodex.client.renderer.structures.WallData;
import com.torrodex.mesh.Tiles;
import com.torrodex.shared.constants.StructureConstantsEnum;
import com.torrodex.shared.constants.WallConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.vecmath.Vector3f;

/**
 * This is an implementation of CollisionManager with a minimalistic "collision library"
 * <p>
 * It collects all structures in a raster.
 */
public class CollisionManagerSimple implements CollisionManager {
    /**
     * Player sphere motion in x and y after the last moveObject; z is always set to 0.
     */
    private Vector3f movement = new Vector3f();
    /**
     * Position after the last moveObject: x and y come from the collision result, z is passed
     * through unchanged.
     */
    private Vector3f moved = new Vector3f();
    /**
     * Only read by removeCollidable to choose a raster; nothing in this class changes it from 0.
     */
    private int layer = 0;
    private final CollisionRaster surfaceCollisionRaster = new CollisionRaster();
    /**
     * Player sphere with id -1 and a starting radius of 0.3; setPlayerSize changes the radius.
     */
    private BoundingSphere playerBoundingSphere;
    /**
     * Working list rebuilt by each rigCollidables call and read by moveObject.
     */
    private List<Collideable> collideables = new ArrayList<>();
    private final CollisionRaster caveCollisionRaster = new CollisionRaster();
    /**
     * Cave wall lines keyed by the tile's cave buffer offset, at most one per tile in each map, so
     * addOrRemoveCaveWall can tell whether a line already exists and removeCaveLines can find
     * every line it added.
     */
    private final Map<Integer, CollisionLine> northCollisionLines = new HashMap<>();
    private final Map<Integer, CollisionLine> westCollisionLines = new HashMap<>();
    private World world;
    private boolean onFloor = false; // Always false.

    public CollisionManagerSimple(final World theworld) {
        this.world = theworld;
        playerBoundingSphere = new BoundingSphere(-1L, 0.3f);
    }

    @Override
    public void moveObject(final long wurmId, final Vector3f newPos) {
        // Only id -1, the player sphere, is simulated; any other id returns at once and leaves
        // moved as it was.
        if (wurmId != -1L) {
            return;
        }
        float oldPosX = playerBoundingSphere.getPos().x;
        float oldPosY = playerBoundingSphere.getPos().y;
        // The move starts from the sphere's own stored position, not from any position the caller
        // holds, and is tested against the list built by rigCollidables.
        Vec movementResult = playerBoundingSphere.move(oldPosX, oldPosY, newPos.x, newPos.y, collideables);
        moved.x = movementResult.x;
        moved.y = movementResult.y;
        // Height is not collision-resolved; it is copied from the requested position.
        moved.z = newPos.z;
        movement.x = playerBoundingSphere.getMotion().x;
        movement.y = playerBoundingSphere.getMotion().y;
        movement.z = 0;
    }

    public CollisionRaster getCaveCollisionRaster() {
        return caveCollisionRaster;
    }

    public CollisionRaster getSurfaceCollisionRaster() {
        return surfaceCollisionRaster;
    }

    @Override
    public void clear() {
        // Only the rasters are emptied; the cave line maps keep their entries until
        // removeCaveLines runs.
        surfaceCollisionRaster.clear();
        caveCollisionRaster.clear();
    }

    @Override
    public Vector3f getObjectPosition(final long wurmId) {
        // Ignores the id and returns the same shared vector every time, so callers see later moves
        // through it.
        return moved;
    }

    @Override
    public void stepSimulation(boolean ignoreCollisions, float terrainHeight) {}

    /**
     * Only layer -1 goes to the cave raster; every other layer value, for example 0, goes to the
     * surface raster.
     */
    private void addCollidable(final Collideable collidable, final int tilex, final int tiley, final int rasterlayer) {
        CollisionRaster raster = rasterlayer == -1 ? getCaveCollisionRaster() : getSurfaceCollisionRaster();
        raster.add(collidable, tilex, tiley);
    }

    private void removeCollidable(final long wurmId) {
        // With layer at 0 this picks the surface raster; the following cave removal means the id
        // is removed from both rasters.
        CollisionRaster raster = layer == -1 ? getCaveCollisionRaster() : getSurfaceCollisionRaster();
        raster.remove(wurmId);
        getCaveCollisionRaster().remove(wurmId);
    }

    @Override
    public boolean removeStructure(final FloorData floor) {
        return false;
    }

    @Override
    public boolean removeStructure(final RoofData roof) {
        if (roof == null) {
            return false;
        }
        // Removes every collideable carrying the roof id from both rasters, which covers all
        // sixteen lines added for it.
        removeCollidable(roof.getId());
        return true;
    }

    @Override
    public void addTree(final TreePosition tree) {
        // Radius is the larger horizontal scale times the base radius; for example, scales 1.2 and
        // 0.8 with base 0.5 give 0.6.
        float r1 = Math.max(tree.getScaleX(), tree.getScaleY()) * tree.getBaseRadius();
        // The id is built from the tree's tile with layer 0, so removeTree can rebuild the same id
        // from the tile alone.
        BoundingSphere sphere = new BoundingSphere(Tiles.getTileId(tree.getTileX(), tree.getTileY(), 0), r1, true);
        // The sphere is centred on the tree's world position, while it is filed under the tree's
        // tile cell.
        sphere.getPos().set(tree.getX(), tree.getY());
        addCollidable(sphere, tree.getTileX(), tree.getTileY(), 0);
    }

    @Override
    public void removeTree(final TreePosition tree) {
        // Removes only from the surface raster, using the same tile-based id as addTree.
        getSurfaceCollisionRaster().remove(Tiles.getTileId(tree.getTileX(), tree.getTileY(), 0));
    }

    private List<Collideable> getAllAround(final int x, final int y, final int onLayer) {
        // Any layer of 0 or more reads the surface raster and any negative layer reads the cave
        // raster, a wider cave test than addCollidable's check for exactly -1.
        if (onLayer >= 0) {
            return getSurfaceCollisionRaster().getAllAround(x, y);
        }
        return getCaveCollisionRaster().getAllAround(x, y);
    }

    @Override
    public boolean addStructure(final WallData wall) {
        List<CollisionLine> cs = calculateCollisionLines(wall);
        for (CollisionLine c : cs) {
            // Every line is filed under the wall's start tile and the wall's layer, whatever tile
            // its end point falls in.
            addCollidable(c, wall.getTileX(), wall.getTileY(), wall.getLayer());
        }
        cs = null;
        return true;
    }

    @Override
    public boolean removeStructure(final WallData wall) {
        // Every line from calculateCollisionLines carries the wall id, so one removal by id clears
        // them all.
        removeCollidable(wall.getId());
        return true;
    }

    @Override
    public boolean addStructure(final FloorData floor) {
        return false;
    }

    @Override
    public boolean addStructure(final RoofData roof) {
        List<CollisionLine> cs = calculateCollisionLines(roof);
        for (CollisionLine c : cs) {
            // Roof lines are filed under the roof's own tile at the roof's layer.
            addCollidable(c, roof.getTileX(), roof.getTileY(), roof.getLayer());
        }
        cs = null;
        return true;
    }

    @Override
    public boolean addStructure(final FenceData fence) {
        List<CollisionLine> cs = calculateCollisionLines(fence);
        for (CollisionLine c : cs) {
            // Lines depend on the fence's current mayPass flag at the time of this call.
            addCollidable(c, fence.getTileX(), fence.getTileY(), fence.getLayer());
        }
        cs = null;
        return true;
    }

    @Override
    public boolean removeStructure(final FenceData fence) {
        removeCollidable(fence.getId());
        return true;
    }

    @Override
    public boolean addStructure(final StructureData structure) {
        // Adds no collision but still reports success.
        return true;
    }

    @Override
    public void removeStructure(final StructureData structure) {
        removeCollidable(structure.getId());
    }

    @Override
    public void setMayPass(final FenceData fence, final boolean passable) {
        // Passable removes the fence's lines; not passable adds them again, rebuilt from the
        // fence's current data.
        if (passable) {
            removeStructure(fence);
        } else {
            addStructure(fence);
        }
    }

    @Override
    public void setMayPass(final WallData wall, final boolean passable) {
        if (passable) {
            removeStructure(wall);
        } else {
            addStructure(wall);
        }
    }

    @Override
    public void setMayPass(final FloorData floor, final boolean passable) {
        // Floor add and remove both do nothing here, so this call changes no collision state.
        if (passable) {
            removeStructure(floor);
        } else {
            addStructure(floor);
        }
    }

    @Override
    public void setMayPass(BridgePartData bridgePart, boolean passable) {
        // Bridge part add and remove both return false without changes, so this call changes
        // nothing.
        if (passable) {
            removeStructure(bridgePart);
        } else {
            addStructure(bridgePart);
        }
    }

    @Override
    public void rigCollidables(final float lastX, final float lastY, final int theLayer, boolean onStartTile, final boolean isFlying, final int heightOffset, final Vector3f newPosition) {
        // The height offset is set on the player sphere before the list is built, so the next move
        // uses it.
        playerBoundingSphere.setHeightOffset(heightOffset);
        collideables.clear();
        if (theLayer >= 0) {
            // The tile is the floor of position divided by 4; for example, x 9.5 gives tile 2 and
            // x -0.5 gives tile -1.
            collideables.addAll(getAllAround((int) Math.floor(lastX / 4), (int) Math.floor(lastY / 4), theLayer));
            // On the start tile, a sphere centred in the player's current tile is dropped so it
            // does not block the player. Only the last such sphere in list order is chosen, and
            // remove takes out its first occurrence.
            if (onStartTile) {
                BoundingSphere treeOnCurrentTile = null;
                for (int i = 0, s = collideables.size(); i < s; i++) {
                    if (collideables.get(i) instanceof BoundingSphere) {
                        BoundingSphere sphere = (BoundingSphere) collideables.get(i);
                        if (Math.floor(sphere.getPos().x / 4) == Math.floor(lastX / 4) && Math.floor(sphere.getPos().y / 4) == Math.floor(lastY / 4)) {
                            treeOnCurrentTile = sphere;
                        }
                    }
                }
                if (treeOnCurrentTile != null) {
                    collideables.remove(treeOnCurrentTile);
                }
            }
            // While flying, every sphere whose canDevPass is true is removed.
            if (isFlying) {
                Iterator<Collideable> it = collideables.iterator();
                while (it.hasNext()) {
                    Collideable collide = it.next();
                    if (collide instanceof BoundingSphere) {
                        if (((BoundingSphere) collide).canDevPass())
                            it.remove();
                    }
                }
            }
        } else {

            // The cave exit lookup uses the world's current player tile, not lastX and lastY.
            int playerTileX = world.getPlayerCurrentTileX();
            int playerTileY = world.getPlayerCurrentTileY();
            // Surface structures at the exit go into the cleared list first and are not passed
            // through the stripping step below.
            addWallsInFrontOfCaveExit(playerTileX, playerTileY);
            List<Collideable> caveCollisions = getAllAround((int) Math.floor(lastX / 4), (int) Math.floor(lastY / 4), theLayer);
            // Stripping applies only to the cave collideables, before they join the working list.
            stripWallsIfStuckInCaveEntranceWall(newPosition, caveCollisions, lastX, lastY);
            collideables.addAll(caveCollisions);
        }
    }

    private void addWallsInFrontOfCaveExit(int playerTileX, int playerTileY) {
        int tileX = playerTileX;
        int tileY = playerTileY;
        // A border of -1 means the tile is not a cave entrance.
        int entranceBorder = world.getCaveBuffer().getCaveEntranceBorder(playerTileX, playerTileY);
        if (entranceBorder == -1) {
            return;
        }

        // Tile whose surface structures block the cave exit, depending on the entrance border
        int x0, y0;
        // Border 0 picks the next tile in +y and border 1 the next tile in +x; borders 2 and 3
        // keep the player's tile, and any other value adds nothing. For example, player tile
        // (10,20) with border 0 selects (10,21).
        if (entranceBorder == 0) {
            x0 = tileX;
            y0 = tileY + 1;
        } else if (entranceBorder == 3) {
            x0 = tileX;
            y0 = tileY;
        } else if (entranceBorder == 2) {
            x0 = tileX;
            y0 = tileY;
        } else if (entranceBorder == 1) {
            x0 = tileX + 1;
            y0 = tileY;
        } else {
            return;
        }
        // The search covers the surface cells around the player's tile, and a structure is added
        // only if its id decodes to tile (x0,y0).
        List<Collideable> entranceStructures = surfaceCollisionRaster.getAllAround(tileX, tileY);
        for (Collideable collideable : entranceStructures) {
            long wurmId = collideable.getWurmId();
            if (x0 == Tiles.decodeTileX(wurmId) && y0 == Tiles.decodeTileY(wurmId)) {
                collideables.add(collideable);
            }
        }

    }

    private void stripWallsIfStuckInCaveEntranceWall(Vector3f newPosition, List<Collideable> list, float xPosUsed, float yPosUsed) {
        // These tile indices truncate toward zero, unlike the floor used in rigCollidables, so
        // they differ for negative positions.
        int targetx = (int) (newPosition.x / 4);
        int targety = (int) (newPosition.y / 4);
        int sourcex = (int) (xPosUsed / 4);
        int sourcey = (int) (yPosUsed / 4);
        final float cavewallcollisiondelta = 0.12f;
        // Checks whether the start position lies within 0.12 of any edge of its tile; for example,
        // x 40.1 gives sourcex 10 and lies 0.1 from edge 40, so it passes.
        if ((near(sourcex * 4, xPosUsed, cavewallcollisiondelta) || near(sourcey * 4, yPosUsed, cavewallcollisiondelta) || near((sourcex + 1) * 4, xPosUsed, cavewallcollisiondelta) || near((sourcey + 1) * 4, yPosUsed, cavewallcollisiondelta))) {
            // Stripping happens only when the target position lies in a cave exit tile.
            if (world.getCaveBuffer().getTileType(targetx, targety) == Tiles.Tile.TILE_CAVE_EXIT) {
                BoundingSphere bs = playerBoundingSphere;
                // This overwrites the player sphere's stored position with the start position,
                // which moveObject then moves from.
                bs.getPos().x = xPosUsed;
                bs.getPos().y = yPosUsed;

                // The index advances only when nothing was removed, because removal shifts the
                // next item into the current slot.
                for (int i = 0; i < list.size(); ) {
                    Collideable collideable = list.get(i);
                    if (collideable.isInside(bs)) {
                        list.remove(collideable);
                    } else if (collideable instanceof CollisionLine) {
                        CollisionLine line = (CollisionLine) list.get(i);
                        // A line is also dropped when either end sphere is inside the player
                        // sphere, so the player can leave through a wall end they overlap.
                        if (line.getSphere0().isInside(bs) || line.getSphere1().isInside(bs)) {
                            list.remove(collideable);
                        } else {
                            i++;
                        }
                    } else {
                        i++;
                    }
                }
            }
        }
    }

    /**
     * True when a and b differ by at most delta, inclusive; for example, near(40, 40.1, 0.12) is
     * true and near(40, 40.2, 0.12) is false.
     */
    private boolean near(float a, float b, float delta) {
        return ((a<=b+delta) && (a+delta>=b));
    }

    @Override
    public void setPlayerSize(final float newSize) {
        // The new radius takes effect from the next move.
        playerBoundingSphere.setRadius(newSize);
    }

    @Override
    public boolean addMesh(final long wurmId, final TriangleMesh[] mesh) {
        return true;
    }

    @Override
    public void removeMesh(final long wurmId) {
    }

    @Override
    public void removeCaveLines() {
        for (CollisionLine line : northCollisionLines.values()) {
            // The cell is the line's start point divided by 4, which matches the tile it was added
            // under because the start point is always (x*4, y*4).
            caveCollisionRaster.remove(line, (int) line.getV0().x / 4, (int) line.getV0().y / 4);
        }
        for (CollisionLine line : westCollisionLines.values()) {
            caveCollisionRaster.remove(line, (int) line.getV0().x / 4, (int) line.getV0().y / 4);
        }
        northCollisionLines.clear();
        westCollisionLines.clear();
    }

    @Override
    public void addOrRemoveCaveWall(CaveDataBuffer buffer, int x, int y) {
        // The key comes from the world's cave buffer, while wall presence is read from the buffer
        // passed in.
        Integer key = world.getCaveBuffer().getOffset(x, y);
        CollisionLine northline = northCollisionLines.get(key);
        CollisionLine westline = westCollisionLines.get(key);
        // Both lines for a tile share one tile id with layer 0.
        final long wurmId = Tiles.getTileId(x, y, 0);
        // A line is created only when wanted and absent, and removed only when unwanted and
        // present, so repeated calls change nothing. Tile (3,5) gives a north line from (12,20) to
        // (16,20) at height offset 0.
        if (buffer.shouldHaveNorthWall(x, y) && northline == null) {
            northline = new CollisionLine(wurmId, x * 4, y * 4, (x + 1) * 4, y * 4, 0);
            northCollisionLines.put(key, northline);
            caveCollisionRaster.add(northline, x, y);
        } else if (!buffer.shouldHaveNorthWall(x, y) && northline != null) {
            caveCollisionRaster.remove(northline, (int) northline.getV0().x / 4, (int) northline.getV0().y / 4);
            northCollisionLines.remove(key);
        }
        if (buffer.shouldHaveWestWall(x, y) && westline == null) {
            // The west line runs along the tile's low-x edge; tile (3,5) gives (12,20) to (12,24).
            westline = new CollisionLine(wurmId, x * 4, y * 4, x * 4, (y + 1) * 4, 0);
            westCollisionLines.put(key, westline);
            caveCollisionRaster.add(westline, x, y);
        } else if (!buffer.shouldHaveWestWall(x, y) && westline != null) {
            caveCollisionRaster.remove(westline, (int) westline.getV0().x / 4, (int) westline.getV0().y / 4);
            westCollisionLines.remove(key);
        }
    }

    @Override
    public void addCaveCeiling(CaveDataBuffer cave, int x, int y) {
    }

    @Override
    public void removeCaveCeiling(CaveDataBuffer cave, int x, int y) {
    }

    @Override
    public void renderDebug(final Queue queue, final int height, final int width) {
    }

    public void drawLine(final Vector3f from, final Vector3f to) {
    }

    public void drawSphere(final float radius) {
    }

    public static List<CollisionLine> calculateCollisionLines(final FenceData fence) {
        // Tile coordinates become world coordinates by multiplying by 4. The gap is (1 - opening)
        // / 2 * 4; for example, opening 0.5 gives a gap of 1.0, which leaves a 1-unit solid piece
        // at each end and a 2-unit opening between them.
        boolean mayPass = fence.getMayPass();
        final StructureConstantsEnum type = fence.getType();
        float collisionOpening = WallConstants.getOpening(type);
        float collisionWidth = WallConstants.getCollisionWidth(type);
        int xTile = fence.getTileX();
        int yTile = fence.getTileY();
        int xEnd = fence.getTileXEnd();
        int yEnd = fence.getTileYEnd();
        float xFrom = xTile * 4;
        float yFrom = yTile * 4;
        float xTo = xEnd * 4;
        float yTo = yEnd * 4;
        int heightOffset = fence.getRealHeight();
        List<CollisionLine> collisionLines = new ArrayList<>();
        float gap = (1.0f - collisionOpening) / 2.0f * 4.0f;
        float thickness = collisionWidth * 4.0f;
        float xThick, yThick, xBorder, yBorder;
        // Direction 0 runs along x, so thickness offsets y and the gap runs along x; any other
        // direction swaps the two axes.
        if (fence.getDir() == 0) {
            xThick = 0.0f;
            yThick = thickness;
            xBorder = gap;
            yBorder = 0.0f;
        } else {
            xThick = thickness;
            yThick = 0.0f;
            xBorder = 0.0f;
            yBorder = gap;
        }
        // Non-blocking types return an empty list.
        if (!WallConstants.isBlocking(type)) {
            return collisionLines;
        }
        // A real height of 0 or less gives loop values 0, 30, 60 and 90, four stacked copies of
        // the lines; otherwise only 0 runs, giving one copy.
        int numberOfVerticalStacks = fence.getRealHeight() <= 0 ? 3 : 0;
        for (int i = 0; i <= 30 * numberOfVerticalStacks; i += 30) {

            if (mayPass) {
                // A full opening returns an empty list on the first pass, so no stacked copies are
                // built.
                if (collisionOpening == 1.0f) {
                    return collisionLines;
                }
                if (collisionWidth > 0.0f) {
                    // Each end piece is a box of four lines: two long sides offset by minus and
                    // plus thickness, and two short caps. These four lines form the start piece
                    // and the next four form the end piece.
                    collisionLines.add(new CollisionLine(fence.getId(), xFrom - xThick, yFrom - yThick, xFrom + xBorder - xThick, yFrom + yBorder - yThick, heightOffset + i));
                    collisionLines.add(new CollisionLine(fence.getId(), xFrom - xThick, yFrom - yThick, xFrom + xThick, yFrom + yThick, heightOffset + i));
                    collisionLines.add(new CollisionLine(fence.getId(), xFrom + xThick, yFrom + yThick, xFrom + xBorder + xThick, yFrom + yBorder + yThick, heightOffset + i));
                    collisionLines.add(new CollisionLine(fence.getId(), xFrom + xBorder - xThick, yFrom + yBorder - yThick, xFrom + xBorder + xThick, yFrom + yBorder + yThick, heightOffset + i));
                    collisionLines.add(new CollisionLine(fence.getId(), xTo - xBorder - xThick, yTo - yBorder - yThick, xTo - xThick, yTo - yThick, heightOffset + i));
                    collisionLines.add(new CollisionLine(fence.getId(), xTo - xBorder - xThick, yTo - yBorder - yThick, xTo - xBorder + xThick, yTo - yBorder + yThick, heightOffset + i));
                    collisionLines.add(new CollisionLine(fence.getId(), xTo - xBorder + xThick, yTo - yBorder + yThick, xTo + xThick, yTo + yThick, heightOffset + i));
                    collisionLines.add(new CollisionLine(fence.getId(), xTo - xThick, yTo - yThick, xTo + xThick, yTo + yThick, heightOffset + i));
                } else {
                    // With no width, each solid end piece is a single segment gap units long.
                    collisionLines.add(new CollisionLine(fence.getId(), xFrom, yFrom, xFrom + xBorder, yFrom + yBorder, heightOffset + i));
                    collisionLines.add(new CollisionLine(fence.getId(), xTo - xBorder, yTo - yBorder, xTo, yTo, heightOffset + i));
                }
            } else // !mayPass

            {
                if (collisionWidth > 0.0f) {
                    // A closed fence is a full-length box of width twice the thickness: two long
                    // sides plus a cap at each end.
                    collisionLines.add(new CollisionLine(fence.getId(), xFrom - xThick, yFrom - yThick, xTo - xThick, yTo - yThick, heightOffset + i));
                    collisionLines.add(new CollisionLine(fence.getId(), xFrom - xThick, yFrom - yThick, xFrom + xThick, yFrom + yThick, heightOffset + i));
                    collisionLines.add(new CollisionLine(fence.getId(), xFrom + xThick, yFrom + yThick, xTo + xThick, yTo + yThick, heightOffset + i));
                    collisionLines.add(new CollisionLine(fence.getId(), xTo - xThick, yTo - yThick, xTo + xThick, yTo + yThick, heightOffset + i));
                } else {
                    collisionLines.add(new CollisionLine(fence.getId(), xFrom, yFrom, xTo, yTo, heightOffset + i));
                }
            }

        }
        return collisionLines;
    }

    public static List<CollisionLine> calculateCollisionLines(final RoofData roof) {
        List<CollisionLine> collisionLines = new ArrayList<>();
        float xFrom = roof.getTileX() * 4;
        float yFrom = roof.getTileY() * 4;
        float thickness = 4f;
        int heightOffset = roof.getRealHeight();
        // The four sides of the roof's tile square, repeated at 0, 30, 60 and 90 above the real
        // height, give 16 lines.
        for (int i = 0; i <= 90; i += 30) {

            collisionLines.add(new CollisionLine(roof.getId(), xFrom, yFrom, xFrom, yFrom + thickness, heightOffset + i));
            collisionLines.add(new CollisionLine(roof.getId(), xFrom, yFrom, xFrom + thickness, yFrom, heightOffset + i));
            collisionLines.add(new CollisionLine(roof.getId(), xFrom + thickness, yFrom, xFrom + thickness, yFrom + thickness, heightOffset + i));
            collisionLines.add(new CollisionLine(roof.getId(), xFrom, yFrom + thickness, xFrom + thickness, yFrom + thickness, heightOffset + i));

        }
        return collisionLines;
    }

    /**
     * Builds the same shapes as the fence version but at a single height, with no vertical
     * stacking.
     */
    public static List<CollisionLine> calculateCollisionLines(final WallData wall) {
        boolean mayPass = wall.getMayPass();
        final StructureConstantsEnum type = wall.getType();
        float collisionOpening = WallConstants.getOpening(type);
        float collisionWidth = WallConstants.getCollisionWidth(type);
        int xTile = wall.getTileX();
        int yTile = wall.getTileY();
        int xEnd = wall.getTileXEnd();
        int yEnd = wall.getTileYEnd();
        float xFrom = xTile * 4;
        float yFrom = yTile * 4;
        float xTo = xEnd * 4;
        float yTo = yEnd * 4;
        int heightOffset = wall.getRealHeight();
        List<CollisionLine> collisionLines = new ArrayList<>();
        float gap = (1.0f - collisionOpening) / 2.0f * 4.0f;
        float thickness = collisionWidth * 4.0f;
        float xThick, yThick, xBorder, yBorder;
        if (wall.getDir() == 0) {
            xThick = 0.0f;
            yThick = thickness;
            xBorder = gap;
            yBorder = 0.0f;
        } else {
            xThick = thickness;
            yThick = 0.0f;
            xBorder = 0.0f;
            yBorder = gap;
        }
        if (!WallConstants.isBlocking(type)) {
            return collisionLines;
        }

        if (mayPass) {
            if (collisionOpening == 1.0f) {
                return collisionLines;
            }
            if (collisionWidth > 0.0f) {
                collisionLines.add(new CollisionLine(wall.getId(), xFrom - xThick, yFrom - yThick, xFrom + xBorder - xThick, yFrom + yBorder - yThick, heightOffset));
                collisionLines.add(new CollisionLine(wall.getId(), xFrom - xThick, yFrom - yThick, xFrom + xThick, yFrom + yThick, heightOffset));
                collisionLines.add(new CollisionLine(wall.getId(), xFrom + xThick, yFrom + yThick, xFrom + xBorder + xThick, yFrom + yBorder + yThick, heightOffset));
                collisionLines.add(new CollisionLine(wall.getId(), xFrom + xBorder - xThick, yFrom + yBorder - yThick, xFrom + xBorder + xThick, yFrom + yBorder + yThick, heightOffset));
                collisionLines.add(new CollisionLine(wall.getId(), xTo - xBorder - xThick, yTo - yBorder - yThick, xTo - xThick, yTo - yThick, heightOffset));
                collisionLines.add(new CollisionLine(wall.getId(), xTo - xBorder - xThick, yTo - yBorder - yThick, xTo - xBorder + xThick, yTo - yBorder + yThick, heightOffset));
                collisionLines.add(new CollisionLine(wall.getId(), xTo - xBorder + xThick, yTo - yBorder + yThick, xTo + xThick, yTo + yThick, heightOffset));
                collisionLines.add(new CollisionLine(wall.getId(), xTo - xThick, yTo - yThick, xTo + xThick, yTo + yThick, heightOffset));
            } else {
                collisionLines.add(new CollisionLine(wall.getId(), xFrom, yFrom, xFrom + xBorder, yFrom + yBorder, heightOffset));
                collisionLines.add(new CollisionLine(wall.getId(), xTo - xBorder, yTo - yBorder, xTo, yTo, heightOffset));
            }
        } else // !mayPass

        {
            if (collisionWidth > 0.0f) {
                collisionLines.add(new CollisionLine(wall.getId(), xFrom - xThick, yFrom - yThick, xTo - xThick, yTo - yThick, heightOffset));
                collisionLines.add(new CollisionLine(wall.getId(), xFrom - xThick, yFrom - yThick, xFrom + xThick, yFrom + yThick, heightOffset));
                collisionLines.add(new CollisionLine(wall.getId(), xFrom + xThick, yFrom + yThick, xTo + xThick, yTo + yThick, heightOffset));
                collisionLines.add(new CollisionLine(wall.getId(), xTo - xThick, yTo - yThick, xTo + xThick, yTo + yThick, heightOffset));
            } else {
                collisionLines.add(new CollisionLine(wall.getId(), xFrom, yFrom, xTo, yTo, heightOffset));
            }
        }

        return collisionLines;
    }

    @Override
    public Vector3f getCollisionVector() {
        // Returns a new zero vector on every call.
        return new Vector3f();
    }

    @Override
    public boolean isOnFloor() {
        // Nothing in this class sets the field to true.
        return onFloor;
    }

    @Override
    public boolean addStructure(BridgePartData bridgePart) {
        // Bridge parts add no collision and report failure.
        return false;
    }

    @Override
    public boolean removeStructure(BridgePartData bridgePart) {
        return false;
    }

}
