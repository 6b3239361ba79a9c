/*
 * Tracks static collision shapes around the player and resolves one requested player move per
 * simulation step. Trees become spheres, and walls, fences and floors become axis-aligned boxes,
 * stored per tile in a surface raster or a cave raster; cave walls become lines, also kept in two
 * maps keyed by cave buffer offset so they can be found again and removed. The expected order is
 * that rigCollidables fills the shared collideables list from the raster around the player's tile,
 * moveObject records the start and requested positions, and stepSimulation checks that list, adds
 * the resulting offset to newPos and updates onFloor.
 */
package com.torrodex.client.collision.simple3d;

import com.torrodex.client.collision.CollisionManager;
import com.torrodex.client.game.CaveDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.cell.Cell;
import com.torrodex.client.renderer.cell.TreePosition;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;
import com.torrodex.client.renderer.structures.BridgePartData;
import com.torrodex.client.renderer.structures.FenceData;
import com.torrodex.client.renderer.structures.FloorData;
import com.torrodex.client.renderer.structures.RoofData;
import com.torrodex.client.renderer.structures.StructureData;
import com.torrodex.client.renderer.structures.WallData;
import com.torrodex.mesh.Tiles;
import com.torrodex.shared.constants.BridgeConstants;
import com.torrodex.shared.constants.StructureConstantsEnum;
import com.torrodex.shared.constants.WallConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Vector3f;

public class CollisionManagerSimple3D implements CollisionManager {

    /**
     * Accumulates each step's offset and is what getObjectPosition returns.
     */
    private Vector3f newPos = new Vector3f();
    /**
     * moveObject rebinds oldPos and reqPos to the vectors it fetches or is given rather than
     * copying into these preallocated ones.
     */
    private Vector3f oldPos = new Vector3f();
    private Vector3f reqPos = new Vector3f();
    /**
     * Written only when a step meets no candidate, when it holds reqPos minus oldPos and is itself
     * the offset returned to stepSimulation.
     */
    private Vector3f collisionVector = new Vector3f();
    private final int layer = 0;
    private final CollisionRaster3d surfaceCollisionRaster = new CollisionRaster3d();
    /**
     * The player sphere uses id -1 with radius 0.3 until setPlayerSize replaces it.
     */
    private BoundingSphere3d playerBoundingSphere;
    /**
     * Rebuilt from scratch by rigCollidables and read by stepSimulation, so it only reflects the
     * tiles around the position last rigged.
     */
    private final List<Collideable3d> collideables = new ArrayList<Collideable3d>();
    private final CollisionRaster3d caveCollisionRaster = new CollisionRaster3d();
    /**
     * Holds at most one line per tile per side, keyed by the tile's cave buffer offset, so
     * addOrRemoveCaveWall never adds a second line for the same side.
     */
    private final Map<Integer, CollisionLine3d> northCollisionLines = new HashMap<Integer, CollisionLine3d>();
    private final Map<Integer, CollisionLine3d> westCollisionLines = new HashMap<Integer, CollisionLine3d>();
    private boolean onFloor = false;
    private final World world;


    public CollisionManagerSimple3D(World theworld) {
        world = theworld;
        playerBoundingSphere = new BoundingSphere3d(-1, 0.3f);
    }


    @Override
    public void moveObject(long wurmId, Vector3f requestedPosition) {
        // Only the player, id -1, is tracked; any other id is ignored.
        if (wurmId != -1) {
            return;
        }
        // Nothing moves here; the move starts from the sphere's current position and is resolved
        // later by stepSimulation.
        oldPos = playerBoundingSphere.getPos();
        reqPos = requestedPosition;
    }

    public CollisionRaster3d getCaveCollisionRaster() {
        return caveCollisionRaster;
    }

    public CollisionRaster3d getSurfaceCollisionRaster() {
        return surfaceCollisionRaster;
    }


    @Override
    public void renderDebug(Queue queue, int width, int viewAngle) {

    }

    public void drawText(Vector3f location, String text) {

    }

