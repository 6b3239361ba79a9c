/*
 * Resolves the player's movement against collision shapes built from walls, fences, floors,
 * staircases, bridge parts, roofs, trees and cave tiles. moveObject records a requested position;
 * stepSimulation sweeps a capsule from the current position toward it, sliding along any surface
 * hit, then sweeps a sphere downward to settle height, and pushes floor contact, ground offset,
 * bridge id and falling state to the player; getObjectPosition returns the result. World positions
 * keep height in z, while collision space keeps height in y, so every transform and velocity here
 * swaps the two. Walls, fences, floors, bridge parts and roofs add boxes built in the tile's local
 * 4-by-4 space, bent by the structure's slope matrix, placed at the tile corner and the
 * structure's height, and registered under the structure's id so removal and setMayPass work by
 * that id. rigCollidables hands the player's tile to the collision view, and renderDebug draws the
 * same shapes as lines.
 */
package com.torrodex.client.collision.advanced;

import com.torrodex.client.collision.CollisionManager;
import com.torrodex.client.game.CaveDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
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
import com.torrodex.shared.constants.StructureConstants;
import com.torrodex.shared.constants.WallConstants;

import java.nio.FloatBuffer;

import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class CollisionManagerAdvanced implements CollisionManager {

    /**
     * Direction codes compared with getDir() of floors and bridge parts; only these four even
     * values are tested, and a direction matching none of them falls into whatever else-branch or
     * leftover coordinates the code below leaves.
     */
    private static final int NORTH = 0;
    private static final int EAST = 2;
    private static final int SOUTH = 4;
    private static final int WEST = 6;

    /**
     * Source of the player's layer, offsets, carrier creature and server connection, all read
     * during stepSimulation.
     */
    private World world;
    /**
     * Holds every collision object, registered with its id and tile; all sweeps and removals go
     * through it.
     */
    private final CollisionView collisionView = new CollisionView();

    /**
     * curPos is the resolved position, returned by getObjectPosition; reqPos receives each
     * requested position and is rewritten during stepSimulation before being copied into curPos.
     * Both use world axes: x and y on the ground, z as height.
     */
    private final Vector3f curPos = new Vector3f();
    private final Vector3f reqPos = new Vector3f();

    /**
     * bodyShape is used for the first horizontal sweep, bodyShape2 (radius 0.23 instead of 0.25)
     * for the slide sweeps after a hit. bodyOffset lifts the capsule origin above curPos.z: 1.0
     * normally, 0 when the player's offZ is positive.
     */
    private Shape bodyShape;
    private Shape bodyShape2;
    private float bodyOffset;

    /**
     * Sphere swept straight down each step to find what the player stands on.
     */
    private Sphere heightTestShape;

    /**
     * onFloor is reset at the start of every step; lastBridgeId remembers the bridge last sent to
     * the player so setBridgeId is only called on a change, with -10 meaning no bridge.
     */
    private boolean onFloor = false;
    private long lastBridgeId = -10L;

    long counter;
    boolean justPrinted = false;
    /**
     * Mirrors the falling flag pushed to the player, so the clearing branch in stepSimulation only
     * runs after a fall was flagged.
     */
    boolean falling = false;
    String lastS = "";
    boolean lastBlocked = false;

    /**
     * Shapes are created once and reused every step; their layer is overwritten from the player's
     * layer at the start of each stepSimulation.
     */
    public CollisionManagerAdvanced(World world) {
        this.world = world;
        bodyShape = Capsule.createY(1.0f, 0.25f, 0);
        bodyShape2 = Capsule.createY(1.0f, 0.23f, 0);
        bodyOffset = 1.0f;

        heightTestShape = new Sphere(0.25f, 0);
    }

    /**
     * Only the horizontal position is used, turned into tile coordinates (4 units per tile) with
     * floor division so negative positions round down: x = 9.5 gives tile 2, x = -1 gives tile -1
     * rather than 0. The other arguments are ignored.
     */
    @Override
    public void rigCollidables(float xPosUsed, float yPosUsed, int layer, boolean onStartTile, boolean isFlying,
                               int heightOffset, Vector3f newPosition) {
        // Position is converted to tile coordinates.
        collisionView.updatePosition((int) Math.floor(xPosUsed / 4.0f), (int) Math.floor(yPosUsed / 4.0f));
    }

    /**
     * The id is ignored because only the player is tracked; the position is copied into reqPos and
     * nothing moves until stepSimulation.
     */
    @Override
    public void moveObject(long wurmId, Vector3f pos) {
        reqPos.set(pos);
    }

    /**
     * Two passes run in order: a horizontal capsule sweep with sliding, then a downward sphere
     * sweep at the new x,y; the vertical pass depends on the horizontal result. With a server
     * connection it then updates the player's floor, ground offset, falling and bridge state, and
     * finally commits reqPos into curPos.
     */
    @Override
    public void stepSimulation(boolean ignoreCollisions, float terrainHeight) {
        onFloor = false;
        // Skips all sweeps; onFloor stays false and no ground offset, bridge or falling state is
        // touched.
        if (ignoreCollisions) {
            curPos.set(reqPos);
            return;
        }

        Transform tr = new Transform();
        Vector3f vec = new Vector3f();
        Vector3f velocity = new Vector3f();
        CollisionResult result = new CollisionResult();

        // A requested jump longer than 2 units snaps curPos to the target, making the velocity
        // below zero so the horizontal sweep is skipped; e.g. a move of 3 units lands without
        // collision testing.
        vec.sub(reqPos, curPos);
        if (vec.length() > 2.0f)
            curPos.set(reqPos);

        if (world.getPlayer().getOffZ() > 0.0f)
            bodyOffset = 0.0f;
        else
            bodyOffset = 1.0f;

        // Every shape takes the player's current layer before any sweep.
        bodyShape.setLayer(world.getPlayerLayer());
        bodyShape2.setLayer(world.getPlayerLayer());
        heightTestShape.setLayer(world.getPlayerLayer());

        tr.setIdentity();
        // Collision space is (x, height, y): world z goes into the origin's y and world y into its
        // z, plus bodyOffset on the height; velocity is built the same way, so velocity.y is
        // vertical and velocity.z is world y.
        tr.origin.set(curPos.x, curPos.z + bodyOffset, curPos.y);
        velocity.set(reqPos.x - curPos.x, reqPos.z - curPos.z, reqPos.y - curPos.y);

        // First pass, determines where we can move with the desired velocity.
        float sideWaysBlockOffz = -10000.0f;
        // dist is the fraction of velocity travelled before impact, as the contact point below is
        // curPos + dist * velocity; a value below 1 means something was hit. sideWaysBlockOffz
        // stays -10000 unless a wall at the player's height offset is hit.
        float dist = 0.0f;
        // Moves shorter than 0.001 units are not swept, which also keeps the division by
        // velocity.length() below away from zero.
        if (velocity.lengthSquared() > 1.0e-6f) {
            // The limit argument is a fixed 0.06 units expressed as a negative fraction of this
            // sweep: a velocity of length 0.3 gives -0.2.
            dist = collisionView.calcImpact(bodyShape, tr, velocity, result, null, -0.06f / velocity.length(), false);
            if (dist < 1.0f) {
                // Some kind of structure was impacted!
                for (CollisionObject obj : result.getCollisionSet()) {
                    // When several walls are hit, only the last one processed sets the offset.
                    if (obj.getData() instanceof StructureData && obj.getData() instanceof WallData
                            && world.getPlayer().getHOffset() == ((WallData) obj.getData()).getHeightOffset())
                        sideWaysBlockOffz = ((WallData) obj.getData()).getHeightOffset();
                    // The contact point maps velocity back to world axes: velocity.z moves y and
                    // velocity.y moves z. dist and velocity are both rewritten inside the slide
                    // below, so when the set holds more than one object, later iterations start
                    // from those rewritten values.
                    reqPos.x = curPos.x + dist * velocity.x;
                    reqPos.y = curPos.y + dist * velocity.z;
                    reqPos.z = curPos.z + dist * velocity.y;
                    // With a normal longer than 0.1, the unused part of the motion (scaled by 1 -
                    // dist) has its component along the normal removed. For a unit normal
                    // (-0.6,0,-0.8), dist 0.4 and velocity (1,0,0): the remainder (0.6,0,0) has
                    // dot -0.36, adding 0.36 times the normal gives (0.384,0,-0.288), which runs
                    // parallel to the surface.
                    if (result.normal.lengthSquared() > 0.01f) {
                        // We know the normal, so slide along it.
                        velocity.scale(1.0f - dist, velocity);
                        vec.scale(-velocity.dot(result.normal), result.normal);
                        velocity.add(vec);
                        if (velocity.lengthSquared() > 1.0e-6f) {
                            // We still want to move, so we check again if there's an obstacle.
                            tr.setIdentity();
                            // The slide sweep starts from the contact point with the narrower
                            // capsule and no result object, so the normal from the first sweep is
                            // what the later projection keeps using.
                            tr.origin.set(reqPos.x, reqPos.z + bodyOffset, reqPos.y);
                            dist = collisionView.calcImpact(bodyShape2, tr, velocity, null, null,
                                    -0.06f / velocity.length(), true);

                            boolean doNormalMove = true;
                            // Height the slide would reach; a slide ending more than 0.0001 below
                            // terrain while the hit object is a bridge part takes the special case
                            // below instead of the plain move.
                            float nextHeightMove = reqPos.z + dist * velocity.y;
                            if (nextHeightMove < terrainHeight && Math.abs(nextHeightMove - terrainHeight) > 0.0001f
                                    && obj.getData() instanceof BridgePartData) {
                                // On a bridge part, only the horizontal component along the part's
                                // run is applied and height is clamped to terrain: NORTH/SOUTH
                                // parts move x only, EAST/WEST parts move y only. Any other
                                // direction code leaves doNormalMove true.
                                BridgePartData bridgePart = (BridgePartData) obj.getData();
                                // dirs to check on bridge walls
                                if (!(bridgePart.getDir() == NORTH || bridgePart.getDir() == SOUTH)) {
                                    if (bridgePart.getDir() == WEST || bridgePart.getDir() == EAST) {
                                        doNormalMove = false;
                                        reqPos.y += dist * velocity.z;
                                        reqPos.z = terrainHeight;
                                    }
                                } else {
                                    doNormalMove = false;
                                    reqPos.x += dist * velocity.x;
                                    reqPos.z = terrainHeight;
                                }
                            }
                            // Plain slide: all three components advance by the fraction the slide
                            // sweep allowed.
                            if (doNormalMove) {
                                reqPos.x += dist * velocity.x;
                                reqPos.y += dist * velocity.z;
                                reqPos.z += dist * velocity.y;
                            }
                            // Sweep origin moves to the slid position for the final check.
                            tr.setIdentity();
                            tr.origin.set(reqPos.x, reqPos.z + bodyOffset, reqPos.y);

                            // Second impact, just to make sure we didn't move into another wall.
                            velocity.scale(1.0f - dist, velocity);
                            // The remaining motion is projected onto the surface again and swept
                            // once more; if this check stops earlier than the slide did (e.g. dist
                            // 0.5, dist2 0.3), reqPos goes back to curPos, cancelling this step's
                            // horizontal movement entirely.
                            vec.scale(-velocity.dot(result.normal), result.normal);
                            velocity.add(vec);
                            float dist2 = collisionView.calcImpact(bodyShape2, tr, velocity, null, null,
                                    -0.06f / velocity.length(), true);
                            if (dist2 >= dist) {
                                continue;
                            }

                            // Otherwise we just put the player back.
                            reqPos.set(curPos);
                        }
                    }
                }
            }
        }

        // We're done moving in the 2D plane (X,Y), so now we need to handle the vertical component.
        // This has to be done last because it depends on the X,Y positions.

        // The velocity is reused as (0,-checkHeight,0) to represent the vertical fall direction.
        float heightAbove = 0.25f + heightTestShape.getRadius();
        // With the 0.25 sphere built in the constructor, heightAbove starts at 0.5. The downward
        // sweep reaches 2.8 units, or 5 while riding a carrier creature.
        float checkHeight = 2.8f;
        if (world.getPlayer().getCarrierCreature() != null) {
            checkHeight = 5.0f;
        }

        // Moving to the new x,y pos but being careful to stay at the current z height, just in case
        // the intended z height was invalid. Otherwise the impact test goes wonky.
        tr.setIdentity();
        // The sweep starts heightAbove above the current height. The player's height offset is
        // added to heightAbove only after this origin is set, so it changes the penetration test
        // below but not where the sweep starts.
        tr.origin.set(reqPos.x, curPos.z + heightAbove, reqPos.y);

        boolean print = false;
        if (world.getPlayer().getHOffset() > 0.0f) {
            heightAbove += world.getPlayer().getHOffset();
        }

        justPrinted = false;
        velocity.set(0, -checkHeight, 0);
        // A fixed 0.10 units as a negative fraction of the sweep: with checkHeight 2.8 that is
        // about -0.036.
        float minLimit = -0.10f / checkHeight;
        dist = collisionView.calcImpact(heightTestShape, tr, velocity, result, null, minLimit, false);
        boolean belowWall = false;
        if (dist < 1.0f) {
            // Something's below us.
            lastBlocked = true;
            // Distance fallen before contact: dist 0.1 with checkHeight 2.8 gives 0.28.
            float height = dist * checkHeight;
            for (CollisionObject obj : result.getCollisionSet()) {
                if (obj.getData() instanceof StructureData) {
                    // A wall whose height offset is below the one recorded by the horizontal pass
                    // marks belowWall.
                    if (obj.getData() instanceof WallData && ((WallData) obj.getData()).getHeightOffset() < sideWaysBlockOffz)
                        belowWall = true;
                    if (obj.getData() instanceof FloorData) {
                        if (world.getPlayer().getCarrierCreature() != null) { // on creature
                            // floor heights are based on creature pos when on creatures
                            if (Math.abs(((FloorData) obj.getData()).getHPos() -
                                    world.getPlayer().getCarrierCreature().getHPos()) < 1.0f) {
                                // While riding, floor heights follow the creature, so a floor
                                // counts when its HPos is within 1 unit of the creature's HPos.
                                onFloor = true;
                            }
                        } else {
                            // Player is on the floor when standing on top of it
                            if (Math.abs((((FloorData) obj.getData()).getHPos()) + 0.25f
                                    - world.getPlayer().getPos().getH()) < 0.01) {
                                // Floor boxes are 0.25 thick (see addStructure for floors), so the
                                // player is on a floor when its height sits within 0.01 of the
                                // slab top, HPos + 0.25.
                                onFloor = true;
                            }
                        }
                    } else if (obj.getData() instanceof BridgePartData && world.getPlayer().getCarrierCreature() != null) {
                        // A bridge part counts as floor only while riding a carrier creature.
                        onFloor = true;
                    }
                }
                // Runs when contact is closer than heightAbove and the requested rise is under
                // 0.25, lifting the player out of what it sank into. Example: curPos.z 10,
                // heightAbove 0.5, height 0.28, radius 0.25 gives 10 + 0.5 - 0.28 - 0.25 - 0.0001
                // = 9.9699. Height is computed once, so each object in the set produces the same
                // value.
                if (height < heightAbove && reqPos.z - curPos.z < 0.25f) {
                    // Since 0 < height < heightAbove, and we're moving downward, we're inside
                    // something.
                    reqPos.z = curPos.z + heightAbove - height - heightTestShape.getRadius() - 0.0001f;
                    // Never below the terrain passed in by the caller.
                    if (reqPos.z < terrainHeight)
                        reqPos.z = terrainHeight;
                    onFloor = true;
                }
            }
        }

        // Ground offset, bridge and falling state are only pushed when a server connection exists;
        // otherwise only curPos and onFloor change.
        if (world.getServerConnection() != null) {
            int oldHOffset = world.getPlayer().getGroundOffset();
            // hoffSet defaults to 0; -1 marks an offset that must not be sent. Objects later in
            // the set overwrite values from earlier ones.
            int hoffSet = 0;
            long bridgeId = -10L;
            float bridgeHeight = -10.f;
            for (CollisionObject obj : result.getCollisionSet()) {
                if (onFloor && obj.getData() instanceof FloorData) {
                    FloorData floor = (FloorData) obj.getData();
                    if (floor.getType().isStair()) {
                        hoffSet = floor.getHeightOffset();
                        // On stairs the offset drops by ten per unit the stair top is above the
                        // player's height less 0.1. Example: offset 30, HPos 3.0, curPos.z 2.1
                        // gives 30 - (3.0 - 2.0) * 10 = 20. The compound assignment casts back to
                        // int, truncating, so 30 - 10.5 gives 19.
                        hoffSet -= (floor.getHPos() - (curPos.z - 0.1f)) * 10.0f;
                    } else
                        hoffSet = floor.getHeightOffset();
                } else if (onFloor && obj.getData() instanceof WallData) {
                    WallData wall = (WallData) obj.getData();
                    // A wall only sets the offset when its offset plus 30 does not exceed the
                    // current one.
                    if (wall.getHeightOffset() + 30 <= oldHOffset)
                        hoffSet = wall.getHeightOffset() + 30;
                } else if (onFloor) {
                    // Standing on anything else leaves -1, so the offset is not updated, and
                    // because -1 is non-zero it also allows the falling check below.
                    hoffSet = -1;
                }
                if (obj.getData() instanceof FloorData) {
                    FloorData floor = (FloorData) obj.getData();
                    // A stair under a ridden creature keeps the old offset and cancels the move,
                    // whether or not onFloor was set.
                    if (floor.getType().isStair() && world.getPlayer().getCarrierCreature() != null) {
                        hoffSet = oldHOffset;
                        reqPos.set(curPos);
                    }
                }
            }
            // Runs after the floor loop so a bridge part under the player overrides floors and
            // walls: offset 0, plus the bridge id and deck height for the checks below.
            for (CollisionObject obj : result.getCollisionSet()) {
                if (onFloor && obj.getData() instanceof BridgePartData) {
                    BridgePartData bridgePart = (BridgePartData) obj.getData();
                    bridgeId = bridgePart.getBridgeId();
                    hoffSet = 0;
                    bridgeHeight = bridgePart.getHPos();
                }
            }
            // While riding, a drop of more than 10 in ground offset is handled here unless the
            // player stays on the bridge it was already on. If no new bridge is involved, or the
            // player is at most 3 above the new bridge's deck (height less offZ), the move is
            // cancelled; without a bridge the old offset is also kept. Being more than 3 above a
            // new bridge also cancels the move, keeps the old offset and clears the bridge id.
            if (oldHOffset - hoffSet > 10 && world.getPlayer().getCarrierCreature() != null) {
                if (!(bridgeId > 0L) || (bridgeId > 0L && !(lastBridgeId == bridgeId))) {
                    if (!(bridgeId > 0L && !(lastBridgeId == bridgeId) && curPos.z - world.getPlayer().getOffZ() - bridgeHeight > 3)) {
                        if (bridgeId <= 0L) {
                            hoffSet = oldHOffset;
                        }
                        reqPos.set(curPos);
                    } else {
                        reqPos.set(curPos);
                        hoffSet = oldHOffset;
                        bridgeId = -10L;
                    }
                }
            }
            // Pushed every step, so the player always sees this step's floor contact.
            world.getPlayer().setOnFloorOverride(onFloor);
            // Falling starts when hoffSet is non-zero (including -1), the player is more than
            // 0.001 above terrain and not on a floor.
            if (hoffSet != 0 && (reqPos.z > terrainHeight && Math.abs(reqPos.z - terrainHeight) > 0.001f) && !onFloor) {
                world.getPlayer().setFalling(true);
                falling = true;
            } else if (falling) {
                // Falling is only cleared when no wall in the result set comes with a normal that
                // has a vertical part and a horizontal part along exactly one axis; such a normal
                // keeps the player falling.
                boolean skip = false;
                for (CollisionObject obj : result.getCollisionSet()) {
                    if (obj != null && obj.getData() instanceof WallData && ((result.normal.x == 0.0f && result.normal.z != 0.0f
                            && result.normal.y != 0.0f) || (result.normal.x != 0.0f && result.normal.z == 0.0f
                            && result.normal.y != 0.0f))) {
                        skip = true;
                    }
                }
                if (!skip) {
                    world.getPlayer().setFalling(false);
                    falling = false;
                }
            }
            // -1 and unchanged offsets are never sent.
            if (hoffSet >= 0 && hoffSet != oldHOffset) {
                world.getPlayer().setGroundOffset(hoffSet, true, true);
            }
            // Includes changing back to -10 when the player leaves a bridge.
            if (bridgeId != lastBridgeId) {
                world.getPlayer().setBridgeId(bridgeId);
                lastBridgeId = bridgeId;
            }
        }

        // The only place curPos takes the outcome of both passes; anything that reset reqPos to
        // curPos above means no movement this step.
        curPos.set(reqPos);
    }

    @Override
    public void clear() {
        // Drops every collision object held by the view.
        collisionView.clear();
    }

    /**
     * Returns the field itself, so callers see later steps' updates and any write to it changes
     * the stored position.
     */
    @Override
    public Vector3f getObjectPosition(long wurmId) {
        // Always the player position, whatever the id.
        return curPos;
    }

    @Override
    public void removeTree(TreePosition tree) {
        // Tile id used to match tile id when adding.
        long treeId = Tiles.getTileId(tree.getTileX(), tree.getTileY(), 0); // TODO: tree.getLayer()?
        collisionView.remove(treeId);
    }

    /**
     * A completed wall becomes one box 0.25 longer than the tile at each end, running from -0.25
     * to 4.25 along its length, centred on its line with the collision thickness (0.2 gives -0.1
     * to 0.1) and as tall as its collision height. Incomplete walls add nothing but still return
     * true.
     */
    @Override
    public boolean addStructure(WallData wall) {
        int wTile = 4;
        float eTile = 0.25f;

        int floorX = wall.getTileX();
        int floorY = wall.getTileY();
        float thick = wall.getCollisionThickness();
        float halfThick = thick/2.0f;

        Matrix4f slopeMat = wall.getSlopeMatrix();

        // only add completed walls
        if (wall.isComplete()) {
            float xFrom = 0;
            float yFrom = 0;
            float xTo = 0;
            float yTo = 0;
            // wall along x when it starts and ends on the same tile row, otherwise along y
            if (wall.getTileY() == wall.getTileYEnd()) {
                xFrom = 0 - eTile;
                yFrom = 0 - halfThick;
                xTo = wTile + eTile;
                yTo = halfThick;
            } else {
                xFrom = 0 - halfThick;
                yFrom = 0 - eTile;
                xTo = halfThick;
                yTo = wTile + eTile;
            }

            Point3f min = new Point3f(xFrom, 0, yFrom);
            Point3f max = new Point3f(xTo, wall.getCollisionHeight(), yTo);
            addBox(wall, min, max, slopeMat, floorX, floorY, wall.getLayer());
        }
        return true;
    }

    /**
     * Adds the two solid parts of a wall beside a centred opening, using the opening fraction from
     * WallConstants; the full-wall end overhang is not added. Example: opening 0.5 gives a door 2
     * wide and sides 1 wide, so boxes span 0 to 1 and 3 to 4. An opening of 1.0 adds nothing.
     */
    public boolean addPassebleDoor(WallData wall) {
        int wTile = 4;

        int floorX = wall.getTileX();
        int floorY = wall.getTileY();
        float thick = wall.getCollisionThickness();
        float halfThick = thick/2.0f;

        float opening = WallConstants.getOpening(wall.getType());

        Matrix4f slopeMat = wall.getSlopeMatrix();

        // only add completed walls
        if (wall.isComplete() && opening != 1.0f) {

            // one box on each side of the door opening
            float xFrom = 0;
            float yFrom = 0;
            float xTo = 0;
            float yTo = 0;
            float doorSize = (wTile * opening);
            float sideSize = ((wTile - doorSize) / 2);

            // wall along x when it starts and ends on the same tile row, otherwise along y
            if (wall.getTileY() == wall.getTileYEnd()) {
                xFrom = 0;
                yFrom = 0 - halfThick;
                xTo = sideSize;
                yTo = halfThick;
            } else {
                xFrom = 0 - halfThick;
                yFrom = 0;
                xTo = halfThick;
                yTo = sideSize;
            }

            Point3f min = new Point3f(xFrom, 0, yFrom);
            Point3f max = new Point3f(xTo, wall.getCollisionHeight(), yTo);
            addBox(wall, min, max, slopeMat, floorX, floorY, wall.getLayer());

            xFrom = 0;
            yFrom = 0;
            xTo = 0;
            yTo = 0;

            if (wall.getTileY() == wall.getTileYEnd()) {
                xFrom = (sideSize + doorSize);
                yFrom = 0 - halfThick;
                // The far side ends at sideSize * 2 + doorSize, which equals the tile width of 4.
                xTo = (sideSize * 2.0f + doorSize);
                yTo = halfThick;
            } else {
                xFrom = 0 - halfThick;
                yFrom = sideSize + doorSize;
                xTo = halfThick;
                yTo = (sideSize * 2.0f + doorSize);
            }

            min = new Point3f(xFrom, 0, yFrom);
            max = new Point3f(xTo, wall.getCollisionHeight(), yTo);
            addBox(wall, min, max, slopeMat, floorX, floorY, wall.getLayer());
        }

        return true;
    }

    @Override
    public boolean removeStructure(WallData wall) {
        // Every box of a structure is added under that structure's id, and removal goes by that
        // id.
        return collisionView.remove(wall.getId());
    }

    @Override
    public boolean addStructure(FloorData floor) {
        // Tile-local sizes: tiles are 4 wide, floor slabs 0.25 thick; ledge is the strip left
        // beside a straight staircase, and banisters are 0.08 thick, 1.2 high and set 0.1 in from
        // the tile edge.
        int width = 4;
        float thickness = 0.25f;

        float ledge = 0.8f;
        float stairWidth = 1.4f;
        float banisterThickness = 0.08f;
        float banisterHeight = 1.2f;
        float banisterOffset = 0.1f;

        int x = floor.getTileX();
        int y = floor.getTileY();

        // Incomplete floors add nothing but still return true.
        if (floor.isCompleted()) {

            if (floor.getType() == StructureConstants.FloorType.CLOCKWISE_STAIRCASE ||
                    floor.getType() == StructureConstants.FloorType.ANTICLOCKWISE_STAIRCASE ||
                    floor.getType() == StructureConstants.FloorType.CLOCKWISE_STAIRCASE_WITH ||
                    floor.getType() == StructureConstants.FloorType.ANTICLOCKWISE_STAIRCASE_WITH) {
                boolean anti = false;
                if (floor.getType() == StructureConstants.FloorType.ANTICLOCKWISE_STAIRCASE || floor.getType() == StructureConstants.FloorType.ANTICLOCKWISE_STAIRCASE_WITH)
                    anti = true;

                // Spiral stairs split the tile into bands 0 to 1.5, 1.5 to 2.5 and 2.5 to 4 on
                // each axis; the middle band is the 1.0-wide centre column.
                float leftStairs = 1.5f;
                float column = 1.0f;
                float rightStairs = 2.5f;

                Matrix4f stairMat = floor.getSlopeMatrix();

                // spiral bottom section
                float xFrom = leftStairs;
                // Centre column box from 3 below the floor's height up to it, bent by the slope
                // matrix.
                float xTo = rightStairs;
                float yFrom = leftStairs;
                float yTo = rightStairs;
                // Box heights are in local y, which addBox adds to the structure's HPos.
                Point3f min = new Point3f(xFrom, -3.0f, yFrom);
                Point3f max = new Point3f(xTo, 0.0f, yTo);
                addBox(floor, min, max, stairMat, x, y, floor.getLayer());

                // spiral ramps top
                for (int ramp = 0; ramp < 4; ramp++) {
                    // Each of the four ramps gets its own matrix and sits on one side strip of the
                    // centre column. Clockwise facing NORTH: ramp 0 on the +x strip, 1 on +y, 2 on
                    // -x, 3 on -y; anticlockwise facing NORTH: 0 on -x, 1 on +y, 2 on +x, 3 on -y.
                    // If no condition matches, the previous box's coordinates are reused.
                    stairMat = floor.getSpiralRampMatrix(anti, ramp);

                    // +x strip: x 2.5 to 4, y 1.5 to 2.5; the next three blocks choose the +y, -x
                    // and -y strips the same way.
                    if ((!anti && ((floor.getDir() == NORTH && ramp == 0) || (floor.getDir() == WEST && ramp == 1) ||
                            (floor.getDir() == SOUTH && ramp == 2) || (floor.getDir() == EAST && ramp == 3))) ||
                            (anti && ((floor.getDir() == NORTH && ramp == 2) || (floor.getDir() == EAST && ramp == 3) ||
                                    (floor.getDir() == SOUTH && ramp == 0) || (floor.getDir() == WEST && ramp == 1)))) {
                        xFrom = rightStairs;
                        xTo = width;
                        yFrom = leftStairs;
                        yTo = rightStairs;
                    }

                    if ((!anti && ((floor.getDir() == EAST && ramp == 0) || (floor.getDir() == NORTH && ramp == 1) ||
                            (floor.getDir() == WEST && ramp == 2) || (floor.getDir() == SOUTH && ramp == 3))) ||
                            (anti && ((floor.getDir() == EAST && ramp == 2) || (floor.getDir() == SOUTH && ramp == 3) ||
                                    (floor.getDir() == WEST && ramp == 0) || (floor.getDir() == NORTH && ramp == 1)))) {
                        xFrom = leftStairs;
                        xTo = rightStairs;
                        yFrom = rightStairs;
                        yTo = width;
                    }

                    if ((!anti && ((floor.getDir() == SOUTH && ramp == 0) || (floor.getDir() == EAST && ramp == 1) ||
                            (floor.getDir() == NORTH && ramp == 2) || (floor.getDir() == WEST && ramp == 3))) ||
                            (anti && ((floor.getDir() == SOUTH && ramp == 2) || (floor.getDir() == WEST && ramp == 3) ||
                                    (floor.getDir() == NORTH && ramp == 0) || (floor.getDir() == EAST && ramp == 1)))) {
                        xFrom = 0;
                        xTo = leftStairs;
                        yFrom = leftStairs;
                        yTo = rightStairs;
                    }

                    if ((!anti && ((floor.getDir() == WEST && ramp == 0) || (floor.getDir() == SOUTH && ramp == 1) ||
                            (floor.getDir() == EAST && ramp == 2) || (floor.getDir() == NORTH && ramp == 3))) ||
                            (anti && ((floor.getDir() == WEST && ramp == 2) || (floor.getDir() == NORTH && ramp == 3) ||
                                    (floor.getDir() == EAST && ramp == 0) || (floor.getDir() == SOUTH && ramp == 1)))) {
                        xFrom = leftStairs;
                        xTo = rightStairs;
                        yFrom = 0;
                        yTo = leftStairs;
                    }

                    min = new Point3f(xFrom, 0, yFrom);
                    max = new Point3f(xTo, thickness, yTo);
                    addBox(floor, min, max, stairMat, x, y, floor.getLayer());

                    // Staircases with banisters get a thin wall along each ramp's outer edge,
                    // chosen by the same direction and ramp pattern as the ramp strips.
                    if (floor.getType() == StructureConstants.FloorType.CLOCKWISE_STAIRCASE_WITH || floor.getType() == StructureConstants.FloorType.ANTICLOCKWISE_STAIRCASE_WITH) {

                        if ((!anti && ((floor.getDir() == NORTH && ramp == 0) || (floor.getDir() == WEST && ramp == 1) ||
                                (floor.getDir() == SOUTH && ramp == 2) || (floor.getDir() == EAST && ramp == 3))) ||
                                (anti && ((floor.getDir() == NORTH && ramp == 2) || (floor.getDir() == EAST && ramp == 3) ||
                                        (floor.getDir() == SOUTH && ramp == 0) || (floor.getDir() == WEST && ramp == 1)))) {
                            // For the +x strip the banister spans x 3.82 to 3.9, that is 0.1 in
                            // from the edge and 0.08 thick.
                            xFrom = width - banisterOffset - banisterThickness;
                            xTo = width - banisterOffset;
                            yFrom = leftStairs;
                            yTo = rightStairs;
                        }

                        if ((!anti && ((floor.getDir() == EAST && ramp == 0) || (floor.getDir() == NORTH && ramp == 1) ||
                                (floor.getDir() == WEST && ramp == 2) || (floor.getDir() == SOUTH && ramp == 3))) ||
                                (anti && ((floor.getDir() == EAST && ramp == 2) || (floor.getDir() == SOUTH && ramp == 3) ||
                                        (floor.getDir() == WEST && ramp == 0) || (floor.getDir() == NORTH && ramp == 1)))) {
                            xFrom = leftStairs;
                            xTo = rightStairs;
                            yFrom = width - banisterOffset - banisterThickness;
                            yTo = width - banisterOffset;
                        }

                        if ((!anti && ((floor.getDir() == SOUTH && ramp == 0) || (floor.getDir() == EAST && ramp == 1) ||
                                (floor.getDir() == NORTH && ramp == 2) || (floor.getDir() == WEST && ramp == 3))) ||
                                (anti && ((floor.getDir() == SOUTH && ramp == 2) || (floor.getDir() == WEST && ramp == 3) ||
                                        (floor.getDir() == NORTH && ramp == 0) || (floor.getDir() == EAST && ramp == 1)))) {
                            xFrom = 0 + banisterOffset;
                            xTo = 0 + banisterOffset + banisterThickness;
                            yFrom = leftStairs;
                            yTo = rightStairs;
                        }

                        if ((!anti && ((floor.getDir() == WEST && ramp == 0) || (floor.getDir() == SOUTH && ramp == 1) ||
                                (floor.getDir() == EAST && ramp == 2) || (floor.getDir() == NORTH && ramp == 3))) ||
                                (anti && ((floor.getDir() == WEST && ramp == 2) || (floor.getDir() == NORTH && ramp == 3) ||
                                        (floor.getDir() == EAST && ramp == 0) || (floor.getDir() == SOUTH && ramp == 1)))) {
                            xFrom = leftStairs;
                            xTo = rightStairs;
                            yFrom = 0 + banisterOffset;
                            yTo = 0 + banisterOffset + banisterThickness;
                        }
                        if (ramp < 4) {
                            min = new Point3f(xFrom, 0, yFrom);
                            max = new Point3f(xTo, banisterHeight, yTo);
                            addBox(floor, min, max, stairMat, x, y, floor.getLayer());
                        }
                    }


                }

                // The four corner squares between the ramps become platforms, each with its own
                // matrix. Clockwise facing NORTH: platform 0 at (+x,+y), 1 at (-x,+y), 2 at
                // (-x,-y), 3 at (+x,-y).
                for (int platform = 0; platform < 4; platform++) {
                    stairMat = floor.getSpiralPlatformMatrix(platform);

                    // Corner (+x,+y): x and y 2.5 to 4; the next three blocks choose the other
                    // corners.
                    if ((!anti && ((floor.getDir() == NORTH && platform == 0) || (floor.getDir() == WEST && platform == 1) ||
                            (floor.getDir() == SOUTH && platform == 2) || (floor.getDir() == EAST && platform == 3))) ||
                            (anti && ((floor.getDir() == NORTH && platform == 1) || (floor.getDir() == EAST && platform == 2) ||
                                    (floor.getDir() == SOUTH && platform == 3) || (floor.getDir() == WEST && platform == 0)))) {
                        xFrom = rightStairs;
                        xTo = width;
                        yFrom = rightStairs;
                        yTo = width;
                    }

                    if ((!anti && ((floor.getDir() == EAST && platform == 0) || (floor.getDir() == NORTH && platform == 1) ||
                            (floor.getDir() == WEST && platform == 2) || (floor.getDir() == SOUTH && platform == 3))) ||
                            (anti && ((floor.getDir() == EAST && platform == 1) || (floor.getDir() == SOUTH && platform == 2) ||
                                    (floor.getDir() == WEST && platform == 3) || (floor.getDir() == NORTH && platform == 0)))) {
                        xFrom = 0;
                        xTo = leftStairs;
                        yFrom = rightStairs;
                        yTo = width;
                    }

                    if ((!anti && ((floor.getDir() == SOUTH && platform == 0) || (floor.getDir() == EAST && platform == 1) ||
                            (floor.getDir() == NORTH && platform == 2) || (floor.getDir() == WEST && platform == 3))) ||
                            (anti && ((floor.getDir() == SOUTH && platform == 1) || (floor.getDir() == WEST && platform == 2) ||
                                    (floor.getDir() == NORTH && platform == 3) || (floor.getDir() == EAST && platform == 0)))) {
                        xFrom = 0;
                        xTo = leftStairs;
                        yFrom = 0;
                        yTo = leftStairs;
                    }

                    if ((!anti && ((floor.getDir() == WEST && platform == 0) || (floor.getDir() == SOUTH && platform == 1) ||
                            (floor.getDir() == EAST && platform == 2) || (floor.getDir() == NORTH && platform == 3))) ||
                            (anti && ((floor.getDir() == WEST && platform == 1) || (floor.getDir() == NORTH && platform == 2) ||
                                    (floor.getDir() == EAST && platform == 3) || (floor.getDir() == SOUTH && platform == 0)))) {
                        xFrom = rightStairs;
                        xTo = width;
                        yFrom = 0;
                        yTo = leftStairs;
                    }
                    min = new Point3f(xFrom, 0, yFrom);
                    max = new Point3f(xTo, thickness, yTo);
                    addBox(floor, min, max, stairMat, x, y, floor.getLayer());

                    // Each corner platform gets two banister boxes along its two outer edges, x/y
                    // for the first and i/j for the second.
                    if (floor.getType() == StructureConstants.FloorType.CLOCKWISE_STAIRCASE_WITH || floor.getType() == StructureConstants.FloorType.ANTICLOCKWISE_STAIRCASE_WITH) {
                        // banisters
                        float iFrom = 0;
                        // Second banister coordinates; they stay 0 if no direction condition below
                        // matches.
                        float iTo = 0;
                        float jFrom = 0;
                        float jTo = 0;

                        if ((!anti && ((floor.getDir() == NORTH && platform == 0) || (floor.getDir() == WEST && platform == 1) ||
                                (floor.getDir() == SOUTH && platform == 2) || (floor.getDir() == EAST && platform == 3))) ||
                                (anti && ((floor.getDir() == NORTH && platform == 1) || (floor.getDir() == EAST && platform == 2) ||
                                        (floor.getDir() == SOUTH && platform == 3) || (floor.getDir() == WEST && platform == 0)))) {
                            xFrom = width - banisterOffset - banisterThickness;
                            xTo = width - banisterOffset;
                            yFrom = rightStairs;
                            yTo = width - 0.1f;

                            iFrom = width - 0.1f;
                            iTo = rightStairs;
                            jFrom = width - banisterOffset - banisterThickness;
                            jTo = width - banisterOffset;
                        }

                        if ((!anti && ((floor.getDir() == EAST && platform == 0) || (floor.getDir() == NORTH && platform == 1) ||
                                (floor.getDir() == WEST && platform == 2) || (floor.getDir() == SOUTH && platform == 3))) ||
                                (anti && ((floor.getDir() == EAST && platform == 1) || (floor.getDir() == SOUTH && platform == 2) ||
                                        (floor.getDir() == WEST && platform == 3) || (floor.getDir() == NORTH && platform == 0)))) {
                            xFrom = leftStairs;
                            xTo = 0 + banisterOffset;
                            yFrom = width - banisterOffset - banisterThickness;
                            yTo = width - banisterOffset;

                            iFrom = 0 + banisterOffset;
                            iTo = 0 + banisterOffset + banisterThickness;
                            jFrom = rightStairs;
                            jTo = width - 0.1f;
                        }

                        if ((!anti && ((floor.getDir() == SOUTH && platform == 0) || (floor.getDir() == EAST && platform == 1) ||
                                (floor.getDir() == NORTH && platform == 2) || (floor.getDir() == WEST && platform == 3))) ||
                                (anti && ((floor.getDir() == SOUTH && platform == 1) || (floor.getDir() == WEST && platform == 2) ||
                                        (floor.getDir() == NORTH && platform == 3) || (floor.getDir() == EAST && platform == 0)))) {
                            xFrom = 0 + banisterOffset;
                            xTo = 0 + banisterOffset + banisterThickness;
                            yFrom = 0 + banisterOffset;
                            yTo = leftStairs;

                            iFrom = 0 + banisterOffset;
                            iTo = leftStairs;
                            jFrom = 0 + banisterOffset;
                            jTo = 0 + banisterOffset + banisterThickness;
                        }

                        if ((!anti && ((floor.getDir() == WEST && platform == 0) || (floor.getDir() == SOUTH && platform == 1) ||
                                (floor.getDir() == EAST && platform == 2) || (floor.getDir() == NORTH && platform == 3))) ||
                                (anti && ((floor.getDir() == WEST && platform == 1) || (floor.getDir() == NORTH && platform == 2) ||
                                        (floor.getDir() == EAST && platform == 3) || (floor.getDir() == SOUTH && platform == 0)))) {
                            xFrom = rightStairs;
                            xTo = width - 0.1f;
                            yFrom = 0 + banisterOffset;
                            yTo = 0 + banisterOffset + banisterThickness;

                            iFrom = width - banisterOffset - banisterThickness;
                            iTo = width - banisterOffset;
                            jFrom = 0 + banisterOffset;
                            jTo = leftStairs;
                        }

                        // Only platforms 0 to 2 receive banisters, so platform 3 has none.
                        if (platform < 3) {
                            min = new Point3f(xFrom, 0, yFrom);
                            max = new Point3f(xTo, banisterHeight, yTo);
                            addBox(floor, min, max, stairMat, x, y, floor.getLayer());

                            min = new Point3f(iFrom, 0, jFrom);
                            max = new Point3f(iTo, banisterHeight, jTo);
                            addBox(floor, min, max, stairMat, x, y, floor.getLayer());
                        }
                    }
                }

            } else {
                // normal floor
                if (floor.getType() == StructureConstants.FloorType.STAIRCASE ||
                        floor.getType() == StructureConstants.FloorType.WIDE_STAIRCASE ||
                        floor.getType() == StructureConstants.FloorType.WIDE_STAIRCASE_LEFT ||
                        floor.getType() == StructureConstants.FloorType.WIDE_STAIRCASE_RIGHT ||
                        floor.getType() == StructureConstants.FloorType.WIDE_STAIRCASE_BOTH ||
                        floor.getType() == StructureConstants.FloorType.RIGHT_STAIRCASE ||
                        floor.getType() == StructureConstants.FloorType.LEFT_STAIRCASE) {

                    // Straight stairs occupy a strip between leftOffset and rightOffset across the
                    // tile: 1.3 to 2.7 by default, the whole width for wide staircases, and 0.3 to
                    // 1.7 or 2.3 to 3.7 for right and left staircases, chosen by direction.
                    float leftOffset = 1.3f;
                    float rightOffset = width - leftOffset;
                    if (floor.getType() == StructureConstants.FloorType.WIDE_STAIRCASE || floor.getType() == StructureConstants.FloorType.WIDE_STAIRCASE_LEFT ||
                            floor.getType() == StructureConstants.FloorType.WIDE_STAIRCASE_RIGHT || floor.getType() == StructureConstants.FloorType.WIDE_STAIRCASE_BOTH) {
                        leftOffset = 0.0f;
                        rightOffset = width;
                    }
                    if (floor.getType() == StructureConstants.FloorType.RIGHT_STAIRCASE) {

                        if (floor.getDir() == NORTH || floor.getDir() == EAST) {
                            leftOffset = 0.3f;
                            rightOffset = 1.7f;

                        } else {
                            leftOffset = 2.3f;
                            rightOffset = 3.7f;
                        }
                    }

                    if (floor.getType() == StructureConstants.FloorType.LEFT_STAIRCASE) {

                        if (floor.getDir() == NORTH || floor.getDir() == EAST) {
                            leftOffset = 2.3f;
                            rightOffset = 3.7f;

                        } else {
                            leftOffset = 0.3f;
                            rightOffset = 1.7f;
                        }
                    }

                    // Non-standalone staircases also get level slab pieces beside the stair strip
                    // on the slope matrix; wide staircases match none of the conditions below and
                    // get none.
                    if (floor.getMaterial() != StructureConstants.FloorMaterial.STANDALONE) {
                        Matrix4f slopeMat = floor.getSlopeMatrix();

                        // EAST/WEST stairs climb along x, so the side slabs are strips along y.
                        // Example for STAIRCASE facing EAST: y 0 to 1.3 and 2.7 to 4 over the full
                        // width, plus a ledge at x 3.2 to 4 between them.
                        if (floor.getDir() != NORTH && floor.getDir() != SOUTH) {
                            float xFrom = 0;
                            float xTo = width;
                            float yFrom = 0;
                            float yTo = leftOffset;
                            // Right and left staircases get only the slab on the side the stair
                            // strip leaves open, decided by type and direction.
                            if (floor.getType() == StructureConstants.FloorType.STAIRCASE ||
                                    (floor.getType() == StructureConstants.FloorType.RIGHT_STAIRCASE && floor.getDir() == WEST) ||
                                    (floor.getType() == StructureConstants.FloorType.LEFT_STAIRCASE && floor.getDir() == EAST)) {
                                Point3f min = new Point3f(xFrom, 0, yFrom);
                                Point3f max = new Point3f(xTo, thickness, yTo);
                                addBox(floor, min, max, slopeMat, x, y, floor.getLayer());
                            }

                            if (floor.getType() == StructureConstants.FloorType.STAIRCASE ||
                                    (floor.getType() == StructureConstants.FloorType.RIGHT_STAIRCASE && floor.getDir() == EAST) ||
                                    (floor.getType() == StructureConstants.FloorType.LEFT_STAIRCASE && floor.getDir() == WEST)) {
                                yFrom = rightOffset;
                                yTo = width;
                                Point3f min = new Point3f(xFrom, 0, yFrom);
                                Point3f max = new Point3f(xTo, thickness, yTo);
                                addBox(floor, min, max, slopeMat, x, y, floor.getLayer());
                            }

                            if (floor.getType() == StructureConstants.FloorType.STAIRCASE) {
                                yFrom = leftOffset;
                                yTo = rightOffset;
                                //buffers for banisters
                                if (floor.getDir() == WEST) {
                                    // The ledge sits at the low-x end facing WEST and the high-x
                                    // end otherwise.
                                    xFrom = 0;
                                    xTo = ledge;
                                } else {
                                    xFrom = width - ledge;
                                    xTo = width;
                                }
                                Point3f min = new Point3f(xFrom, 0, yFrom);
                                Point3f max = new Point3f(xTo, thickness, yTo);
                                addBox(floor, min, max, slopeMat, x, y, floor.getLayer());
                            }
                        } else {
                            float yFrom = 0;
                            float yTo = width;
                            float xFrom = 0;
                            float xTo = leftOffset;
                            if (floor.getType() == StructureConstants.FloorType.STAIRCASE ||
                                    (floor.getType() == StructureConstants.FloorType.RIGHT_STAIRCASE && floor.getDir() == SOUTH)
                                    || (floor.getType() == StructureConstants.FloorType.LEFT_STAIRCASE && floor.getDir() == NORTH)) {
                                Point3f min = new Point3f(xFrom, 0, yFrom);
                                Point3f max = new Point3f(xTo, thickness, yTo);
                                addBox(floor, min, max, slopeMat, x, y, floor.getLayer());
                            }

                            if (floor.getType() == StructureConstants.FloorType.STAIRCASE ||
                                    (floor.getType() == StructureConstants.FloorType.RIGHT_STAIRCASE && floor.getDir() == NORTH) ||
                                    (floor.getType() == StructureConstants.FloorType.LEFT_STAIRCASE && floor.getDir() == SOUTH)) {
                                xFrom = rightOffset;
                                xTo = width;
                                Point3f min = new Point3f(xFrom, 0, yFrom);
                                Point3f max = new Point3f(xTo, thickness, yTo);
                                addBox(floor, min, max, slopeMat, x, y, floor.getLayer());
                            }

                            if (floor.getType() == StructureConstants.FloorType.STAIRCASE) {
                                // buffer so bannisters can go on ends
                                xFrom = leftOffset;
                                xTo = rightOffset;
                                if (floor.getDir() == NORTH) {
                                    yFrom = 0;
                                    yTo = ledge;
                                } else {
                                    yFrom = width - ledge;
                                    yTo = width;
                                }
                                Point3f min = new Point3f(xFrom, 0, yFrom);
                                Point3f max = new Point3f(xTo, thickness, yTo);
                                addBox(floor, min, max, slopeMat, x, y, floor.getLayer());
                            }
                        }
                    }

                    // stairs
                    Matrix4f stairMat = floor.getStaircaseMatrix();

                    // The stair strip uses the staircase matrix rather than the slope matrix;
                    // EAST/WEST stairs span the full x range between the offsets.
                    if (floor.getDir() != NORTH && floor.getDir() != SOUTH) {
                        float xFrom = 0;
                        float xTo = width;
                        float yFrom = leftOffset;
                        float yTo = rightOffset;

                        Point3f min = new Point3f(xFrom, 0, yFrom);
                        Point3f max = new Point3f(xTo, thickness, yTo);
                        addBox(floor, min, max, stairMat, x, y, floor.getLayer());

                        // banisters
                        if (floor.getDir() == WEST) {
                            // Banisters are shortened by half a ledge, 0.4, at one end: facing
                            // WEST they start at x 0.4, otherwise they stop at 3.6.
                            xFrom = 0 + ledge / 2;
                        } else {
                            xTo = width - (ledge / 2);
                        }

                        // WIDE_STAIRCASE gets no banisters, WIDE_STAIRCASE_LEFT only the second,
                        // WIDE_STAIRCASE_RIGHT only the first; every other straight type gets
                        // both. Which offset each banister sits on flips with WEST.
                        if (floor.getType() != StructureConstants.FloorType.WIDE_STAIRCASE &&
                                floor.getType() != StructureConstants.FloorType.WIDE_STAIRCASE_LEFT) {
                            if (floor.getDir() == WEST) {
                                yFrom = rightOffset - banisterThickness;
                                yTo = rightOffset;
                            } else {
                                yFrom = leftOffset;
                                yTo = leftOffset + banisterThickness;
                            }
                            min = new Point3f(xFrom, 0, yFrom);
                            max = new Point3f(xTo, banisterHeight, yTo);
                            addBox(floor, min, max, stairMat, x, y, floor.getLayer());
                        }
                        if (floor.getType() != StructureConstants.FloorType.WIDE_STAIRCASE &&
                                floor.getType() != StructureConstants.FloorType.WIDE_STAIRCASE_RIGHT) {
                            if (floor.getDir() == WEST) {
                                yFrom = leftOffset;
                                yTo = leftOffset + banisterThickness;
                            } else {
                                yFrom = rightOffset - banisterThickness;
                                yTo = rightOffset;
                            }
                            min = new Point3f(xFrom, 0, yFrom);
                            max = new Point3f(xTo, banisterHeight, yTo);
                            addBox(floor, min, max, stairMat, x, y, floor.getLayer());
                        }
                    } else {
                        // stairs going north-south
                        float xFrom = leftOffset;
                        // NORTH/SOUTH stairs climb along y and use the same layout with the axes
                        // exchanged; here NORTH flips which offset each banister sits on.
                        float xTo = rightOffset;
                        float yFrom = 0;
                        float yTo = width;

                        Point3f min = new Point3f(xFrom, 0, yFrom);
                        Point3f max = new Point3f(xTo, thickness, yTo);
                        addBox(floor, min, max, stairMat, x, y, floor.getLayer());

                        // banisters
                        if (floor.getDir() == NORTH) {
                            // Half-ledge shortening along y: start at 0.4 facing NORTH, end at 3.6
                            // otherwise.
                            yFrom = 0 + ledge / 2;
                        } else {
                            yTo = width - (ledge / 2);
                        }

                        if (floor.getType() != StructureConstants.FloorType.WIDE_STAIRCASE &&
                                floor.getType() != StructureConstants.FloorType.WIDE_STAIRCASE_LEFT) {
                            if (floor.getDir() == NORTH) {
                                xFrom = leftOffset;
                                xTo = leftOffset + banisterThickness;
                            } else {
                                xFrom = rightOffset - banisterThickness;
                                xTo = rightOffset;
                            }
                            min = new Point3f(xFrom, 0, yFrom);
                            max = new Point3f(xTo, banisterHeight, yTo);
                            addBox(floor, min, max, stairMat, x, y, floor.getLayer());
                        }
                        if (floor.getType() != StructureConstants.FloorType.WIDE_STAIRCASE &&
                                floor.getType() != StructureConstants.FloorType.WIDE_STAIRCASE_RIGHT) {
                            if (floor.getDir() == NORTH) {
                                xFrom = rightOffset - banisterThickness;
                                xTo = rightOffset;
                            } else {
                                xFrom = leftOffset;
                                xTo = leftOffset + banisterThickness;
                            }
                            min = new Point3f(xFrom, 0, yFrom);
                            max = new Point3f(xTo, banisterHeight, yTo);
                            addBox(floor, min, max, stairMat, x, y, floor.getLayer());
                        }
                    }
                } else {
                    // just a platform
                    Matrix4f slopeMat = floor.getSlopeMatrix();
                    // A plain floor is one 4 by 4 slab 0.25 thick; standalone material gets a
                    // smaller 2 by 1 piece against one edge instead.
                    if (floor.getMaterial() != StructureConstants.FloorMaterial.STANDALONE) {
                        Point3f min = new Point3f(0, 0, 0);
                        Point3f max = new Point3f(width, thickness, width);
                        addBox(floor, min, max, slopeMat, x, y, floor.getLayer());
                    } else {
                        // pillars alter dimensions depending on placement
                        float xFrom = 0;
                        float xTo = 0;
                        float yFrom = 0;
                        float yTo = 0;

                        // NORTH puts it at y 3 to 4, SOUTH at y 0 to 1, WEST at x 3 to 4, and
                        // every other direction at x 0 to 1.
                        if (floor.getDir() == NORTH) {
                            xFrom = 1;
                            xTo = 3;
                            yFrom = 3;
                            yTo = 4;
                        } else if (floor.getDir() == SOUTH) {
                            xFrom = 1;
                            xTo = 3;
                            yFrom = 0;
                            yTo = 1;
                        } else if (floor.getDir() == WEST) {
                            xFrom = 3;
                            xTo = 4;
                            yFrom = 1;
                            yTo = 3;
                        } else {
                            xFrom = 0;
                            xTo = 1;
                            yFrom = 1;
                            yTo = 3;
                        }
                        Point3f min = new Point3f(xFrom, 0, yFrom);
                        Point3f max = new Point3f(xTo, thickness, yTo);
                        addBox(floor, min, max, slopeMat, x, y, floor.getLayer());
                    }

                }
            }
        }
        return true;
    }

    @Override
    public boolean addStructure(BridgePartData bridgePart) {
        // Walkway boxes hang below the part's height: depth 0.25 by default, deeper for support
        // types and stone-like bracing or abutments.
        int x = bridgePart.getTileX();
        int y = bridgePart.getTileY();
        
        float xFrom = 0;
        float xTo = 0;
        float yFrom = 0;
        float yTo = 0;

        float walkwayDepth = 0.25f;

        // Incomplete parts add nothing but still return true.
        Matrix4f slopeMat = bridgePart.getSlopeMatrix();

        if (bridgePart.isCompleted()) {

            // Material decides the side walls: rope insets the walkway 1 unit from each side with
            // 1.1-high walls, marble uses 0.2-thick walls, the masonry group uses 0.35-thick walls
            // that stick out 0.1 past the edge and are 1.2 high; any other material keeps
            // thickness 0.125 and height 1.0.
            float width = 4.0f;
            float offset = 0.0f;
            float wallHeight = 1.0f;
            float wallOffset = 0.0f;
            float thickness = 0.125f;

            if (bridgePart.getMaterial() == BridgeConstants.BridgeMaterial.ROPE) {
                offset = 1.0f;
                wallHeight = 1.1f;

            } else if (bridgePart.getMaterial() == BridgeConstants.BridgeMaterial.MARBLE) {
                wallHeight = 1.1f;
                thickness = 0.2f;

            } else if (bridgePart.getMaterial() == BridgeConstants.BridgeMaterial.BRICK ||
                    bridgePart.getMaterial() == BridgeConstants.BridgeMaterial.SLATE ||
                    bridgePart.getMaterial() == BridgeConstants.BridgeMaterial.ROUNDED_STONE ||
                    bridgePart.getMaterial() == BridgeConstants.BridgeMaterial.POTTERY ||
                    bridgePart.getMaterial() == BridgeConstants.BridgeMaterial.SANDSTONE ||
                    bridgePart.getMaterial() == BridgeConstants.BridgeMaterial.RENDERED) {
                wallHeight = 1.2f;
                wallOffset = 0.1f;
                thickness = 0.35f;
            }

            // Support types reach from their lowest corner up to the maximum collision height; for
            // masonry and marble, double abutments go 3 deep, abutments 2, double bracing 1.3 and
            // bracing 0.8.
            if (bridgePart.getType().isSupportType()) {
                walkwayDepth = bridgePart.getMaxCollisionHeight() - bridgePart.getLowestCorner();
            } else if (bridgePart.getMaterial() == BridgeConstants.BridgeMaterial.BRICK ||
                    bridgePart.getMaterial() == BridgeConstants.BridgeMaterial.SLATE ||
                    bridgePart.getMaterial() == BridgeConstants.BridgeMaterial.ROUNDED_STONE ||
                    bridgePart.getMaterial() == BridgeConstants.BridgeMaterial.POTTERY ||
                    bridgePart.getMaterial() == BridgeConstants.BridgeMaterial.SANDSTONE ||
                    bridgePart.getMaterial() == BridgeConstants.BridgeMaterial.RENDERED ||
                    bridgePart.getMaterial() == BridgeConstants.BridgeMaterial.MARBLE) {

                if (bridgePart.getType().isDoubleAbutment()) {
                    walkwayDepth = 3.0f;

                } else if (bridgePart.getType().isAbutment()) {
                    walkwayDepth = 2.0f;

                } else if (bridgePart.getType().isDoubleBracing()) {
                    walkwayDepth = 1.3f;

                } else if (bridgePart.getType().isBracing()) {
                    walkwayDepth = 0.8f;
                }
            }

            // base box
            float xWWFrom = 0;
            float xWWTo = 0;
            float yWWFrom = 0;
            float yWWTo = 0;

            // base
            if (bridgePart.getDir() != NORTH && bridgePart.getDir() != SOUTH){
                // The walkway spans the full length along the part's run and is inset by offset
                // across it: a rope part facing NORTH spans x 1 to 3.
                xWWFrom = 0;
                xWWTo = width;
                yWWFrom = offset;
                yWWTo = width - offset;
            } else {
                xWWFrom = offset;
                xWWTo = width - offset;
                yWWFrom = 0;
                yWWTo = width;
            }

            // left wall
            if ((bridgePart.getType().isLeft() && (bridgePart.getDir() == SOUTH || bridgePart.getDir() == WEST)) ||
                    (bridgePart.getType().isRight() && (bridgePart.getDir() == NORTH || bridgePart.getDir() == EAST)) ||
                            (bridgePart.getType().isSide() && (bridgePart.getDir() == NORTH || bridgePart.getDir() == EAST)) ||
                            bridgePart.getType().isNarrow()) {
                
                // One side wall is added by type and direction: left types facing SOUTH or WEST,
                // right and side types facing NORTH or EAST, and narrow parts always. Its
                // thickness is cut from the walkway so the two boxes do not overlap. Example
                // masonry facing EAST: wall y 3.65 to 4.1, walkway now ending at 3.65.
                if (bridgePart.getDir() != NORTH && bridgePart.getDir() != SOUTH){
                    xFrom = 0 ;
                    xTo = width;
                    yFrom = (width - offset) - thickness;
                    yTo = (width - offset) + wallOffset;
                    yWWTo = (width - offset) - thickness; // remove thickness

                } else {
                    xFrom = offset - wallOffset;
                    xTo = offset + thickness;
                    yFrom = 0;
                    yTo = width;
                    xWWFrom = offset + thickness; // remove thickness
                }


                // Walls reach from the walkway's bottom up to wallHeight above the deck.
                Point3f min = new Point3f(xFrom, -walkwayDepth, yFrom);
                Point3f max = new Point3f(xTo, wallHeight, yTo);
                addBox(bridgePart, min, max, slopeMat, x, y, bridgePart.getLayer());
            }

            // right wall
            if ((bridgePart.getType().isLeft() && (bridgePart.getDir() == NORTH || bridgePart.getDir() == EAST)) ||
                    (bridgePart.getType().isRight() && (bridgePart.getDir() == SOUTH || bridgePart.getDir() == WEST)) ||
                            (bridgePart.getType().isSide() && (bridgePart.getDir() == SOUTH || bridgePart.getDir() == WEST))||
                            bridgePart.getType().isNarrow()) {

                // The opposite wall follows the mirrored rules; narrow parts get both. Rope facing
                // NORTH: wall x 2.875 to 3, walkway ending at 2.875.
                if (bridgePart.getDir() != NORTH && bridgePart.getDir() != SOUTH){
                    xFrom = 0 ;
                    xTo = width;
                    yFrom = offset - wallOffset;
                    yTo = offset + thickness;
                    yWWFrom = offset + thickness; // remove thickness

                } else {
                    xFrom = (width - offset) - thickness;
                    xTo = (width - offset) + wallOffset;
                    yFrom = 0;
                    yTo = width;
                    xWWTo = (width - offset) - thickness; // remove thickness
                }

                Point3f min = new Point3f(xFrom, -walkwayDepth, yFrom);
                Point3f max = new Point3f(xTo, wallHeight, yTo);
                addBox(bridgePart, min, max, slopeMat, x, y, bridgePart.getLayer());
            }

            // base
            Point3f minWWW = new Point3f(xWWFrom, -walkwayDepth, yWWFrom);
            // The walkway top is at the part's height and its bottom at -walkwayDepth.
            Point3f maxWWW = new Point3f(xWWTo, 0, yWWTo);
            addBox(bridgePart, minWWW, maxWWW, slopeMat, x, y, bridgePart.getLayer());
        }

        return true;
    }

    /**
     * Builds a box from min to max in tile-local space (y is height), applies the slope matrix to
     * the hull itself, then places it by a transform at the tile corner (x * 4, HPos, y * 4). The
     * object is registered under the structure's id and tile, which is how removal and tile lookup
     * find it.
     */
    private void addBox(StructureData data, Point3f min, Point3f max, Matrix4f slopeMat, int x, int y, int layer) {
        Transform tr = new Transform();
        tr.setIdentity();
        tr.origin.set(x * 4, data.getHPos(), y * 4);
        ConvexHull ch = ConvexHull.createBox(min, max, layer);
        ch.transform(slopeMat);
        collisionView.add(new CollisionObject(data.getId(), data, tr, ch), x, y);
    }

    @Override
    public boolean removeStructure(FloorData floor) {
        return collisionView.remove(floor.getId());
    }

    @Override
    public boolean removeStructure(BridgePartData bridgePart) {
        return collisionView.remove(bridgePart.getId());
    }

    @Override
    public boolean addStructure(RoofData roof) {
        if (roof.roofState == StructureConstants.FloorState.COMPLETED) {
            int width = 4;
            // A completed roof becomes a flat box 1000 tall over the whole tile from the roof's
            // height upward, ignoring any slope.
            float thickness = 1000.f;

            int x = roof.getTileX();
            int y = roof.getTileY();

            Point3f min = new Point3f(0, 0, 0);
            Point3f max = new Point3f(width, thickness, width);
            Matrix4f slope = new Matrix4f();
            slope.setIdentity();
            addBox(roof, min, max, slope, x, y, roof.getLayer());
        }
        return true;
    }

    @Override
    public boolean removeStructure(RoofData roof) {
        return collisionView.remove(roof.getId());
    }

    /**
     * Same layout as a full wall: 0.25 overhang past each tile end, centred on the fence line with
     * its collision thickness and height. Incomplete fences add nothing but still return true.
     */
    @Override
    public boolean addStructure(FenceData fence) {

        int wTile = 4;
        float eTile = 0.25f;

        int floorX = fence.getTileX();
        int floorY = fence.getTileY();
        float thick = fence.getCollisionThickness();
        float halfThickness = thick/2.0f;

        Matrix4f slopeMat = fence.getSlopeMatrix();
        // only add completed fences
        if (fence.isComplete()) {
            // default fence is horizontal
            float xFrom = 0;
            float yFrom = 0;
            float xTo = 0;
            float yTo = 0;

            // fence along x when it starts and ends on the same tile row, otherwise along y
            if (fence.getTileY() == fence.getTileYEnd()) {
                xFrom = 0 - eTile;
                xTo = wTile + eTile;
                yFrom = 0 - halfThickness;
                yTo = halfThickness;
            } else {
                yFrom = 0 - eTile;
                xFrom = 0 - halfThickness;
                yTo = wTile + eTile;
                xTo = halfThickness;
            }

            Point3f min = new Point3f(xFrom, 0, yFrom);
            Point3f max = new Point3f(xTo, fence.getCollisionHeight(), yTo);
            addBox(fence, min, max, slopeMat, floorX, floorY, fence.getLayer());
        }
        return true;
    }

    @Override
    public boolean removeStructure(FenceData fence) {
        return collisionView.remove(fence.getId());
    }

    @Override
    public boolean addStructure(StructureData structure) {
        // Generic structures are not turned into collision shapes.
        return false;
    }

    @Override
    public void removeStructure(StructureData structure) {
       // Removal still goes by id, so it drops boxes any typed method added for the same id.
       collisionView.remove(structure.getId());
    }

    @Override
    public boolean addMesh(long wurmId, TriangleMesh[] mesh) {
        return false;
    }

    @Override
    public void removeMesh(long wurmId) {
    }

    @Override
    public void setMayPass(FenceData fence, boolean passable) {
       // Blocking removes first, so re-adding never leaves two copies under the same id.
       if (passable) {
           removeStructure(fence);
       } else {
           removeStructure(fence);
           addStructure(fence);
       }
    }

    @Override
    public void setMayPass(WallData wall, boolean passable) {
        // when passable, only the wall parts beside the door opening collide
        if (passable) {
            removeStructure(wall);
            addPassebleDoor(wall);
        } else {
            removeStructure(wall);
            addStructure(wall);
        }
    }

    @Override
    public void setMayPass(FloorData floor, boolean passable) {
        // Blocking adds the floor again without removing existing boxes first.
        if (passable) {
            removeStructure(floor);
        } else {
            addStructure(floor);
        }
    }

    @Override
    public void setMayPass(BridgePartData bridgePart, boolean passable) {
        // Blocking adds the bridge part again without removing existing boxes first.
        if (passable) {
           removeStructure(bridgePart);
        } else {
           addStructure(bridgePart);
        }
    }

    @Override
    public Vector3f getCollisionVector() {
        // A fresh zero vector every call.
        return new Vector3f();
    }

    @Override
    public boolean isOnFloor() {
        // Reflects the last stepSimulation, which resets it to false at its start.
        return onFloor;
    }

    @Override
    public void setPlayerSize(float playerSize) {
    }

    @Override
    public void addTree(TreePosition tree) {
        // Trees that should not collide are skipped entirely.
        if (!tree.willCollide())
            return;

        // Radius uses the larger horizontal scale: scales 1.2 and 0.9 with base radius 0.5 give
        // 0.6.
        float treeRadius = Math.max(tree.getScaleX(), tree.getScaleY()) * tree.getBaseRadius();
        float treeHeight = tree.getCollideHeight();
        Capsule treeCapsule = Capsule.createY2(treeHeight, treeRadius, 0);

        Transform tr = new Transform();
        tr.setIdentity();
        // Height goes into the transform's y, matching the swapped collision axes.
        tr.origin.set(tree.getX(), tree.getH(), tree.getY());

        // Store the tile id so we can later check if we need to remove this tree.
        long treeId = Tiles.getTileId(tree.getTileX(), tree.getTileY(), 0); // TODO: tree.getLayer()?
        // Registered under a tile id with layer 0, which removeTree recomputes.
        collisionView.add(new CollisionObject(treeId, tree, tr, treeCapsule), tree.getTileX(), tree.getTileY());
    }

    @Override
    public void removeCaveLines() {
    }

    @Override
    public void removeCaveCeiling(CaveDataBuffer cave, int x, int y) {
        // Same id call as addCaveCeiling, so this removes the ceiling box built there.
        long id = Tiles.getTileId(x, y, 0, false);
        collisionView.remove(id);
    }

    /**
     * Builds one box per cave tile covering the span of its four corner ceilings, placed at the
     * lowest one and bent by the buffer's slope matrix. The hull uses layer -1 and the cave buffer
     * is stored as the object's data.
     */
    @Override
    public void addCaveCeiling(CaveDataBuffer cave, int x, int y) {
        int width = 4;

        long id = Tiles.getTileId(x, y, 0, false);

        // Corners are read at (x,y), (x+1,y+1), (x,y+1) and (x+1,y); only their minimum and
        // maximum matter.
        float hcNW = cave.getAdjustedCeiling(x, y);
        float hcNE = cave.getAdjustedCeiling(x + 1, y + 1);
        float hcSW = cave.getAdjustedCeiling(x, y + 1);
        float hcSE = cave.getAdjustedCeiling(x + 1, y);

        // Corners 5, 5.5, 6 and 5.2 give minC 5, maxC 6.1 and a box 1.1 thick starting at 5.
        float minC = Math.min(Math.min(hcNW, hcNE), Math.min(hcSW, hcSE));
        float maxC = Math.max(Math.max(hcNW, hcNE), Math.max(hcSW, hcSE)) + 0.1f;
        float thickness = maxC - minC;

        Matrix4f slopeMat = cave.getSlopeMatrix();
        Point3f min = new Point3f(0, 0, 0);
        Point3f max = new Point3f(width, thickness, width);
        Transform tr = new Transform();
        tr.setIdentity();
        tr.origin.set(x * 4, minC, y * 4);
        ConvexHull ch = ConvexHull.createBox(min, max, -1);
        ch.transform(slopeMat);
        collisionView.add(new CollisionObject(id, cave, tr, ch), x, y);
    }

    @Override
    public void addOrRemoveCaveWall(CaveDataBuffer b, int x, int y) {
        // Each tile owns two possible walls, along its north and west edges; their ids differ in
        // the fourth argument, 0 or 1. Both are rebuilt every call.
        caveWall(b, x, y, Tiles.getBorderObjectId(x, y, 0, (byte) -1, 0, (byte) 17), true, b.shouldHaveNorthWall(x, y));
        caveWall(b, x, y, Tiles.getBorderObjectId(x, y, 0, (byte) -1, 1, (byte) 17), false, b.shouldHaveWestWall(x, y));
    }

    private void caveWall(CaveDataBuffer b, int x, int y, long caveWallId, boolean isNorth, boolean shouldHaveWall) {
        // Always removes first, so a repeat call updates the wall and a tile that no longer needs
        // one loses it.
        collisionView.remove(caveWallId);
        int wTile = 4;

        if (shouldHaveWall) {
            float hf2 = 0.0f;
            float hc2 = 0.0f;

            float hf1 = b.getAdjustedFloor(x, y);
            float hc1 = b.getAdjustedCeiling(x, y);
            // The ceiling is raised by 1 unit for the wall's top.
            hc1 += 1.0f;

            float wThick = 0.25f;
            float half = 0.125f;

            float xFrom = 0;
            float yFrom = 0;
            float xTo = 0;
            float yTo = 0;
            // North walls run along x from 0 to 4, spanning y -0.125 to 0.25, and read the second
            // end at (x+1,y); west walls use the same extents with axes swapped and read the
            // second end at (x,y+1).
            if (isNorth) {
                xTo = wTile;
                yFrom = 0-half;
                yTo = wThick;
                hf2 = b.getAdjustedFloor(x + 1, y);
                hc2 = b.getAdjustedCeiling(x + 1, y);
            } else {
                xFrom = 0-half;
                xTo = wThick;
                yTo = wTile;
                hf2 = b.getAdjustedFloor(x, y + 1);
                hc2 = b.getAdjustedCeiling(x, y + 1);
            }

            // The wall hangs down from the raised ceiling by the larger floor-to-ceiling gap of
            // its two ends. Example: floor 2 and ceiling 5 (raised to 6) at one end, floor 1 and
            // ceiling 6 at the other give gaps 4 and 5, so the box spans 1 to 6.
            float maxDiff = Math.max((hc1-hf1), (hc2-hf2));
            float hf = hc1 - maxDiff;
            float hc = hc1;

            Matrix4f slopeMat = b.getSlopeMatrix(x, y, isNorth);

            Point3f min = new Point3f(xFrom, hf, yFrom);
            Point3f max = new Point3f(xTo, hc, yTo);
            Transform tr = new Transform();
            tr.setIdentity();
            // Heights are already in the box, so the transform only moves it to the tile corner.
            tr.origin.set(x * 4, 0.0f, y * 4);
            ConvexHull ch = ConvexHull.createBox(min, max, -1);
            ch.transform(slopeMat);
            // The manager itself is stored as the object's data.
            collisionView.add(new CollisionObject(caveWallId, this, tr, ch), x, y);
        }
    }

    /**
     * Draws a small green marker at the player position, every object in the view's current set,
     * and the body capsule in red. Convex hulls are green when on the player's layer and red
     * otherwise; other shapes are yellow.
     */
    @Override
    public void renderDebug(Queue queue, int height, int width) {
        Primitive p = queue.reservePrimitive();
        setupSphere(p);
        p.r = 0.0f;
        p.g = 1.0f;
        p.b = 0.0f;
        p.a = 1.0f;
        // The marker is a line icosahedron scaled to 0.1, placed with the collision axis swap.
        queue.queue(p, Matrix.createIdentity().setTranslation(curPos.x, curPos.z, curPos.y).scale(0.1f));

        Transform tr = new Transform();
        Matrix4f mat = new Matrix4f();

        for (CollisionObject obj : collisionView.getCurrentObjects()) {
            if (obj.getShape() instanceof ConvexHull) {
                ConvexHull ch = (ConvexHull) obj.getShape();
                // Hulls are drawn with their object's full transform matrix rather than just the
                // origin used for other shapes.
                obj.getTransform(tr);
                tr.getMatrix(mat);
                p = queue.reservePrimitive();
                setupConvexHull(p, ch);
                p.b = 0.0f;
                if (obj.getShape().getLayer() == world.getPlayerLayer()) {
                    p.r = 0.0f;
                    p.g = 1.0f;
                } else {
                    p.r = 1.0f;
                    p.g = 0.0f;
                }
                
                queue.queue(p, Matrix.createIdentity().fromMatrix4f(mat));
            } else {
                obj.getTransform(tr);
                renderShape(queue, obj.getShape(), tr.origin.x, tr.origin.y, tr.origin.z, 1.0f, 1.0f, 0.0f);
            }
        }

        // The capsule is drawn where stepSimulation sweeps it, bodyOffset above the current
        // height.
        renderShape(queue, bodyShape, curPos.x, curPos.z + bodyOffset, curPos.y, 1.0f, 0.0f, 0.0f);
    }

    
    public void setupSphere(Primitive p) {
        Primitive.setupLineIcosahedron(p);
    }

    public void setupBox(Primitive p) {
        Primitive.setupLineBox(p);
    }

    /**
     * Builds a line primitive from a hull's edge list, where each consecutive pair of points in
     * pointEdges is one segment. Buffers belong to the primitive and are marked for destruction.
     */
    public void setupConvexHull(Primitive p, ConvexHull ch) {
        p.vertex = VertexBuffer.create(VertexBuffer.Usage.DEBUG,
                ch.pointEdges.length * 2, true, false, false, false, false, 0, 0, false, false);
        p.index = null;
        p.num = ch.pointEdges.length;
        p.type = Primitive.Type.LINES;
        p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
        p.nolight = true;
        p.nofog = true;
        p.texture[0] = null;
        p.destroyBuffers = true;

        FloatBuffer vbuf = p.vertex.lock();
        // Six floats per segment; integer division drops an odd trailing point.
        for (int i = 0; i < ch.pointEdges.length / 2; i++) {
            Point3f p1 = ch.pointEdges[i*2+0];
            Point3f p2 = ch.pointEdges[i*2+1];
            vbuf.put(p1.x);
            vbuf.put(p1.y);
            vbuf.put(p1.z);
            vbuf.put(p2.x);
            vbuf.put(p2.y);
            vbuf.put(p2.z);
        }
        // Resets the buffer position before unlocking.
        vbuf.clear();
        p.vertex.unlock();
    }

    public void renderShape(Queue queue, Shape shape, float x, float y, float z, float r, float g, float b) {
        Matrix modelMatrix = Matrix.createIdentity().setTranslation(x, y, z);
        // Hulls are drawn at the translation only, spheres as icosahedra scaled by their radius,
        // capsules as two spheres at their end points without the body between them, and anything
        // else as a line box scaled by the size of its bounding box.
        if (shape instanceof ConvexHull) {
            Primitive p = queue.reservePrimitive();
            setupConvexHull(p, (ConvexHull) shape);
            p.r = r;
            p.g = g;
            p.b = b;
            p.a = 1.0f;
            queue.queue(p, modelMatrix);
        } else if (shape instanceof Sphere) {
            Sphere sphere = (Sphere) shape;
            Primitive p = queue.reservePrimitive();
            setupSphere(p);
            p.r = r;
            p.g = g;
            p.b = b;
            p.a = 1.0f;
            modelMatrix.scale(sphere.getRadius());
            queue.queue(p, modelMatrix);
        } else if (shape instanceof Capsule) {
            Capsule capsule = (Capsule) shape;
            Point3f p1 = capsule.getPoint1(new Point3f());
            Point3f p2 = capsule.getPoint2(new Point3f());

            Primitive p = queue.reservePrimitive();
            setupSphere(p);
            p.r = r;
            p.g = g;
            p.b = b;
            p.a = 1.0f;
            // The first end sphere replaces the shared translation with the end point; the second
            // gets a new matrix so the first sphere's scale is not compounded.
            modelMatrix.setTranslation(x + p1.x, y + p1.y, z + p1.z);
            modelMatrix.scale(capsule.getRadius());
            queue.queue(p, modelMatrix);

            p = queue.reservePrimitive();
            setupSphere(p);
            p.r = r;
            p.g = g;
            p.b = b;
            p.a = 1.0f;
            modelMatrix = Matrix.createIdentity();
            modelMatrix.setTranslation(x + p2.x, y + p2.y, z + p2.z);
            modelMatrix.scale(capsule.getRadius());
            queue.queue(p, modelMatrix);
        } else {
            BoundingBox bbox = shape.getBoundingBox(new BoundingBox());
            Point3f min = bbox.getMin(new Point3f());
            Point3f max = bbox.getMax(new Point3f());

            Primitive p = queue.reservePrimitive();
            setupBox(p);

            max.sub(min);
            p.r = r;
            p.g = g;
            p.b = b;
            p.a = 1.0f;
            // Box size is max minus min, computed into max above.
            modelMatrix.scaleNonUniform(max.x, max.y, max.z);
            queue.queue(p, modelMatrix);
        }
    }
}