    public void drawLine(Vector3f fromPosition, Vector3f toPosition) {

    }

    public void drawSphere(float radius) {

    }

    public void drawPoint(Vector3f pos, float radius) {

    }

    public void drawBox(Vector3f maxPos) {

    }

    @Override
    public void clear() {
        // The cave line maps and the rigged collideables list are left unchanged.
        surfaceCollisionRaster.clear();
        caveCollisionRaster.clear();
    }

    @Override
    public Vector3f getObjectPosition(long wurmId) {
        // The id is not consulted, so every object reports the player position.
        return newPos;
    }


    @Override
    public void stepSimulation(boolean ignoreCollisionDetection, float difftime) {

        Vector3f offset = checkCollisions(reqPos, oldPos, collideables);
        newPos.add(offset);

        // onFloor means the step had no vertical component; a free move from (10,10,2) to
        // (10.5,10,2) gives offset (0.5,0,0) and sets it true.
        if (offset.z == 0) {
            onFloor = true;
        } else {
            onFloor = false;
        }
        playerBoundingSphere.setPos(newPos);

    }

    /**
     * The test sphere takes the player's radius and is placed at the requested position; only
     * INTERSECTS results become candidates, while INSIDE is just printed. With no candidates the
     * whole requested move is returned; otherwise the sum of every candidate's collide response is
     * returned instead.
     */
    private Vector3f checkCollisions(Vector3f reqPos, Vector3f oldPos, List<Collideable3d> collideables) {

        List<Collideable3d> candidates = new ArrayList<Collideable3d>();
        BoundingSphere3d testSphere = new BoundingSphere3d(-1, playerBoundingSphere.getRadius());
        Vector3f localCollisionVector = new Vector3f();
        Vector3f temp = new Vector3f();
        for (Collideable3d c : collideables) {
            testSphere.setPos(reqPos);
            Collideable3d.CollisionResult res = c.intersects(testSphere);
            if (res == Collideable3d.CollisionResult.INTERSECTS) {
                System.out.println(" checkCollisions: INTERSECTS ");
                candidates.add(c);

            } else if (res == Collideable3d.CollisionResult.INSIDE) {
                System.out.print(" Freewalk ");
            }
        }


        // This branch returns the shared collisionVector field itself, which is why
        // getCollisionVector tracks only unobstructed moves.
        if (candidates.isEmpty()) {
            collisionVector.sub(reqPos, oldPos);
            return collisionVector;
        }

        System.out.println(candidates.size() + " Candidates");
        for (Collideable3d c : candidates) {
            // Responses are summed, so shapes hit together each add their own offset to the
            // result.
            localCollisionVector.add(c.collide(testSphere, oldPos, reqPos));
        }

        return localCollisionVector;
    }

    private void addCollidable(Collideable3d collidable, int tilex, int tiley, int rasterlayer) {
        // Only layer -1 selects the cave raster; every other value, including other negatives,
        // goes to the surface raster.
        final CollisionRaster3d raster = rasterlayer == -1 ? getCaveCollisionRaster() : getSurfaceCollisionRaster();
        raster.add(collidable, tilex, tiley);
    }

    /**
     * Removal by id searches both rasters, as addCollidable may have used either.
     */
    private void removeCollidable(long wurmId) {
        final CollisionRaster3d raster = getSurfaceCollisionRaster();
        raster.remove(wurmId);
        getCaveCollisionRaster().remove(wurmId);
    }

    @Override
    public boolean removeStructure(FloorData floor) {
        removeCollidable(floor.getId());

        return false;
    }

    @Override
    public boolean removeStructure(RoofData roof) {
        removeCollidable(roof.getId());

        return false;
    }


    @Override
    public void addTree(TreePosition tree) {
        // The larger horizontal scale sets the radius; scales 1.2 and 0.8 with base radius 0.5
        // give 0.6.
        float r1 = Math.max(tree.getScaleX(), tree.getScaleY()) * tree.getBaseRadius();
        // The id comes only from the tile at layer 0, so trees on one tile share an id, and
        // removeTree builds the same id to find the sphere.
        BoundingSphere3d sphere = new BoundingSphere3d(Tiles.getTileId(tree.getTileX(),tree.getTileY(),0),r1,true);
        // The centre is lifted 0.5 above the tree's base height.
        sphere.getPos().set(tree.getX(), tree.getY(), tree.getH() + 0.5f);
        addCollidable(sphere,tree.getTileX(),tree.getTileY(),0);

    }

    @Override
    public void removeTree(TreePosition tree) {
       getSurfaceCollisionRaster().remove(Tiles.getTileId(tree.getTileX(),tree.getTileY(),0));
    }

    private List<Collideable3d> getAllAround(int x, int y, int rasterlayer) {
        // Any layer of zero or more reads the surface raster; any negative layer reads the cave
        // raster.
        if (rasterlayer >= 0) {
            return getSurfaceCollisionRaster().getAllAround(x, y);
        }
        return getCaveCollisionRaster().getAllAround(x, y);
    }

    @Override
    public boolean addStructure(WallData wall) {
        // A non-blocking wall type yields an empty list, so nothing is registered even though true
        // is returned.
        List<CollisionBox3d> cs = calculateCollisionBoxes(wall);
        for (CollisionBox3d c : cs) {
            addCollidable(c, wall.getTileX(), wall.getTileY(), wall.getLayer());
        }
        return true;
    }

    @Override
    public boolean removeStructure(WallData wall) {

        // A null wall is rejected before its id is read.
        if (wall == null) {
            return false;
        }
        removeCollidable(wall.getId());
        return true;
    }

    @Override
    public boolean addStructure(FloorData floor) {

        List<CollisionBox3d> cs = calculateCollisionBoxes(floor);
        for (CollisionBox3d c : cs) {
            addCollidable(c, floor.getTileX(), floor.getTileY(), floor.getLayer());
        }
        return true;
    }

    @Override
    public boolean addStructure(RoofData roof) {
        // Roofs register no shape.
        return false;

    }

    @Override
    public boolean addStructure(StructureData structure) {

        // Only walls are dispatched; any other subtype passed with this static type returns true
        // without adding anything.
        if (structure instanceof WallData) {
            return addStructure((WallData) structure);
        }
        return true;
    }

    @Override
    public void removeStructure(StructureData structure) {

        if (structure instanceof WallData) {
            removeStructure((WallData) structure);
        }

    }

    @Override
    public void setMayPass(WallData wall, boolean passable) {
        // Passable means the shapes are removed; impassable means they are rebuilt and added.
        if (passable) {
            removeStructure(wall);
        } else {
            addStructure(wall);
        }
    }

    @Override
    public void setMayPass(FloorData floor, boolean passable) {
        if (passable) {
            removeStructure(floor);
        } else {
            addStructure(floor);
        }
    }

    @Override
    public void setMayPass(BridgePartData bridgePart, boolean passable) {
        // Both bridge calls return false without touching the rasters, so this changes nothing.
        if (passable) {
            removeStructure(bridgePart);
        } else {
            addStructure(bridgePart);
        }
    }

    @Override
    public void rigCollidables(float lastX, float lastY, int theLayer, boolean onStartTile, boolean isFlying, int heightOffset, Vector3f newPosition) {


        collideables.clear();

        if (theLayer >= 0) {
                // A tile is 4 world units wide; floor keeps negatives right, so lastX -1 maps to
                // tile -1 where an int cast alone would give 0.
                collideables.addAll(getAllAround((int) Math.floor(lastX / 4), (int) Math.floor(lastY / 4), theLayer));

                // When the player stands on its tile, the tree sphere there is dropped so it does
                // not block them; if several spheres match, only the last one found is removed.
                if (onStartTile) {
                    BoundingSphere3d treeOnCurrentTile = null;
                    int s = collideables.size();
                    for (int i = 0; i < s; i++) {
                        if (collideables.get(i) instanceof BoundingSphere3d) {
                            BoundingSphere3d sphere = (BoundingSphere3d) collideables.get(i);
                            if (Math.floor(sphere.getPos().x / 4) == Math.floor(lastX / 4) && Math.floor(sphere.getPos().y / 4) == Math.floor(lastY / 4)) {
                                treeOnCurrentTile = sphere;
                            }
                        }
                    }
                    if (treeOnCurrentTile != null) {
                        collideables.remove(treeOnCurrentTile);
                    }
                }
            if (isFlying){
                // Removal goes through the iterator so the list can shrink while being walked.
                Iterator<Collideable3d> it = collideables.iterator();
                while (it.hasNext()) {
                    Collideable3d collide = it.next();
                    if (collide instanceof BoundingSphere3d && ((BoundingSphere3d) collide).canDevPass()) {
                        it.remove();
                    }
                }
            }
        } else {

            int playerTileX = world.getPlayerCurrentTileX();
            int playerTileY = world.getPlayerCurrentTileY();
            addWallsAroundCaveExit(lastX, lastY, playerTileX, playerTileY);
            List<Collideable3d> caveCollisions = getAllAround((int) Math.floor(lastX / 4), (int) Math.floor(lastY / 4), theLayer);
            collideables.addAll(caveCollisions);

            // The size is taken before appending, so the endpoint spheres added below are not
            // scanned again.
            int s = collideables.size();
            for (int i = 0; i < s; i++) {
                if (collideables.get(i) instanceof CollisionLine3d) {
                    CollisionLine3d line = (CollisionLine3d) collideables.get(i);
                    // Each line's two endpoint spheres join the list as separate collideables
                    // alongside the line.
                    collideables.add(line.getSphere0());
                    collideables.add(line.getSphere1());
                }
            }
        }
    }

    private void addWallsAroundCaveExit(float xPosUsed, float yPosUsed, int playerTileX, int playerTileY) {

        Set<Cell> cells = new HashSet<Cell>(4);
        // Offsets -8, 0 and 8 on both axes sample nine points spanning two tiles each way at layer
        // 0.
        for (int xOff = -8; xOff < 9; xOff += 8) {
            for (int yOff = -8; yOff < 9; yOff += 8) {
                cells.add(world.getCellRenderer().findCell(xPosUsed + xOff, yPosUsed + yOff, 0));
            }
        }
    }

    private boolean near(float a, float b, float delta) {
        return a <= b + delta && a + delta >= b;
    }

    @Override
    public void setPlayerSize(float newSize) {
        // The new sphere keeps the old position and the player id -1.
        Vector3f pos = playerBoundingSphere.getPos();
        playerBoundingSphere = new BoundingSphere3d(-1, newSize);
        playerBoundingSphere.setPos(pos);
    }

    @Override
    public boolean addMesh(long wurmId, TriangleMesh[] mesh) {
        return true;
    }

    @Override
    public void removeMesh(long wurmId) {

    }

    @Override
    public void removeCaveLines() {
        for (CollisionLine3d line : northCollisionLines.values()) {
            // The raster tile is recomputed from the start vertex; the cast binds before the
            // integer division, and lines made by addOrRemoveCaveWall start at (4x,4y), which
            // gives back (x,y).
            caveCollisionRaster.remove(line, (int) line.getV0().x / 4, (int) line.getV0().y / 4);
        }
        for (CollisionLine3d line : westCollisionLines.values()) {
            caveCollisionRaster.remove(line, (int) line.getV0().x / 4, (int) line.getV0().y / 4);
        }

        // The maps are cleared only after both loops, so every line is removed from the raster
        // first.
        northCollisionLines.clear();
        westCollisionLines.clear();

    }

    @Override
    public void addOrRemoveCaveWall(CaveDataBuffer b, int x, int y) {

        // The key comes from the world's cave buffer, not from the buffer passed in, while the
        // wall tests below use the one passed in.
        Integer key = world.getCaveBuffer().getOffset(x, y);
        CollisionLine3d northline = northCollisionLines.get(key);
        CollisionLine3d westline = westCollisionLines.get(key);
        // The north and west lines of a tile share one id.
        long wurmId = Tiles.getTileId(x, y, 0);
        if (b.shouldHaveNorthWall(x, y)) {
            if (northline == null) {

                // The north line runs along the tile's low-y edge; for tile (3,5) it spans (12,20)
                // to (16,20).
                northline = new CollisionLine3d(wurmId, x * 4, y * 4, (x + 1) * 4, y * 4);
                northCollisionLines.put(key, northline);
                caveCollisionRaster.add(northline, x, y);
            }
        } else if (northline != null) {
            // Removal recomputes the tile from the start vertex, which matches the (x,y) the line
            // was added under.
            caveCollisionRaster.remove(northline, (int) northline.getV0().x / 4, (int) northline.getV0().y / 4);
            northCollisionLines.remove(key);
        }
        if (b.shouldHaveWestWall(x, y)) {
            if (westline == null) {
                // The west line runs along the tile's low-x edge; for tile (3,5) it spans (12,20)
                // to (12,24).
                westline = new CollisionLine3d(wurmId, x * 4, y * 4, x * 4, (y + 1) * 4);
                westCollisionLines.put(key, westline);
                caveCollisionRaster.add(westline, x, y);
            }
        } else if (westline != null) {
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

    /**
     * Non-blocking fence types give an empty list; blocking ones give a single box one tile long.
     */
    public static List<CollisionBox3d> calculateCollisionBoxes(FenceData fence) {

        int dir = fence.getDir();
        fence.getRealHeight();
        StructureConstantsEnum type = fence.getType();
        float wallThickness = WallConstants.getCollisionThickness(type);
        float wallHeight = WallConstants.getCollisionHeight(type);
        float wallWidth = 4;
        int xTile = fence.getTileX();
        int yTile = fence.getTileY();
        float xFrom = xTile * 4;
        float yFrom = yTile * 4;

        List<CollisionBox3d> collisionLines = new ArrayList<CollisionBox3d>();
        if (!WallConstants.isBlocking(type)) {
            return collisionLines;
        }

        // The box rises from the fence's base height by the type's collision height.
        Vector3f min = new Vector3f(xFrom, yFrom, fence.getHPos());
        Vector3f max = new Vector3f(xFrom, yFrom, fence.getHPos() + wallHeight);

        // Direction 0 runs along x, with the thickness centred on the tile line. For example,
        // thickness 0.2 spans yFrom-0.1 to yFrom+0.1. Any other direction runs along y with the
        // thickness centred the same way, so 0.2 spans xFrom-0.1 to xFrom+0.1.
        if (dir == 0) {
            max.x += wallWidth;
            max.y += wallThickness / 2;
            min.y -= wallThickness / 2;
        } else {
            max.x += wallThickness / 2;
            min.x -= wallThickness / 2;
            max.y += wallWidth;
        }
        collisionLines.add(new CollisionBox3d(fence.getId(), min, max));
        return collisionLines;
    }

    public static List<CollisionBox3d> calculateCollisionBoxes(FloorData floor) {

        List<CollisionBox3d> collisionBoxes = new ArrayList<CollisionBox3d>();

        int wTile = 4;
        float xTile = floor.getTileX() * wTile;
        float yTile = floor.getTileY() * wTile;
        // An unfinished floor gets two 0.5-wide strips across the tile, at 1 to 1.5 and 2.5 to 3
        // from its low-x edge, each spanning the full tile in y.
        if (!floor.isCompleted()) {
            float hAbove = 0.25f;
            // hMin works out to hPos minus 0.25; hPos 10 gives strips from 9.75 to 10.25.
            float hMin = floor.getHPos() - (0.5f - hAbove);
            float hMax = floor.getHPos() + hAbove;
            Vector3f min = new Vector3f(xTile + 1, yTile, hMin);
            Vector3f max = new Vector3f(xTile + 1.5f, yTile + wTile, hMax);
            collisionBoxes.add(new CollisionBox3d(floor.getId(), min, max));
            Vector3f min2 = new Vector3f(xTile + 2.5f, yTile, hMin);
            Vector3f max2 = new Vector3f(xTile + (2.5f + 0.5f), yTile + wTile, hMax);
            collisionBoxes.add(new CollisionBox3d(floor.getId(), min2, max2));
        } else {
            // A completed floor is one full-tile slab from hPos to hPos+0.25.
            Vector3f min = new Vector3f(xTile, yTile, floor.getHPos());
            Vector3f max = new Vector3f(xTile + wTile, yTile + wTile, floor.getHPos() + 0.25f);
            collisionBoxes.add(new CollisionBox3d(floor.getId(), min, max));
        }
        return collisionBoxes;

    }

    /**
     * Unfinished bridge parts get no boxes; finished ones always get a deck slab, plus a full-tile
     * column for support types and railing strips by type and direction.
     */
    public static List<CollisionBox3d> calculateCollisionBoxes(BridgePartData bridgePart) {
        List<CollisionBox3d> collisionBoxes = new ArrayList<CollisionBox3d>();

        int wTile = 4;
        float xTile = bridgePart.getTileX() * wTile;
        float yTile = bridgePart.getTileY() * wTile;
        if (bridgePart.isCompleted()) {
            // Railing height and thickness depend on material: wood 1.0 and 0.125, rope 1.1 and
            // 0.0625, any other material 1.2 and 0.25.
            float wallHeight = bridgePart.getMaterial() == BridgeConstants.BridgeMaterial.WOOD ? 1.0f : (bridgePart.getMaterial() == BridgeConstants.BridgeMaterial.ROPE ? 1.1f : 1.2f);
            float wallWidth = bridgePart.getMaterial() == BridgeConstants.BridgeMaterial.WOOD ? 0.125f : (bridgePart.getMaterial() == BridgeConstants.BridgeMaterial.ROPE ? 0.0625f : 0.25f);

            if (bridgePart.getType().isSupportType()) {
                // The column spans from the part's lowest corner to its maximum collision height.
                Vector3f min = new Vector3f(xTile, yTile, bridgePart.getLowestCorner());
                Vector3f max = new Vector3f(xTile + wTile, yTile + wTile, bridgePart.getMaxCollisionHeight());
                collisionBoxes.add(new CollisionBox3d(bridgePart.getId(), min, max));
            }

            // Left parts, and side parts facing 0 or 2, get a railing strip along one tile edge.
            if (bridgePart.getType().isLeft() || (bridgePart.getType().isSide() && (bridgePart.getDir() == 0 || bridgePart.getDir() == 2))) {
                float xFrom = xTile;
                float yFrom = yTile;
                float xTo = xTile;
                float yTo = yTile;
                if (bridgePart.getDir() == 0) {
                    xTo = xTile + wallWidth;
                    yTo = yTile + wTile;
                } else if (bridgePart.getDir() == 2) {
                    yTo = yTile + wTile;
                    yFrom = yTo - wallWidth;
                    xTo = xTile + wTile;
                } else if (bridgePart.getDir() == 4) {
                    xTo = xTile + wTile;
                    xFrom = xTo - wallWidth;
                    yTo = yTile + wTile;
                } else {
                    xTo = xTile + wTile;
                    yTo = yTile + wallWidth;
                }
                Vector3f min = new Vector3f(xFrom, yFrom, bridgePart.getHPos());
                Vector3f max = new Vector3f(xTo, yTo, bridgePart.getHPos() + wallHeight);
                collisionBoxes.add(new CollisionBox3d(bridgePart.getId(), min, max));
            }

            // Right parts, and side parts facing 4 or 6, get a railing strip; direction 0 gives
            // the low-x edge, 6 the low-y edge and 4 the high-x edge.
            if (bridgePart.getType().isRight() || (bridgePart.getType().isSide() && (bridgePart.getDir() == 4 || bridgePart.getDir() == 6))) {
                float xFrom = xTile;
                float yFrom = yTile;
                float xTo = xTile;
                float yTo = yTile;
                if (bridgePart.getDir() == 0) {
                    xTo = xTile + wallWidth;
                    yTo = yTile + wTile;
                } else if (bridgePart.getDir() == 6) {
                    xTo = xTile + wTile;
                    yTo = yTile + wallWidth;
                } else if (bridgePart.getDir() == 4) {
                    xTo = xTile + wTile;
                    xFrom = xTo - wallWidth;
                    yTo = yTile + wTile;
                } else {
                    yTo = yTile + wTile;
                    yFrom = yTo - wallWidth;
                    xTo = xTile + wTile;
                }
                Vector3f min = new Vector3f(xFrom, yFrom, bridgePart.getHPos());
                Vector3f max = new Vector3f(xTo, yTo, bridgePart.getHPos() + wallHeight);
                collisionBoxes.add(new CollisionBox3d(bridgePart.getId(), min, max));
            }

            // The deck slab lies just under the walking height, from hPos-0.25 to hPos.
            Vector3f min = new Vector3f(xTile, yTile, bridgePart.getHPos() - 0.25f);
            Vector3f max = new Vector3f(xTile + wTile, yTile + wTile, bridgePart.getHPos());
            collisionBoxes.add(new CollisionBox3d(bridgePart.getId(), min, max));

        }
        return collisionBoxes;

    }

    public static List<CollisionBox3d> calculateCollisionBoxes(WallData wall) {

        int dir = wall.getDir();
        boolean type0 = wall.getMayPass();
        StructureConstantsEnum type = wall.getType();
        // Walls use 1.5 times the type's collision thickness, and the box reaches 4.2 units from
        // the tile corner, overlapping the next tile.
        float wallThickness = WallConstants.getCollisionThickness(type) * 1.5f;
        float wallHeight = WallConstants.getCollisionHeight(type);
        float wallWidth = 4.2f;
        int xTile = wall.getTileX();
        int yTile = wall.getTileY();
        float xFrom = xTile * 4;
        float yFrom = yTile * 4;

        List<CollisionBox3d> collisionLines = new ArrayList<CollisionBox3d>();
        if (!WallConstants.isBlocking(type)) {
            return collisionLines;
        }

        Vector3f min = new Vector3f(xFrom, yFrom, wall.getHPos());
        Vector3f max = new Vector3f(xFrom, yFrom, wall.getHPos() + wallHeight);

        // Unlike fences, wall thickness extends from the tile line in one direction only;
        // direction 0 on tile (5,7) with thickness 0.3 spans x 19.9 to 24.2 and y 28 to 28.3.
        if (dir == 0) {

            max.x += wallWidth;
            min.x -= 0.1f;
            max.y += wallThickness;

        } else {
            max.x += wallThickness;
            max.y += wallWidth;
            min.y -= 0.1f;

        }
        collisionLines.add(new CollisionBox3d(wall.getId(), min, max));

        return collisionLines;
    }


    @Override
    public boolean addStructure(FenceData fence) {

        List<CollisionBox3d> cs = calculateCollisionBoxes(fence);
        for (CollisionBox3d c : cs) {
            addCollidable(c, fence.getTileX(), fence.getTileY(), fence.getLayer());
        }
        return true;
    }

    @Override
    public boolean removeStructure(FenceData fence) {

        removeCollidable(fence.getId());
        return true;
    }

    @Override
    public void setMayPass(FenceData fence, boolean passable) {
        if (passable) {
            // Passable fences are removed by id directly rather than through removeStructure.
            removeCollidable(fence.getId());
        } else {
            addStructure(fence);
        }
    }

    @Override
    public Vector3f getCollisionVector() {
        // Reflects only the last unobstructed step; steps that hit a candidate leave it unchanged.
        return collisionVector;
    }

    @Override
    public boolean isOnFloor() {
        return onFloor;
    }

    @Override
    public boolean addStructure(BridgePartData bridgePart) {
        return false;
    }

    @Override
    public boolean removeStructure(BridgePartData bridgePart) {
        return false;
    }
}
