/*
 * Keeps the local player's client-side state: held movement keys, camera yaw, pitch and glance,
 * position and layer, riding or steering a carrier creature, pending speed, wind, climb and
 * ground-offset changes, and assorted stats and titles. Input arrives through turn and toggleKey.
 * Each gametick turns held keys into a movement bitmask, runs the movement checker and collision
 * manager, and reports the move and any pending changes to the server connection. It then copies
 * the result into the shared PlayerPosition, the player body and the statistics. Teleports,
 * attachments and controller changes come from outside and gate ticking through the awaiting flags
 * and forceNoMovement, all checked by mayMove.
 */
package com.torrodex.client.game;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.console.ActionClass;
import com.torrodex.client.launcherfx.WurmMain;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.PlayerBodyRenderable;
import com.torrodex.client.renderer.RenderVector;
import com.torrodex.client.renderer.cell.Cell;
import com.torrodex.client.renderer.cell.CreatureCellRenderable;
import com.torrodex.client.renderer.gui.PlayerStateButtons;
import com.torrodex.client.renderer.model.ModelDataBounds;
import com.torrodex.client.renderer.model.collada.AbstractColladaModelData;
import com.torrodex.client.renderer.model.collada.ColladaModelData;
import com.torrodex.client.renderer.structures.BridgePartData;
import com.torrodex.client.sound.SoundListener;
import com.torrodex.client.stats.Stats;
import com.torrodex.client.timing.IFloat;
import com.torrodex.mesh.Tiles;
import com.torrodex.shared.constants.BridgeConstants;
import com.torrodex.shared.constants.PlayerAction;
import com.torrodex.shared.constants.WeatherConstants;
import com.torrodex.shared.util.MovementChecker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Vector3f;

/**
 * Also serves as the sound listener: the SoundListener getters report the interpolated player
 * position and view angles, with the camera height offset added to the height.
 */
public final class PlayerObj implements SoundListener {
    /**
     * Camera height above the player's feet when the player is not deep in water;
     * handleCameraInWater never returns less than this.
     */
    private static final float DEFAULT_CAMERA_OFFSET = 1.5f;
    public static final long NO_BRIDGE_CHANGE = -11L;
    /**
     * Lowest absolute height the camera may sit at: handleCameraInWater raises the offset so that
     * feet height plus offset is at least this.
     */
    public static final float MINIMUM_CAMERA_HEIGHT = 0.15f;
    /**
     * Recomputed at the end of every moving tick from the player's height, and added to getH.
     */
    private float cameraHeightOffSet = 1.5f;
    /**
     * Only the continuous movement and view keys from the last case group of toggleKey are stored
     * here. One-shot actions never enter it, so gametick and setNewPlayerPosition read held state
     * from this set alone.
     */
    private final Set<ActionClass> keys = new HashSet<>();
    private boolean autoRun = false;
    private boolean isShiftDown;
    private boolean isAltDown;
    private boolean isControlDown;
    private boolean isFlying;
    /**
     * Set when teleportTo enters boat-command mode with no carrier renderable present; it blocks
     * movement until setController, clear or resetMovement clears it.
     */
    private boolean awaitingControllerCreature = false;
    /**
     * Starts true, so the player cannot move before the first teleportTo places it.
     */
    private boolean awaitingTeleport = true;
    private boolean awaitingAttachment = false;
    /**
     * Shared interpolated position and rotation read by the sound listener getters; written in
     * clear, teleportTo and setNewPlayerPosition.
     */
    private final PlayerPosition pos = new PlayerPosition();
    /**
     * Yaw in degrees, brought into 0..360 each tick by setNewPlayerPosition; turn may leave it
     * above 360 until then.
     */
    private float xRotUsed;
    /**
     * Pitch in degrees, clamped to -90..90 by both turn and setNewPlayerPosition.
     */
    private float yRotUsed;
    /**
     * Carrier yaw seen on the previous tick, used to turn the view with the mount when the
     * mountRotation option is on.
     */
    private float xCarrierRotUsed;
    /**
     * Target and current glance yaw in degrees. They are added only to the published view yaw, so
     * glancing never changes the movement direction.
     */
    private float endGlanceRot;
    private float currentGlanceRot;
    /**
     * Client position for this tick. movestep takes it in x, h, y order, while collision and
     * server calls use x, y, h.
     */
    private float xPosUsed;
    private float yPosUsed;
    private float hPosUsed;
    /**
     * Interpolated render offsets between the flat hitch offset and the hitch rotated by the
     * carrier's roll, pitch and yaw. They are read through the getCarrier*PosOffset methods and
     * zeroed whenever the player leaves a carrier.
     */
    private IFloat xPosOffset = new IFloat(0.0f);
    private IFloat yPosOffset = new IFloat(0.0f);
    private IFloat hPosOffset = new IFloat(0.0f);
    private final World worldused;
    private int layer;
    /**
     * Default mouse sensitivity. turn divides sensitivity by 10, so a value of 10 means one degree
     * for every two mouse units.
     */
    private float mouseSensitivity = 10;
    /**
     * Distance covered in the last tick, computed by setNewPlayerPosition. It is unrelated to
     * movementSpeed below, which holds the server-sent speed modifier.
     */
    private float movementspeed = 0;
    /**
     * Runs the movement rules (movestep or fly). It also holds the bridge id, layer, ground
     * offset, boat mode and neighbour-server state that this class reads and writes directly.
     */
    private final PlayerMovementCheck movementChecker;
    private float stamina;
    private float damage;
    private float thirst;
    private float hunger;
    private float nutrition;
    /**
     * True when the last setHunger call carried calorie, carb, fat and protein values.
     */
    private boolean usingCCFP = false;
    private float calories;
    private float carbs;
    private float fats;
    private float proteins;
    private float weight;
    private final SkillLogicSet skillSet = new SkillLogicSet();
    private final SpellEffectSet spelleffectSet = new SpellEffectSet();
    private final MissionManager missions = new MissionManager();
    /**
     * One-tick request set by startMoving; the next gametick that may move turns it into started
     * and touches the limbo cell.
     */
    private boolean shouldStart = false;
    /**
     * Extra movement block raised by a non-local teleport and lifted by startMoving.
     */
    private boolean forceNoMovement = false;
    private boolean started = false;
    /**
     * True from a teleport until the player crosses into another tile; passed to the collision
     * manager when rigging collidables.
     */
    private boolean onStartTile = true;
    /**
     * Each *Changed flag marks a value set from outside that gametick still has to push into the
     * movement checker and report to the server. The flags are cleared together once sent.
     */
    private boolean climbing;
    private boolean climbingChanged;
    private boolean movementSpeedChanged;
    private float movementSpeed;
    /**
     * Last ground offset set through setGroundOffset. It is handed to the collision manager every
     * tick and, when flagged, to the server in the modded move.
     */
    private int groundOffset;
    private boolean groundOffsetChanged = false;
    /**
     * When false at send time, bit 0x10 is set alongside bit 0x08 in the movement flags.
     */
    private boolean setImmediateGroundOffset;
    /**
     * Fractional distance not yet added to the distance statistic; it is always below one after
     * setNewPlayerPosition.
     */
    private double distanceMoved;
    private boolean dead;

    /**
     * Height limits and maximum height step passed to movestep. setController replaces them with
     * the vehicle's values, and clear and unsetController restore these defaults.
     */
    private float maxDepth = -2500.0f;
    private float maxHeight = 2500.0f;
    private float maxHeightDiff = 2000f;
    /**
     * Pending wind direction and strength, turned into wind x and y components on the next moving
     * tick.
     */
    private float newWindRot = 0;
    private float newWindPower = 0;
    private boolean windChanged = false;

    /**
     * Raw wind impact byte; gametick divides it by 200 before handing it to the movement checker.
     */
    private byte newWindimpact = 0;
    private boolean windImpactChanged = false;
    /**
     * Raw mount speed; divided by 1000 when commanding a boat and by 200 otherwise.
     */
    private short newMountSpeed = 0;
    private boolean mountSpeedChanged = false;
    private boolean isUsingBinoculars = false;
    private final PlayerBodyRenderable playerBody;
    /**
     * Per-tick bits sent with moveToMod: 0x01 on floor, 0x02 bridge changed, 0x04 falling, 0x08
     * ground offset changed, 0x10 ground offset not immediate. Reset to zero after every moving
     * tick.
     */
    private byte movementFlags = 0;
    /**
     * Ground offset sent with moveToMod while bit 0x08 is set; set back to -10 after each moving
     * tick.
     */
    private int offsetMovementDatas = 0;
    private int tickCount = 0;
    /**
     * Creature the player rides or steers; null when on foot. Read each tick for its rotation and
     * position.
     */
    private CreatureCellRenderable carrierCreature;
    /**
     * Hitch offset of the player relative to the carrier, in the carrier's frame before rotation.
     */
    private float xOffset;
    private float yOffset;
    private float hOffset;
    /**
     * True when the player steers the carrier. gametick then moves the carrier to follow the
     * player instead of placing the player on the carrier.
     */
    private boolean isCarrierController;
    private boolean hasTarget = false;
    /**
     * Set by setBridgeId when the change should reach the server; gametick sends the bridge id
     * once and clears it.
     */
    private boolean newBridgeId = false;
    /**
     * Chooses moveToMod over moveTo for the current tick. Floor contact, ground-offset, falling
     * and bridge changes set it, and it is cleared after each moving tick.
     */
    private boolean useModMove = false;

    private enum Religion {FO, LIBIA, MAGRANON, VYNORA, ATHEIST}

    private enum ReligiousDedication {ATHEIST, FOLLOWER, PRIEST}

    private enum Kingdom {MolRehan, JennKelon, HordeOfTheSummoned}

    /**
     * Starts true; setAwaitingTiles(true) clears it once all tiles have arrived.
     */
    private boolean awaitingTiles = true;
    /**
     * Last teleport counter from the server, echoed back by sendTeleportOkNew.
     */
    private int teleportCounters = 0;
    private Religion playerReligion = Religion.ATHEIST;
    private ReligiousDedication playerDedication = ReligiousDedication.ATHEIST;
    private Kingdom playerKingdom = Kingdom.JennKelon;
    private final boolean isChampion = false;
    private int currentFightStance = 0;

    /**
     * Notified only when a title setter receives a different value.
     */
    private List<PlayerTitleChangeListener> playerTitleListeners = new ArrayList<PlayerTitleChangeListener>();
    private String playerTitleNormal = "";
    private String playerTitleMeditation = "";

    /**
     * The seconds left are counted down from sleepBonusLastUpdateTime only while the bonus is
     * active.
     */
    private boolean sleepBonusActive = false;
    private int sleepBonusSecondsLeft = 0;
    private long sleepBonusLastUpdateTime = System.currentTimeMillis();

    /**
     * Builds the movement checker and player body before calling clear(), which resets both; the
     * body receives this instance. With USE_DEV_DEBUG set, flying starts switched on.
     */
    PlayerObj(final World _world) {
        worldused = _world;

        movementChecker = new PlayerMovementCheck(_world);
        playerBody = new PlayerBodyRenderable(this);
        clear();
        if (Options.USE_DEV_DEBUG) {
            toggleFlying();
        }
    }

    /**
     * Resets skills, spell effects, missions, position, pending changes, height limits, carrier
     * state and render offsets to the defaults used at construction. Carrier and awaiting flags
     * change through the same setters the rest of the class uses.
     */
    @SuppressWarnings("ControlFlowStatementWithoutBraces")
    void clear() {
        skillSet.clear();
        spelleffectSet.clear();
        missions.clear();
        xPosUsed = 0.0f;
        yPosUsed = 0.0f;
        hPosUsed = 0;
        // Pushes the origin into the shared position; each move() that reports a tile change lets
        // the world refresh for the new tile.
        pos.setX(xPosUsed);
        pos.setY(yPosUsed);
        pos.setH(hPosUsed);

        if (pos.move()) {
            worldused.signalTileChange(pos.getTileX(), pos.getTileY());
        }
        if (pos.move()) {
            worldused.signalTileChange(pos.getTileX(), pos.getTileY());
        }
        climbing = false;
        climbingChanged = false;
        movementSpeed = 0.0f;
        movementSpeedChanged = false;
        windChanged = false;
        windImpactChanged = false;
        mountSpeedChanged = false;
        // The checker is reset before the limits are restored, so the next movestep sees the
        // default limits.
        movementChecker.reset();
        maxDepth = -2500.0f;
        maxHeight = 2500.0f;
        groundOffsetChanged = false;
        setImmediateGroundOffset = false;
        carrierCreature = null;
        setIsCarrierController(false);
        maxHeightDiff = 2000f;
        setAwaitingAttachment(false);
        setAwaitingControllerCreature(false);
        xPosOffset.reallySetValue(0.0f);
        yPosOffset.reallySetValue(0.0f);
        hPosOffset.reallySetValue(0.0f);
        playerBody.clear();
    }

    private final void setIsCarrierController(final boolean controller) {
        isCarrierController = controller;
    }

    /**
     * True while the movement checker is in boat-command mode, which teleportTo with command type
     * 1 enters and unsetController leaves.
     */
    public boolean isCommandingBoat() {
        return movementChecker.commandingBoat;
    }

    public void setAwaitingControllerCreature(final boolean awaiting) {
        awaitingControllerCreature = awaiting;
    }

    public boolean isAwaitingControllerCreature() {
        return awaitingControllerCreature;
    }

    public boolean isAwaitingTeleport() {
        return awaitingTeleport;
    }

    public void setAwaitingTeleport(final boolean awaiting) {
        awaitingTeleport = awaiting;
    }

    public void setAwaitingAttachment(final boolean awaiting) {
        awaitingAttachment = awaiting;
    }

    public boolean isAwaitingAttachment() {
        return awaitingAttachment;
    }

    /**
     * Applies a mouse delta to yaw and pitch. The step is delta / 2 × sensitivity / 10 degrees;
     * free-look mode swaps in its own sensitivity, and binoculars scale it by 0.2. Example: xd 40
     * with sensitivity 10 gives 20 degrees, or 4 with binoculars.
     */
    public void turn(int xd, int yd, final boolean isFreeLookMode) {
        if (Options.inverseMouse.value()) {
            yd = -yd;
        }

        float sens = mouseSensitivity;
        if (isFreeLookMode) {
            sens = Options.freeLookModeSensitivity.value();
        }
        if (isUsingBinoculars) {
            sens *= 0.2;
        }

        // The modulo binds to the step only, not to the sum. One negative wrap is therefore added
        // below, and setNewPlayerPosition finishes the 0..360 normalization.
        xRotUsed += xd / 2.0f * sens / 10 % 360.0f;
        if (xRotUsed < 0.0f) {
            xRotUsed += 360.0f;
        }
        yRotUsed += yd / 2.0f * sens / 10;

        if (yRotUsed < -90.0f) {
            yRotUsed = -90.0f;
        }

        if (yRotUsed > 90.0f) {
            yRotUsed = 90.0f;
        }
    }

    /**
     * These four setters forward the availability of a server on each compass side straight into
     * the movement checker.
     */
    public void setNorthServerAvailable(final boolean avail) {
        movementChecker.serverNorthAvailable = avail;
    }

    public void setWestServerAvailable(final boolean avail) {
        movementChecker.serverWestAvailable = avail;
    }

    public void setSouthServerAvailable(final boolean avail) {
        movementChecker.serverSouthAvailable = avail;
    }

    public void setEastServerAvailable(final boolean avail) {
        movementChecker.serverEastAvailable = avail;
    }

    /**
     * Movement runs only when no attachment, controller creature, tile load or teleport is pending
     * and no forced stop is set. gametick checks this both before and after its movement step.
     */
    public final boolean mayMove() {
        return !isAwaitingAttachment() &&
                !isAwaitingControllerCreature() &&
                !isAwaitingTiles() &&
                !isAwaitingTeleport() &&
                !forceNoMovement;
    }

    /**
     * Strafe animation state: target is the leg angle wanted and strafeRotating the angle applied,
     * limited to maxStrafeRotatingValue degrees.
     */
    private boolean isStrafing = false;
    private boolean isStrafingToRight = false;
    private float strafeRotating = 0;
    private float target = 0;
    private final float maxStrafeRotatingValue = 55;

    /**
     * Runs only for Collada player models. While strafing, the applied angle moves toward the
     * target by at most 10 per tick without overshooting. Otherwise it decays by 20% per tick,
     * e.g. 55, 44, 35.2. The negated angle is handed to the model's legs.
     */
    private void applyStrafing() {
        if(getPlayerBody().getModelWrapper() != null && getPlayerBody().getModelWrapper().isCollada()) {
            if (isStrafing) {
                if (strafeRotating > target) {
                    strafeRotating -= 10;
                    if (strafeRotating < target)
                        strafeRotating = target;
                } else if (strafeRotating < target) {
                    strafeRotating += 10;
                    if (strafeRotating > target)
                        strafeRotating = target;
                }
            } else {
                strafeRotating *= 0.80f;
            }
            ColladaModelData modelData = (ColladaModelData) getPlayerBody().getModelWrapper().getModelData();
            modelData.getModel().setLegRotation(-strafeRotating);
        }
    }

    public boolean getIsStrafing(){
        return isStrafing;
    }

    public boolean getIsStrafingRight(){
        return isStrafingToRight;
    }

    /**
     * Picks the leg target from the strafe and walk keys. A single strafe direction alone gives
     * ±55, combined with walking forward ±27.5, and with walking backward the sign flips, e.g.
     * left plus back gives +27.5. When forward and back are both held, the backward case wins.
     * Both strafe keys, no strafe key, or riding a carrier give 0 and end strafing.
     */
    private void calculateStrafeRotation(boolean isStrafingLeft, boolean isStrafingRight, boolean walkingForward, boolean walkingBackwards){
        if (carrierCreature != null) {
            target = 0;
            isStrafing = false;
        } else if (isStrafingLeft && isStrafingRight) {
            target = 0;
            isStrafing = false;
        } else if (isStrafingLeft) {
            if (walkingBackwards)
                target = maxStrafeRotatingValue / 2;
            else if (walkingForward)
                target = -maxStrafeRotatingValue / 2;
            else
                target = -maxStrafeRotatingValue;
            isStrafing = true;
            isStrafingToRight = false;
        } else if (isStrafingRight) {
            if (walkingBackwards)
                target = -maxStrafeRotatingValue / 2;
            else if (walkingForward)
                target = maxStrafeRotatingValue / 2;
            else
                target = maxStrafeRotatingValue;
            isStrafing = true;
            isStrafingToRight = true;
        } else {
            target = 0;
            isStrafing = false;
        }
    }

    /**
     * One client tick. It applies the strafe animation and the mount-follow yaw. If movement is
     * allowed, it builds the key bitmask, flushes pending changes into the checker, steps movement
     * and collision, and reports the move. It then places the player on a carrier, as the steering
     * controller, or from the collision result, before updating the start-tile flag, layer, view,
     * position and camera offset. Returns 0.4 on every path.
     */
    public float gametick() {
        // Filled from the collision manager during the movement step, and read later when the
        // player is not riding.
        Vector3f newPlayerPosition = new Vector3f();
        applyStrafing();

        // Adds the carrier's turn since the previous tick to the yaw with the sign this expression
        // gives, e.g. a carrier rotation of 30 last tick and 40 now lowers the yaw by 10. The
        // stored carrier rotation is refreshed even when the option is off, so enabling the option
        // causes no jump.
        if (carrierCreature != null) {
            if (Options.mountRotation.value()) {
                xRotUsed += xCarrierRotUsed - carrierCreature.getRot();
            }
            xCarrierRotUsed = carrierCreature.getRot();
        }

        if (mayMove()) {
            // The start request from startMoving is consumed here on the first tick that may move.
            if (shouldStart) {
                started = true;
                setShouldStart(false);
                worldused.getCellRenderer().touchLimboCell();
            }

            // Holding forward or back cancels auto-run; auto-run alone still counts as forward
            // below.
            if (keys.contains(ActionClass.MOVE_FORWARD) || keys.contains(ActionClass.MOVE_BACK)) {
                autoRun = false;
            }

            final boolean f = keys.contains(ActionClass.MOVE_FORWARD) || autoRun;
            final boolean b = keys.contains(ActionClass.MOVE_BACK);
            // Strafe plus a turn key counts as a sidestep; setNewPlayerPosition skips turning for
            // those same combinations.
            final boolean l = keys.contains(ActionClass.MOVE_LEFT)
                    || (keys.contains(ActionClass.STRAFE) && keys.contains(ActionClass.TURN_LEFT));
            final boolean r = keys.contains(ActionClass.MOVE_RIGHT)
                    || (keys.contains(ActionClass.STRAFE) && keys.contains(ActionClass.TURN_RIGHT));

            // This bitmask is passed to movestep or fly and to the server move.
            byte bitMask = MovementChecker.buildBitmap(f, b, l, r);
            // Sets the leg target that the next tick's applyStrafing moves toward.
            calculateStrafeRotation(l,r,f,b);

            // Floor contact forces the modded move, so that bit 0x01 reaches the server.
            if(movementChecker.isOnFloor()) {
                movementFlags |= 0x01;
                useModMove = true;
            }
            else {
                movementFlags &= ~0x01;
            }

            // A pending ground-offset change is sent once. Bit 0x08 marks it, bit 0x10 marks a
            // gradual rather than an immediate change, and the offset value travels in
            // offsetMovementDatas.
            if (groundOffsetChanged) {
                movementFlags |= 0x08;
                if(!setImmediateGroundOffset)
                    movementFlags |= 0x10;
                offsetMovementDatas = groundOffset;
                useModMove = true;
                groundOffsetChanged = false;
                setImmediateGroundOffset = false;
            }
            else {
                movementFlags &= ~0x08;
                movementFlags &= ~0x10;
            }
            // Wind rotation and power become x and y components through WeatherConstants; the raw
            // values are stored in the checker as well.
            if (windChanged) {
                movementChecker.diffWindX = WeatherConstants.getWindX(newWindRot, newWindPower);
                movementChecker.diffWindY = WeatherConstants.getWindY(newWindRot, newWindPower);
                movementChecker.setWindRotation(newWindRot);
                movementChecker.setWindStrength(newWindPower);
            }
            // Example: an impact byte of 100 becomes 0.5.
            if (windImpactChanged) {
                if(newWindimpact != 0)
                    movementChecker.setWindImpact(newWindimpact/(float)200);
                else
                    movementChecker.setWindImpact(0);
            }

            if (movementSpeedChanged) {
                movementChecker.setSpeedModifier(movementSpeed);
            }

            if (climbingChanged) {
                movementChecker.setClimbing(climbing);
            }
            // Example: a mount speed of 500 becomes 0.5 while commanding a boat and 2.5 otherwise;
            // zero is passed as 0.
            if (mountSpeedChanged) {
                if(newMountSpeed != 0) {
                    if(movementChecker.commandingBoat)
                        movementChecker.setMountSpeed(newMountSpeed/(float)1000);
                    else
                        movementChecker.setMountSpeed(newMountSpeed / (float) 200);
                }
                else
                    movementChecker.setMountSpeed(0);
            }

            // Stop flying when close above a cave exit or a hole
            if (isFlying()) {
                // World coordinates are divided by 4 to get the tile index, e.g. x 130 is tile 32.
                int xTile = (int) (xPosUsed / 4f);
                int yTile = (int) (yPosUsed / 4f);
                byte tile = movementChecker.getTextureForTile(xTile, yTile, layer, -10L);

                // Flying ends when the player is less than 5 units above the node height on a
                // cave-exit or hole tile.
                if ((tile == Tiles.Tile.TILE_CAVE_EXIT.id || tile == Tiles.Tile.TILE_HOLE.id) &&
                    hPosUsed - movementChecker.getHeightForNode(xTile, yTile, 0) < 5f) {
                    toggleFlying();
                }
            }

            // Captured before the flags are cleared below, so the move call and sendMovechanges
            // see the same value.
            boolean speedChange = (windChanged || windImpactChanged || movementSpeedChanged || climbingChanged || mountSpeedChanged);
            // Flying uses yaw and pitch. Walking uses yaw with the height limits and maximum
            // height step, and takes its coordinates in x, h, y order.
            if(isFlying())
                movementChecker.fly(xPosUsed, yPosUsed, hPosUsed,
                        xRotUsed, yRotUsed, bitMask, layer);
            else
                movementChecker.movestep(maxHeightDiff, xPosUsed, hPosUsed, yPosUsed, maxDepth, maxHeight, xRotUsed, bitMask, layer);

            // The checker's proposed position goes to the collision manager as object -1, the id
            // this class uses for the player in every collision call.
            final Vector3f newPosition = new Vector3f(movementChecker.getX(),
                    movementChecker.getY(), movementChecker.getZ());
            // Collidables are set up around the position from before the move. The player object
            // is then moved to the proposal, and stepSimulation resolves it.
            worldused.getCollisionManager().rigCollidables(xPosUsed, yPosUsed, getLayer(), onStartTile, isFlying(),
                    groundOffset, newPosition);
            worldused.getCollisionManager().moveObject(-1L, newPosition);
            float terrainHeight = 0f;
            // Negative layers read the cave floor; other layers read the near terrain height.
            if(getLayer() < 0) {
                terrainHeight = worldused.getCaveBuffer().getInterpolatedFloor(xPosUsed, yPosUsed);
            }
            else {
                terrainHeight = worldused.getNearTerrainBuffer().getInterpolatedHeight(xPosUsed, yPosUsed);
            }
            // The first argument is true while the checker adjusts the ground offset or the player
            // flies.
            worldused.getCollisionManager().stepSimulation(
                    movementChecker.isAdjustingGroundOffset() || isFlying, terrainHeight);

            newPlayerPosition.set(worldused.getCollisionManager().getObjectPosition(-1L));

            // Sends a queued bridge id once, and only when a connection exists.
            if(newBridgeId && worldused.getServerConnection() != null) {
                worldused.getServerConnection().sendNewBridgeId(movementChecker.getBridgeId());
                newBridgeId = false;
            }

            // Marks the checker as started; a login teleport in teleportTo clears this again.
            movementChecker.started = true;
            // Ticks with any flagged change use moveToMod, which carries the flags, bridge id and
            // ground offset. Plain ticks use moveTo with the checker's move and fall modifiers.
            if(useModMove) {
                worldused.getServerConnection().moveToMod(xPosUsed, yPosUsed, hPosUsed,
                        xRotUsed, bitMask, movementFlags, layer, movementChecker.getBridgeId(), offsetMovementDatas, speedChange);
            }
            else {
                worldused.getServerConnection().moveTo(xPosUsed, yPosUsed, hPosUsed,
                        xRotUsed, bitMask, layer, speedChange, movementChecker.getMoveMod(), movementChecker.getFallMod());
            }
            // Sends the raw changed values once with their flags and clears all five, so each
            // change is pushed and reported on a single tick.
            if (speedChange) {
                if(worldused.getServerConnection() != null) {
                    worldused.getServerConnection().sendMovechanges(mountSpeedChanged, newMountSpeed, windImpactChanged,
                            newWindimpact, movementSpeedChanged, movementSpeed, windChanged, climbingChanged, climbing);
                }
                windChanged = false;
                windImpactChanged = false;
                movementSpeedChanged = false;
                climbingChanged = false;
                mountSpeedChanged = false;
            }
            // Per-tick state resets here; setFalling, setBridgeId and the floor and ground-offset
            // checks raise it again.
            useModMove = false;
            offsetMovementDatas = -10;
            movementFlags = 0;
        }
        // We are awaiting input, don't apply a tick and do nothing.
        if (!mayMove()) {
            return 0.4f;
        }
        // Previous position, kept for the start-tile check and the speed computation.
        final float lastX = xPosUsed;
        final float lastY = yPosUsed;
        final float lastH = hPosUsed;
        // Riding without steering, or still waiting for an attachment: the player follows the
        // carrier. While the attachment is still pending, the position is left untouched.
        if ((carrierCreature != null && !isCarrierController) || isAwaitingAttachment()) {
            if (!isAwaitingAttachment()) {
                // Rotates the hitch offset by the carrier yaw: xo = -xOffset·sin + yOffset·cos and
                // yo = -xOffset·cos - yOffset·sin. Example: yaw 0 gives xo = yOffset and yo =
                // -xOffset, so offsets (1, 2) place the player at carrier x + 2, y - 1.
                final double r = (carrierCreature.getYawValue(1f) * Math.PI) / 180;
                final float s = (float) Math.sin(r);
                final float c = (float) Math.cos(r);
                final float xo = (-xOffset * s - -yOffset * c);
                final float yo = (-xOffset * c + -yOffset * s);
                xPosUsed = carrierCreature.getXPosValue(1f) + xo;
                yPosUsed = carrierCreature.getYPosValue(1f) + yo;
                // Height is the carrier's final height plus the vertical hitch offset.
                hPosUsed = carrierCreature.getFinalHPos() + hOffset;
                // This is the important bit, this is what
                // the renderer uses in order to render the player in the correct place
                // It is in essence the difference between the carrier creature
                // placement and the player placement
                final RenderVector hitchOffset = new RenderVector(xOffset, yOffset, hOffset);
                // The hitch is tilted by roll and pitch and turned by yaw plus a quarter turn.
                // Subtracting the flat xo, yo and hOffset leaves only the part the tilt adds,
                // which is interpolated through the IFloat offsets.
                hitchOffset.rotateXsmallangle(Math.toRadians(carrierCreature.getRoll()));
                hitchOffset.rotateYsmallangle(Math.toRadians(carrierCreature.getPitch()));
                hitchOffset.rotateZ(r + (float) (Math.PI / 2));
                xPosOffset.setValue(hitchOffset.getX() - xo);
                yPosOffset.setValue(hitchOffset.getY() - yo);
                hPosOffset.setValue(hitchOffset.getZ() - hOffset);
                // The player's layer follows the carrier's, and the checker is moved to that layer
                // too.
                if (layer != carrierCreature.getLayer()) {
                    layer = carrierCreature.getLayer();
                    movementChecker.changeLayer(carrierCreature.getLayer());
                }
            }
        }
        else {
            // On foot or steering, the collision result becomes the position unless a controller
            // creature is still awaited.
            if (!isAwaitingControllerCreature()) {
                xPosUsed = newPlayerPosition.x;
                yPosUsed = newPlayerPosition.y;
                hPosUsed = newPlayerPosition.z;
            }
            // Returns false when not steering. The height then comes from the collision result,
            // even while a controller creature is awaited.
            if (!handlePlayerbeingCarrierController())
                hPosUsed = newPlayerPosition.z;
        }

        // Order matters: the start-tile check and the speed use lastX, lastY and lastH.
        // setNewPlayerPosition must also run after the layer update so that pos receives the
        // current layer.
        handlePlayerOnStartFlag(lastX, lastY, lastH);

        handlePotentialLayerSwitch();

        setNewPlayerPosition(lastX, lastY, lastH);

        // The camera offset follows the height just written to pos.
        cameraHeightOffSet = handleCameraInWater(pos.getH());

        return 0.4f;
    }

    /**
     * Steering case: recomputes the tilted hitch, sets the height, and moves the carrier so the
     * player sits at its hitch point. Returns false when not steering or without a carrier,
     * leaving placement to the caller.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    boolean handlePlayerbeingCarrierController() {
        if (!isCarrierController) {
            return false;
        }
        if (carrierCreature == null) {
            return false;
        }

        // This is the important bit, this is what
        // the renderer uses in order to render the player in the correct place
        // It is in essence the difference between the carrier creature
        // placement and the player placement

        final float phi = (float) Math.toRadians(carrierCreature.getYawValue(1f));
        final RenderVector hitchOffset = new RenderVector(xOffset, yOffset, hOffset);
        hitchOffset.rotateXsmallangle(Math.toRadians(carrierCreature.getRoll()));
        hitchOffset.rotateYsmallangle(Math.toRadians(carrierCreature.getPitch()));
        hitchOffset.rotateZ(phi + (float) (Math.PI / 2));

        hPosOffset.setValue(hitchOffset.getZ() - hOffset);
        float hPosUsedLocal;
        // When commanding a boat, the height is pinned to the boat's final height, floored at 0,
        // plus the hitch height; otherwise the checker's height is used. Example: a final height
        // of -0.3 with a hitch of 1.2 gives 1.2.
        if (movementChecker.commandingBoat) {
            final float finalHPos = Math.max(0f, carrierCreature.getFinalHPos());
            hPosUsed = finalHPos + hOffset;
            hPosUsedLocal = finalHPos + hitchOffset.getZ();
        } else {
            hPosUsed = movementChecker.getZ();
            hPosUsedLocal = hPosUsed;
        }

        // The carrier is repositioned only when it lies more than 0.001 away horizontally from
        // where the hitch puts it, so a carrier already in place is not moved every tick.
        final float diffX = xPosUsed - carrierCreature.getXPosValue(1.0f) - hitchOffset.getX();
        final float diffY = yPosUsed - carrierCreature.getYPosValue(1.0f) - hitchOffset.getY();
        if (Math.abs(diffX) > 0.001f || Math.abs(diffY) > 0.001f) {
            carrierCreature.setPosImmediately(xPosUsed - hitchOffset.getX(),
                    yPosUsed - hitchOffset.getY(),
                    hPosUsedLocal - hitchOffset.getZ(),
                    true,
                    false);
        }

        return true;
    }

    /**
     * Clears onStartTile once the player crosses into another 4-unit tile on either axis. The same
     * padding is added to both sides, so this remains a tile-index test: x 7.9 and x 8.1 give
     * padded indices 7 and 8, which clears the flag. It stays false until teleportTo sets it
     * again.
     */
    @SuppressWarnings("IntegerDivisionInFloatingPointContext")
    void handlePlayerOnStartFlag(final float lastX, final float lastY, final float lastH) {
        final int escapePadding = 6;

        if (onStartTile && (Math.floor((lastX / 4f) + escapePadding) != Math.floor((xPosUsed / 4f) + escapePadding)
                || Math.floor((lastY / 4f) + escapePadding) != Math.floor((yPosUsed / 4f) + escapePadding))) {
            onStartTile = false;
        }
    }

    /**
     * The checker owns the layer; the body and the sound engine are told only when it differs from
     * the body's layer.
     */
    void handlePotentialLayerSwitch() {
        layer = movementChecker.getLayer();
        if (playerBody.getLayer() != layer) {
            playerBody.setLayer(layer);
            playerBody.layerChanged();
            worldused.getSoundEngine().signalLayerChange(layer);
        }
    }

    /**
     * Returns max(1.5, 0.15 - h), so camera height (h plus offset) never falls below 0.15.
     * Example: at h 0 the offset is 1.5; at h -3 it is 3.15 and the camera sits at 0.15.
     */
    static float handleCameraInWater(final float playerPositionH) {
        final float minimumOffset = PlayerObj.MINIMUM_CAMERA_HEIGHT - playerPositionH;
        return Math.max(PlayerObj.DEFAULT_CAMERA_OFFSET, minimumOffset);
    }

    /**
     * Applies keyboard turning, eases the glance, normalizes yaw and clamps pitch. It then
     * publishes the position and rotations to pos and the player body, and updates the speed and
     * distance statistics.
     */
    @SuppressWarnings("MagicNumber")
    void setNewPlayerPosition(final float lastX, final float lastY, final float lastH) {
        // Turn keys rotate 5 degrees per tick unless strafe is held, in which case gametick
        // already treated them as sidesteps.
        if (keys.contains(ActionClass.TURN_LEFT) && !keys.contains(ActionClass.STRAFE)) {
            xRotUsed -= 5;
        }
        if (keys.contains(ActionClass.TURN_RIGHT) && !keys.contains(ActionClass.STRAFE)) {
            xRotUsed += 5;
        }

        if (keys.contains(ActionClass.TURN_UP)) {
            yRotUsed -= 5;
        }
        if (keys.contains(ActionClass.TURN_DOWN)) {
            yRotUsed += 5;
        }

        // Each tick multiplies pitch by 0.4, e.g. 50, 20, 8, 3.2.
        if (keys.contains(ActionClass.CENTER_VIEW)) {
            yRotUsed *= 0.4f;
        }

        // The glance moves 20% of the remaining gap per tick, at least 5 degrees, and snaps to the
        // target once the gap is under 5. From 0 to 90 it goes 18, 32.4, 43.9 and so on, with
        // steps of 5 at the end.
        final float angleDifference = endGlanceRot - currentGlanceRot;
        float rotationNeeded = Math.abs(angleDifference);
        if (rotationNeeded < 5.0f) {
            currentGlanceRot = endGlanceRot;
        } else {
            rotationNeeded *= 0.2f;
            if (rotationNeeded < 5.0f) {
                rotationNeeded = 5.0f;
            }
            currentGlanceRot += Math.signum(angleDifference) * rotationNeeded;
        }

        // Java's % keeps the sign of the dividend, so a negative remainder gets one 360 added to
        // land in 0..360.
        xRotUsed %= 360.0f;
        if (xRotUsed < 0.0f) {
            xRotUsed += 360.0f;
        }
        if (yRotUsed < -90.0f) {
            yRotUsed = -90.0f;
        }

        if (yRotUsed > 90.0f) {
            yRotUsed = 90.0f;
        }

        // The player body takes its coordinates in x, h, y order.
        pos.setX(xPosUsed);
        pos.setY(yPosUsed);
        pos.setH(hPosUsed);
        playerBody.setPos(xPosUsed, hPosUsed, yPosUsed);
        // The glance is added only to the published view yaw and is never stored in xRotUsed.
        pos.xRot.setValue(xRotUsed + currentGlanceRot);
        pos.yRot.setValue(yRotUsed);

        // pos.move reports whether the tile changed, so the world can react to the new tile.
        if (pos.move()) {
            worldused.signalTileChange(pos.getTileX(), pos.getTileY());
        }
        pos.setLayer(layer);

        final float xd = xPosUsed - lastX;
        final float yd = yPosUsed - lastY;
        final float hd = hPosUsed - lastH;
        movementspeed = (float) Math.sqrt(xd * xd + yd * yd + hd * hd);
        final boolean isWalkingBackwards = isLastWalkBack();

        playerBody.setSpeed(movementspeed, isWalkingBackwards);

        // The per-tick distance is multiplied by 24·60·60 = 86400 for the speed statistic.
        final int meters_per_hour = (int) (movementspeed * 24f * 60f * 60f);
        Stats.speed.set(meters_per_hour);

        // Whole units go to the distance statistic and the fraction carries over. Example: at 0.4
        // per tick, the third tick adds 1 and keeps 0.2.
        distanceMoved += movementspeed;
        if (distanceMoved > 0d) {
            final int metersMoved = (int) Math.floor(distanceMoved);
            distanceMoved -= metersMoved;
            Stats.distanceMoved.add(metersMoved);
        }
    }

    /**
     * Sticky direction flag for the walk animation. Holding back sets it; forward, sidestep or
     * auto-run clears it. With no movement key held, the previous answer stays.
     */
    private boolean lastMoveIsBack = false;
    @SuppressWarnings({"ConstantConditions", "BooleanMethodIsAlwaysInverted"})
    private boolean isLastWalkBack() {
        if (keys.contains(ActionClass.MOVE_BACK)) {
            lastMoveIsBack = true;
        }
        else if (keys.contains(ActionClass.MOVE_FORWARD)
                || keys.contains(ActionClass.MOVE_LEFT)
                || keys.contains(ActionClass.MOVE_RIGHT)
                || autoRun) {
            lastMoveIsBack = false;
        }
        return lastMoveIsBack;
    }

    public float getSpeed() {
        return movementspeed;
    }

    /**
     * Handles a key press (b true) or a release. A release only adjusts the glance target and
     * drops the key from the held set. On a press, movement and view keys are stored; every other
     * mapped key triggers its HUD or world action once, and unmapped keys do nothing.
     */
    @SuppressWarnings("MethodWithMultipleLoops")
    public void toggleKey(final ActionClass key, final boolean b) {
        if (!b) {
            switch (key) {
                // Releasing one glance key while the other is still held switches the target to
                // the other side; otherwise the view returns to centre.
                case GLANCE_LEFT:
                    if (keys.contains(ActionClass.GLANCE_RIGHT)) {
                        endGlanceRot = 90;
                    } else {
                        endGlanceRot = 0;
                    }
                    break;
                case GLANCE_RIGHT:
                    if (keys.contains(ActionClass.GLANCE_LEFT)) {
                        endGlanceRot = -90;
                    } else {
                        endGlanceRot = 0;
                    }
                    break;
                default:
                    break;
            }

            keys.remove(key);
            return;
        }

        switch (key) {
            // A new glance starts only from centre. While one glance is active, pressing the
            // opposite key changes nothing until the first key is released.
            case GLANCE_LEFT:
                if (endGlanceRot == 0) {
                    endGlanceRot = -90;
                }
                keys.add(key);
                break;
            case GLANCE_RIGHT:
                if (endGlanceRot == 0) {
                    endGlanceRot = 90;
                }
                keys.add(key);
                break;
            case TOGGLE_CHAT:
                worldused.getHud().startTyping();
                break;
            case NEXT_TAB:
                worldused.getHud().nextTab();
                break;
            case PREVIOUS_TAB:
                worldused.getHud().previousTab();
                break;
            case NEXT_WINDOW:
                worldused.getHud().nextWindow();
                break;
            case PREVIOUS_WINDOW:
                worldused.getHud().previousWindow();
                break;
            // Auto-run flips here; gametick also cancels it when forward or back is held.
            case AUTORUN:
                autoRun = !autoRun;
                break;
            // State buttons are toggled by index: 0, 1 and 2 for the climb, faithful and lawful
            // keys.
            case TOGGLE_CLIMB:
                worldused.getHud().toggleStateButton(0);
                break;
            case TOGGLE_FAITHFUL:
                worldused.getHud().toggleStateButton(1);
                break;
            case TOGGLE_LAWFUL:
                worldused.getHud().toggleStateButton(2);
                break;
            case TOGGLE_CHARACTER_WINDOW:
                worldused.getHud().toggleCharacterWindowVisible();
                break;
            case TOGGLE_CHARACTER:
                worldused.getHud().togglePaperdollInventoryVisible();
                break;
            case ADD_TO_CRAFTING_WINDOW:
                worldused.getHud().AddToCraftingKeybind();
                break;
            case TOGGLE_MAP:
                worldused.getHud().toggleWorldMapVisible();
                break;
            case TOGGLE_VALREI_MAP:
                worldused.getHud().toggleValreiMapVisible();
                break;
            case TOGGLE_HUD_SETTINGS:
                worldused.getHud().toggleHudSettings();
                break;
            // Toggles the paperdoll container selected by the byte, and mirrors the returned open
            // state on the HUD button.
            case TOGGLE_BACKPACK:
                final boolean activeBackpack = worldused.getHud().getPaperDollInventory().toggleContainer((byte) 20);
                worldused.getHud().getPlayerStateButtons().setEnabledOnButton(PlayerStateButtons.StateButtonsProperties.BACKPACK, activeBackpack);
                break;
            case TOGGLE_QUIVER:
                final boolean activeQuiver = worldused.getHud().getPaperDollInventory().toggleContainer((byte) 23);
                worldused.getHud().getPlayerStateButtons().setEnabledOnButton(PlayerStateButtons.StateButtonsProperties.QUIVER, activeQuiver);
                break;
            case TOGGLE_CRAFTING:
                worldused.getHud().toggleCreationWindowVisible();
                break;
            case TOGGLE_CRAFTING_RECIPES:
                worldused.getHud().toggleCreationListWindowVisible();
                break;
            case TOGGLE_COOKBOOK:
                worldused.getHud().toggleRecipeListWindowVisible();
                break;
            case ACTIVATE:
                worldused.activateHoveredItem();
                break;
            // From here on, most cases forward one PlayerAction through sendHoveredAction. STOP,
            // fight spam, no-target and the two dig actions use sendLocalAction instead.
            case EXAMINE:
                worldused.sendHoveredAction(PlayerAction.EXAMINE);
                break;
            case TRADE:
                worldused.sendHoveredAction(PlayerAction.TRADE);
                break;
            case OPEN:
                worldused.sendHoveredAction(PlayerAction.OPEN);
                break;
            case CLOSE:
                worldused.sendHoveredAction(PlayerAction.CLOSE);
                break;
            case EQUIP:
                worldused.sendHoveredAction(PlayerAction.EQUIP_ITEM);
                break;
            case EQUIP_LEFT:
                worldused.sendHoveredAction(PlayerAction.EQUIP_ITEM_LEFT);
                break;
            case EQUIP_RIGHT:
                worldused.sendHoveredAction(PlayerAction.EQUIP_ITEM_RIGHT);
                break;
            case UNEQUIP:
                worldused.sendHoveredAction(PlayerAction.UNEQUIP_ITEM);
                break;
            case SELL:
                worldused.sendHoveredAction(PlayerAction.SELL);
                break;
            case TAKE:
                worldused.sendHoveredAction(PlayerAction.TAKE);
                break;
            case DROP:
                worldused.sendHoveredAction(PlayerAction.DROP);
                break;
            case COMBINE:
                worldused.sendHoveredAction(PlayerAction.COMBINE);
                break;
            case DROP_AS_PILE:
                worldused.sendHoveredAction(PlayerAction.DROP_AS_PILE);
                break;
            case WINCH:
                worldused.sendHoveredAction(PlayerAction.WINCH);
                break;
            case WINCH5:
                worldused.sendHoveredAction(PlayerAction.WINCH5);
                break;
            case WINCH10:
                worldused.sendHoveredAction(PlayerAction.WINCH10);
                break;
            case UNWIND:
                worldused.sendHoveredAction(PlayerAction.UNWIND);
                break;
            case LOAD:
                worldused.sendHoveredAction(PlayerAction.LOAD);
                break;
            case UNLOAD:
                worldused.sendHoveredAction(PlayerAction.UNLOAD);
                break;
            case FIRE:
                worldused.sendHoveredAction(PlayerAction.FIRE);
                break;
            case DRAG:
                worldused.sendHoveredAction(PlayerAction.DRAG);
                break;
            case STOP_DRAGGING:
                worldused.sendHoveredAction(PlayerAction.STOP_DRAGGING);
                break;
            case PUSH:
                worldused.sendHoveredAction(PlayerAction.PUSH);
                break;
            case PUSH_GENTLY:
                worldused.sendHoveredAction(PlayerAction.PUSH_GENTLY);
                break;
            case MOVE_CENTER:
                worldused.sendHoveredAction(PlayerAction.MOVE_CENTER);
                break;
            // Select bar buttons are zero-based, so SELECT_BUTTON_1 presses index 0.
            case SELECT_BUTTON_1:
                worldused.getHud().getSelectBar().pressButton(0);
                break;
            case SELECT_BUTTON_2:
                worldused.getHud().getSelectBar().pressButton(1);
                break;
            case SELECT_BUTTON_3:
                worldused.getHud().getSelectBar().pressButton(2);
                break;
            case SELECT_BUTTON_4:
                worldused.getHud().getSelectBar().pressButton(3);
                break;
            case SELECT_BUTTON_5:
                worldused.getHud().getSelectBar().pressButton(4);
                break;
            case SELECT_BUTTON_6:
                worldused.getHud().getSelectBar().pressButton(5);
                break;
            case SELECT_BUTTON_7:
                worldused.getHud().getSelectBar().pressButton(6);
                break;
            case SELECT_BUTTON_8:
                worldused.getHud().getSelectBar().pressButton(7);
                break;
            case MAIN_MENU:
                worldused.getHud().toggleMainMenu();
                break;
            // Sends a stop while the HUD reports progress not done; otherwise it toggles the main
            // menu.
            case STOP_OR_MAIN_MENU:
                if (!worldused.getHud().progressDone()) {
                    worldused.sendLocalAction(PlayerAction.STOP);
                } else {
                    worldused.getHud().toggleMainMenu();
                }
                break;
            case STOP:
                worldused.sendLocalAction(PlayerAction.STOP);
                break;
            case FISH:
                worldused.sendHoveredAction(PlayerAction.FISH);
                break;
            case REPAIR:
                worldused.sendHoveredAction(PlayerAction.REPAIR);
                break;
            case CONTINUE:
                worldused.sendHoveredAction(PlayerAction.CONTINUE);
                break;
            case TURN_CLOCKWISE:
                worldused.sendHoveredAction(PlayerAction.TURN_CLOCKWISE);
                break;
            case TURN_COUNTERCLOCKWISE:
                worldused.sendHoveredAction(PlayerAction.TURN_COUNTERCLOCKWISE);
                break;
            case PULL:
                worldused.sendHoveredAction(PlayerAction.PULL);
                break;
            case PULL_GENTLY:
                worldused.sendHoveredAction(PlayerAction.PULL_GENTLY);
                break;
            case TOGGLE_FIGHT_SPAM:
                worldused.sendLocalAction(PlayerAction.SPAM_MODE);
                break;
            case IMPROVE:
                worldused.sendHoveredAction(PlayerAction.IMPROVE);
                break;
            case FINISH:
                worldused.sendHoveredAction(PlayerAction.FINISH);
                break;
            case ABSORB:
                worldused.sendHoveredAction(PlayerAction.ABSORB);
                break;
            case NO_TARGET:
                worldused.sendLocalAction(PlayerAction.NO_TARGET);
                break;
            case GROOM:
                worldused.sendHoveredAction(PlayerAction.GROOM);
                break;
            case DIG:
                worldused.sendLocalAction(PlayerAction.DIG);
                break;
            case DIG_TO_PILE:
                worldused.sendLocalAction(PlayerAction.DIG_TO_PILE);
                break;
            case FLATTEN:
                worldused.sendHoveredAction(PlayerAction.FLATTEN);
                break;
            case PACK:
                worldused.sendHoveredAction(PlayerAction.PACK);
                break;
            case PAVE:
                worldused.sendHoveredAction(PlayerAction.PAVE);
                break;
            case PAVE_CORNER:
                worldused.sendHoveredAction(PlayerAction.PAVE_CORNER);
                break;
            case DREDGE:
                worldused.sendHoveredAction(PlayerAction.DREDGE);
                break;
            case LEVEL:
                worldused.sendHoveredAction(PlayerAction.LEVEL);
                break;
            case FLATTEN_BORDER:
                worldused.sendHoveredAction(PlayerAction.FLATTEN_BORDER);
                break;
            case ANALYSE:
                worldused.sendHoveredAction(PlayerAction.ANALYSE);
                break;
            case HARVEST:
                worldused.sendHoveredAction(PlayerAction.HARVEST);
                break;
            case FARM:
                worldused.sendHoveredAction(PlayerAction.FARM);
                break;
            case SOW:
                worldused.sendHoveredAction(PlayerAction.SOW);
                break;
            case CULTIVATE:
                worldused.sendHoveredAction(PlayerAction.CULTIVATE);
                break;
            // Two key bindings share one action here; likewise PICK_FLOWERS sends PICK_SPROUT.
            case MINE_SURFACE:
            case MINE_FORWARD:
                worldused.sendHoveredAction(PlayerAction.MINE_FORWARD);
                break;
            case MINE_DOWN:
                worldused.sendHoveredAction(PlayerAction.MINE_DOWN);
                break;
            case MINE_UP:
                worldused.sendHoveredAction(PlayerAction.MINE_UP);
                break;
            case PROSPECT:
                worldused.sendHoveredAction(PlayerAction.PROSPECT);
                break;
            case MINE_TUNNEL:
                worldused.sendHoveredAction(PlayerAction.MINE_TUNNEL);
                break;
            case PICK_SPROUT:
            case PICK_FLOWERS:
                worldused.sendHoveredAction(PlayerAction.PICK_SPROUT);
                break;
            case PRUNE:
                worldused.sendHoveredAction(PlayerAction.PRUNE);
                break;
            case CUT_DOWN:
                worldused.sendHoveredAction(PlayerAction.CUT_DOWN);
                break;
            case CHOP_UP:
                worldused.sendHoveredAction(PlayerAction.CHOP_UP);
                break;
            case BOTANIZE:
                worldused.sendHoveredAction(PlayerAction.BOTANIZE);
                break;
            case BOTANIZE_HERBS:
                worldused.sendHoveredAction(PlayerAction.BOTANIZE_HERBS);
                break;
            case BOTANIZE_RESOURCE:
                worldused.sendHoveredAction(PlayerAction.BOTANIZE_RESOURCE);
                break;
            case BOTANIZE_SEEDS:
                worldused.sendHoveredAction(PlayerAction.BOTANIZE_SEEDS);
                break;
            case BOTANIZE_SPICES:
                worldused.sendHoveredAction(PlayerAction.BOTANIZE_SPICES);
                break;
            case BREED:
                worldused.sendHoveredAction(PlayerAction.BREED);
                break;
            case BUTCHER:
                worldused.sendHoveredAction(PlayerAction.BUTCHER);
                break;
            case FILET:
                worldused.sendHoveredAction(PlayerAction.FILET);
                break;
            case BURY:
                worldused.sendHoveredAction(PlayerAction.BURY);
                break;
            case BURY_ALL:
                worldused.sendHoveredAction(PlayerAction.BURY_ALL);
                break;
            case FEED:
                worldused.sendHoveredAction(PlayerAction.FEED);
                break;
            case FORAGE:
                worldused.sendHoveredAction(PlayerAction.FORAGE);
                break;
            case FORAGE_BERRIES:
                worldused.sendHoveredAction(PlayerAction.FORAGE_BERRIES);
                break;
            case FORAGE_RESOURCE:
                worldused.sendHoveredAction(PlayerAction.FORAGE_RESOURCE);
                break;
            case FORAGE_VEG:
                worldused.sendHoveredAction(PlayerAction.FORAGE_VEG);
                break;
            case LEAD:
                worldused.sendHoveredAction(PlayerAction.LEAD);
                break;
            case STOP_LEADING:
                worldused.sendHoveredAction(PlayerAction.STOP_LEADING);
                break;
            case TAME:
                worldused.sendHoveredAction(PlayerAction.TAME);
                break;
            case TARGET:
                worldused.sendHoveredAction(PlayerAction.TARGET);
                break;
            case TARGET_HOSTILE:
                worldused.sendHoveredAction(PlayerAction.TARGET_HOSTILE);
                break;
            case TRACK:
                worldused.sendHoveredAction(PlayerAction.TRACK);
                break;
            case PRAY:
                worldused.sendHoveredAction(PlayerAction.PRAY);
                break;
            case PREACH:
                worldused.sendHoveredAction(PlayerAction.PREACH);
                break;
            case LISTEN:
                worldused.sendHoveredAction(PlayerAction.LISTEN);
                break;
            case LINK:
                worldused.sendHoveredAction(PlayerAction.LINK);
                break;
            case FIRSTAID:
                worldused.sendHoveredAction(PlayerAction.FIRSTAID);
                break;
            case TREAT:
                worldused.sendHoveredAction(PlayerAction.TREAT);
                break;
            case SACRIFICE:
                worldused.sendHoveredAction(PlayerAction.SACRIFICE);
                break;
            case MEDITATE:
                worldused.sendHoveredAction(PlayerAction.MEDITATE);
                break;
            case LOAD_CARGO:
                worldused.sendHoveredAction(PlayerAction.LOAD_CARGO);
                break;
            case UNLOAD_CARGO:
                worldused.sendHoveredAction(PlayerAction.UNLOAD_CARGO);
                break;
            // These destroy, embark and disembark actions are sent only when USES_TEST_SERVER is
            // set; otherwise the key does nothing.
            case DESTROY_WALL:
                if (WurmMain.USES_TEST_SERVER) {
                    worldused.sendHoveredAction(PlayerAction.DESTROY_WALL);
                }
                break;
            case DESTROY_ITEM:
                if (WurmMain.USES_TEST_SERVER) {
                    worldused.sendHoveredAction(PlayerAction.DESTROY_ITEM);
                }
                break;
            case DESTROY_PAVEMENT:
                if (WurmMain.USES_TEST_SERVER) {
                    worldused.sendHoveredAction(PlayerAction.DESTROY_PAVEMENT);
                }
                break;
            case EMBARK_DRIVER:
                if (WurmMain.USES_TEST_SERVER) {
                    worldused.sendHoveredAction(PlayerAction.EMBARK_DRIVER);
                }
                break;
            case EMBARK_PASSENGER:
                if (WurmMain.USES_TEST_SERVER) {
                    worldused.sendHoveredAction(PlayerAction.EMBARK_PASSENGER);
                }
                break;
            case DISEMBARK:
                if (WurmMain.USES_TEST_SERVER) {
                    worldused.sendHoveredAction(PlayerAction.DISEMBARK);
                }
                break;
            case CLIMB_UP:
                worldused.sendHoveredAction(PlayerAction.CLIMB_UP);
                break;
            case CLIMB_DOWN:
                worldused.sendHoveredAction(PlayerAction.CLIMB_DOWN);
                break;
            case TRIM:
                worldused.sendHoveredAction(PlayerAction.TRIM);
                break;
            case GATHER:
                worldused.sendHoveredAction(PlayerAction.GATHER);
                break;
            case SIT:
                worldused.sendHoveredAction(PlayerAction.SIT_ANY);
                break;
            case STAND_UP:
                worldused.sendHoveredAction(PlayerAction.STAND_UP);
                break;
            case SHEAR:
                worldused.sendHoveredAction(PlayerAction.SHEAR);
                break;
            case MILK:
                worldused.sendHoveredAction(PlayerAction.MILK);
                break;
            case PLANT:
                worldused.sendHoveredAction(PlayerAction.PLANT);
                break;
            case PLANT_CENTER:
                worldused.sendHoveredAction(PlayerAction.PLANT_CENTER);
                break;
            case PICK:
                worldused.sendHoveredAction(PlayerAction.PICK);
                break;
            case COLLECT:
                worldused.sendHoveredAction(PlayerAction.COLLECT);
                break;
            // SECURE sends PLANT_SIGN.
            case SECURE:
                worldused.sendHoveredAction(PlayerAction.PLANT_SIGN);
                break;
            case PLANT_LEFT:
                worldused.sendHoveredAction(PlayerAction.PLANT_LEFT);
                break;
            case PLANT_RIGHT:
                worldused.sendHoveredAction(PlayerAction.PLANT_RIGHT);
                break;
            case INVESTIGATE:
                worldused.sendHoveredAction(PlayerAction.INVESTIGATE);
                break;
            case IDENTIFY:
                worldused.sendHoveredAction(PlayerAction.IDENTIFY);
                break;
            case COMBINE_FRAGMENT:
                worldused.sendHoveredAction(PlayerAction.COMBINE_FRAGMENT);
                break;
            // Protect, GM tool and terrain painting are sent only when the server connection
            // reports isDev. MUTETOOL goes through the HUD with -1 as its second argument.
            case PROTECT:
                if (worldused.getServerConnection().isDev()) {
                    worldused.sendHoveredAction(PlayerAction.PROTECT);
                }
                break;
            case MUTETOOL:
                worldused.getHud().sendAction(PlayerAction.MUTETOOL, -1L);
                break;
            case GMTOOL:
                if (worldused.getServerConnection().isDev()) {
                    worldused.sendHoveredAction(PlayerAction.GMTOOL);
                }
                break;
            case PAINT_TERRAIN:
                if (worldused.getServerConnection().isDev()) {
                    worldused.sendHoveredAction(PlayerAction.PAINT_TERRAIN);
                }
                break;
            // Tool slots are zero-based: ACTIVATE_TOOL1 selects 0 and ACTIVATE_TOOL10 selects 9.
            case ACTIVATE_TOOL1:
                worldused.getHud().setActiveTool(0);
                break;
            case ACTIVATE_TOOL2:
                worldused.getHud().setActiveTool(1);
                break;
            case ACTIVATE_TOOL3:
                worldused.getHud().setActiveTool(2);
                break;
            case ACTIVATE_TOOL4:
                worldused.getHud().setActiveTool(3);
                break;
            case ACTIVATE_TOOL5:
                worldused.getHud().setActiveTool(4);
                break;
            case ACTIVATE_TOOL6:
                worldused.getHud().setActiveTool(5);
                break;
            case ACTIVATE_TOOL7:
                worldused.getHud().setActiveTool(6);
                break;
            case ACTIVATE_TOOL8:
                worldused.getHud().setActiveTool(7);
                break;
            case ACTIVATE_TOOL9:
                worldused.getHud().setActiveTool(8);
                break;
            case ACTIVATE_TOOL10:
                worldused.getHud().setActiveTool(9);
                break;
            // Toolbelt arrangements use the digit in the key name directly, so LOAD_TOOLBELT0
            // loads arrangement 0. SAVE_TOOLBELT without a digit calls the no-argument save.
            case LOAD_TOOLBELT1:
                worldused.getHud().getToolBelt().loadArrangement(1);
                break;
            case LOAD_TOOLBELT2:
                worldused.getHud().getToolBelt().loadArrangement(2);
                break;
            case LOAD_TOOLBELT3:
                worldused.getHud().getToolBelt().loadArrangement(3);
                break;
            case LOAD_TOOLBELT4:
                worldused.getHud().getToolBelt().loadArrangement(4);
                break;
            case LOAD_TOOLBELT5:
                worldused.getHud().getToolBelt().loadArrangement(5);
                break;
            case LOAD_TOOLBELT6:
                worldused.getHud().getToolBelt().loadArrangement(6);
                break;
            case LOAD_TOOLBELT7:
                worldused.getHud().getToolBelt().loadArrangement(7);
                break;
            case LOAD_TOOLBELT8:
                worldused.getHud().getToolBelt().loadArrangement(8);
                break;
            case LOAD_TOOLBELT9:
                worldused.getHud().getToolBelt().loadArrangement(9);
                break;
            case LOAD_TOOLBELT0:
                worldused.getHud().getToolBelt().loadArrangement(0);
                break;
            case SAVE_TOOLBELT:
                worldused.getHud().getToolBelt().saveArrangement();
                break;
            case SAVE_TOOLBELT1:
                worldused.getHud().getToolBelt().saveArrangement(1);
                break;
            case SAVE_TOOLBELT2:
                worldused.getHud().getToolBelt().saveArrangement(2);
                break;
            case SAVE_TOOLBELT3:
                worldused.getHud().getToolBelt().saveArrangement(3);
                break;
            case SAVE_TOOLBELT4:
                worldused.getHud().getToolBelt().saveArrangement(4);
                break;
            case SAVE_TOOLBELT5:
                worldused.getHud().getToolBelt().saveArrangement(5);
                break;
            case SAVE_TOOLBELT6:
                worldused.getHud().getToolBelt().saveArrangement(6);
                break;
            case SAVE_TOOLBELT7:
                worldused.getHud().getToolBelt().saveArrangement(7);
                break;
            case SAVE_TOOLBELT8:
                worldused.getHud().getToolBelt().saveArrangement(8);
                break;
            case SAVE_TOOLBELT9:
                worldused.getHud().getToolBelt().saveArrangement(9);
                break;
            case SAVE_TOOLBELT0:
                worldused.getHud().getToolBelt().saveArrangement(0);
                break;
            case NEXT_TOOLBELT:
                worldused.getHud().getToolBelt().nextArrangement();
                break;
            case PREV_TOOLBELT:
                worldused.getHud().getToolBelt().prevArrangement();
                break;
            // Skill tracker arrangements follow the same digit rule as the toolbelt.
            case SAVE_SKILL_TRACKER:
                worldused.getHud().getSkillTracker().saveArrangement();
                break;
            case SAVE_SKILL_TRACKER0:
                worldused.getHud().getSkillTracker().saveArrangement(0);
                break;
            case SAVE_SKILL_TRACKER1:
                worldused.getHud().getSkillTracker().saveArrangement(1);
                break;
            case SAVE_SKILL_TRACKER2:
                worldused.getHud().getSkillTracker().saveArrangement(2);
                break;
            case SAVE_SKILL_TRACKER3:
                worldused.getHud().getSkillTracker().saveArrangement(3);
                break;
            case SAVE_SKILL_TRACKER4:
                worldused.getHud().getSkillTracker().saveArrangement(4);
                break;
            case SAVE_SKILL_TRACKER5:
                worldused.getHud().getSkillTracker().saveArrangement(5);
                break;
            case SAVE_SKILL_TRACKER6:
                worldused.getHud().getSkillTracker().saveArrangement(6);
                break;
            case SAVE_SKILL_TRACKER7:
                worldused.getHud().getSkillTracker().saveArrangement(7);
                break;
            case SAVE_SKILL_TRACKER8:
                worldused.getHud().getSkillTracker().saveArrangement(8);
                break;
            case SAVE_SKILL_TRACKER9:
                worldused.getHud().getSkillTracker().saveArrangement(9);
                break;
            case LOAD_SKILL_TRACKER0:
                worldused.getHud().getSkillTracker().loadArrangement(0);
                break;
            case LOAD_SKILL_TRACKER1:
                worldused.getHud().getSkillTracker().loadArrangement(1);
                break;
            case LOAD_SKILL_TRACKER2:
                worldused.getHud().getSkillTracker().loadArrangement(2);
                break;
            case LOAD_SKILL_TRACKER3:
                worldused.getHud().getSkillTracker().loadArrangement(3);
                break;
            case LOAD_SKILL_TRACKER4:
                worldused.getHud().getSkillTracker().loadArrangement(4);
                break;
            case LOAD_SKILL_TRACKER5:
                worldused.getHud().getSkillTracker().loadArrangement(5);
                break;
            case LOAD_SKILL_TRACKER6:
                worldused.getHud().getSkillTracker().loadArrangement(6);
                break;
            case LOAD_SKILL_TRACKER7:
                worldused.getHud().getSkillTracker().loadArrangement(7);
                break;
            case LOAD_SKILL_TRACKER8:
                worldused.getHud().getSkillTracker().loadArrangement(8);
                break;
            case LOAD_SKILL_TRACKER9:
                worldused.getHud().getSkillTracker().loadArrangement(9);
                break;
            case NEXT_SKILL_TRACKER:
                worldused.getHud().getSkillTracker().nextArrangement();
                break;
            case PREV_SKILL_TRACKER:
                worldused.getHud().getSkillTracker().prevArrangement();
                break;
            // Stances, aims, defences, focus and shield bash go through sendCombatAction with a
            // numeric code instead of a PlayerAction.
            case FIGHT_DEFENSIVE:
                worldused.getHud().sendCombatAction((short) 0x009f);
                break; // 159
            case FIGHT_NORMAL:
                worldused.getHud().sendCombatAction((short) 0x009e);
                break; // 158
            case FIGHT_AGGRESSIVELY:
                worldused.getHud().sendCombatAction((short) 0x009d);
                break; // 157
            case AIM_LEFT:
                worldused.getHud().sendCombatAction((short) 0x0123);
                break; // 291
            case AIM_LOWER_LEFT:
                worldused.getHud().sendCombatAction((short) 0x0126);
                break; // 294
            case AIM_LOWER_MIDDLE:
                worldused.getHud().sendCombatAction((short) 0x0129);
                break; // 297
            case AIM_LOWER_RIGHT:
                worldused.getHud().sendCombatAction((short) 0x0138);
                break; // 312
            case AIM_MIDDLE:
                worldused.getHud().sendCombatAction((short) 0x012f);
                break; // 303
            case AIM_RIGHT:
                worldused.getHud().sendCombatAction((short) 0x0135);
                break; // 309
            case AIM_UPPER_LEFT:
                worldused.getHud().sendCombatAction((short) 0x0120);
                break; // 288
            case AIM_UPPER_MIDDLE:
                worldused.getHud().sendCombatAction((short) 0x012c);
                break; // 300
            case AIM_UPPER_RIGHT:
                worldused.getHud().sendCombatAction((short) 0x0132);
                break; // 306
            case SHOOT:
                worldused.sendHoveredAction(PlayerAction.SHOOT);
                break;
            case QUICK_SHOT:
                worldused.sendHoveredAction(PlayerAction.QUICK_SHOT);
                break;
            case SHOOT_FACE:
                worldused.sendHoveredAction(PlayerAction.SHOOT_FACE);
                break;
            case SHOOT_TORSO:
                worldused.sendHoveredAction(PlayerAction.SHOOT_TORSO);
                break;
            case SHOOT_LEFTARM:
                worldused.sendHoveredAction(PlayerAction.SHOOT_LEFTARM);
                break;
            case SHOOT_RIGHTARM:
                worldused.sendHoveredAction(PlayerAction.SHOOT_RIGHTARM);
                break;
            case SHOOT_LEGS:
                worldused.sendHoveredAction(PlayerAction.SHOOT_LEGS);
                break;
            case SHOOT_HEAD:
                worldused.sendHoveredAction(PlayerAction.SHOOT_HEAD);
                break;
            case DEFEND_LEFT:
                worldused.getHud().sendCombatAction((short) 0x013b);
                break; // 315
            case DEFEND_LOWER:
                worldused.getHud().sendCombatAction((short) 0x013c);
                break; // 316
            case DEFEND_RIGHT:
                worldused.getHud().sendCombatAction((short) 0x013d);
                break; // 317
            case DEFEND_UPPER:
                worldused.getHud().sendCombatAction((short) 0x013a);
                break; // 314
            case FOCUS:
                worldused.getHud().sendCombatAction((short) 0x0154);
                break; // 340
            case SHIELD_BASH:
                worldused.getHud().sendCombatAction((short) 0x0069);
                break; // 105
            // Special moves are numbered 1 to 5 in the fight window.
            case SPECIAL_MOVE1:
                worldused.getHud().fightWindow.triggerMove(1);
                break;
            case SPECIAL_MOVE2:
                worldused.getHud().fightWindow.triggerMove(2);
                break;
            case SPECIAL_MOVE3:
                worldused.getHud().fightWindow.triggerMove(3);
                break;
            case SPECIAL_MOVE4:
                worldused.getHud().fightWindow.triggerMove(4);
                break;
            case SPECIAL_MOVE5:
                worldused.getHud().fightWindow.triggerMove(5);
                break;
            case BLESS:
                worldused.sendHoveredAction(PlayerAction.BLESS);
                break;
            case HUMID_DRIZZLE:
                worldused.sendHoveredAction(PlayerAction.HUMID_DRIZZLE);
                break;
            case DISPEL:
                worldused.sendHoveredAction(PlayerAction.DISPEL);
                break;
            case WARD:
                worldused.sendHoveredAction(PlayerAction.WARD);
                break;
            case WILD_GROWTH:
                worldused.sendHoveredAction(PlayerAction.WILD_GROWTH);
                break;
            case LIGHT_OF_FO:
                worldused.sendHoveredAction(PlayerAction.LIGHT_OF_FO);
                break;
            case DIRT_SPELL:
                worldused.sendHoveredAction(PlayerAction.DIRT_SPELL);
                break;
            case LOCATE_SOUL:
                worldused.sendHoveredAction(PlayerAction.LOCATE_SOUL);
                break;
            case WRATH_OF_MAGRANON:
                worldused.sendHoveredAction(PlayerAction.WRATH_OF_MAGRANON);
                break;
            case DISINTEGRATE:
                worldused.sendHoveredAction(PlayerAction.DISINTEGRATE);
                break;
            case MASS_STAMINA:
                worldused.sendHoveredAction(PlayerAction.MASS_STAMINA);
                break;
            case FIRE_PILLAR:
                worldused.sendHoveredAction(PlayerAction.FIRE_PILLAR);
                break;
            case MOLE_SENSES:
                worldused.sendHoveredAction(PlayerAction.MOLE_SENSES);
                break;
            case STRONGWALL:
                worldused.sendHoveredAction(PlayerAction.STRONGWALL);
                break;
            case LIGHT_TOKEN:
                worldused.sendHoveredAction(PlayerAction.LIGHT_TOKEN);
                break;
            case LOCATE_ARTIFACT:
                worldused.sendHoveredAction(PlayerAction.LOCATE_ARTIFACT);
                break;
            case TORNADO:
                worldused.sendHoveredAction(PlayerAction.TORNADO);
                break;
            case TENTACLES:
                worldused.sendHoveredAction(PlayerAction.TENTACLES);
                break;
            case REVEAL_CREATURES:
                worldused.sendHoveredAction(PlayerAction.REVEAL_CREATURES);
                break;
            case ICE_PILLAR:
                worldused.sendHoveredAction(PlayerAction.ICE_PILLAR);
                break;
            case REVEAL_SETTLEMENTS:
                worldused.sendHoveredAction(PlayerAction.REVEAL_SETTLEMENTS);
                break;
            case NOLOCATE:
                worldused.sendHoveredAction(PlayerAction.NOLOCATE);
                break;
            case BEARPAWS:
                worldused.sendHoveredAction(PlayerAction.BEARPAWS);
                break;
            case WILLOWSPINE:
                worldused.sendHoveredAction(PlayerAction.WILLOWSPINE);
                break;
            case SIXTH_SENSE:
                worldused.sendHoveredAction(PlayerAction.SIXTH_SENSE);
                break;
            case MORNING_FOG:
                worldused.sendHoveredAction(PlayerAction.MORNING_FOG);
                break;
            case CHARM:
                worldused.sendHoveredAction(PlayerAction.CHARM);
                break;
            case REFRESH_SPELL:
                worldused.sendHoveredAction(PlayerAction.REFRESH_SPELL);
                break;
            case OAKSHELL:
                worldused.sendHoveredAction(PlayerAction.OAKSHELL);
                break;
            case FOREST_GIANT_STRENGTH:
                worldused.sendHoveredAction(PlayerAction.FOREST_GIANT_STRENGTH);
                break;
            case TANGLEWEAVE:
                worldused.sendHoveredAction(PlayerAction.TANGLEWEAVE);
                break;
            case GENESIS:
                worldused.sendHoveredAction(PlayerAction.GENESIS);
                break;
            case HEAL_SPELL:
                worldused.sendHoveredAction(PlayerAction.HEAL_SPELL);
                break;
            case FRANTIC_CHARGE:
                worldused.sendHoveredAction(PlayerAction.FRANTIC_CHARGE);
                break;
            case FIRE_HEART:
                worldused.sendHoveredAction(PlayerAction.FIRE_HEART);
                break;
            case DOMINATE:
                worldused.sendHoveredAction(PlayerAction.DOMINATE);
                break;
            case SMITE:
                worldused.sendHoveredAction(PlayerAction.SMITE);
                break;
            case GOAT_SHAPE:
                worldused.sendHoveredAction(PlayerAction.GOAT_SHAPE);
                break;
            case SHARD_OF_ICE:
                worldused.sendHoveredAction(PlayerAction.SHARD_OF_ICE);
                break;
            case EXCEL:
                worldused.sendHoveredAction(PlayerAction.EXCEL);
                break;
            case WISDOM_OF_VYNORA:
                worldused.sendHoveredAction(PlayerAction.WISDOM_OF_VYNORA);
                break;
            case DRAIN_HEALTH:
                worldused.sendHoveredAction(PlayerAction.DRAIN_HEALTH);
                break;
            case PHANTASMS:
                worldused.sendHoveredAction(PlayerAction.PHANTASMS);
                break;
            case ROTTING_GUT:
                worldused.sendHoveredAction(PlayerAction.ROTTING_GUT);
                break;
            case WEAKNESS:
                worldused.sendHoveredAction(PlayerAction.WEAKNESS);
                break;
            case TRUEHIT:
                worldused.sendHoveredAction(PlayerAction.TRUEHIT);
                break;
            case HELL_STRENGTH:
                worldused.sendHoveredAction(PlayerAction.HELL_STRENGTH);
                break;
            case DRAIN_STAMINA:
                worldused.sendHoveredAction(PlayerAction.DRAIN_STAMINA);
                break;
            case WORM_BRAINS:
                worldused.sendHoveredAction(PlayerAction.WORM_BRAINS);
                break;
            case LIBILAS_DEMISE:
                worldused.sendHoveredAction(PlayerAction.LIBILAS_DEMISE);
                break;
            case LURKER_IN_THE_WOODS:
                worldused.sendHoveredAction(PlayerAction.LURKER_IN_THE_WOODS);
                break;
            case LIFETRANSFER:
                worldused.sendHoveredAction(PlayerAction.LIFETRANSFER);
                break;
            case VESSEL:
                worldused.sendHoveredAction(PlayerAction.VESSEL);
                break;
            case COURIER:
                worldused.sendHoveredAction(PlayerAction.COURIER);
                break;
            case VENOM:
                worldused.sendHoveredAction(PlayerAction.VENOM);
                break;
            case BREAK_ALTAR:
                worldused.sendHoveredAction(PlayerAction.BREAK_ALTAR);
                break;
            case FOS_TOUCH:
                worldused.sendHoveredAction(PlayerAction.FOS_TOUCH);
                break;
            case FOS_DEMISE:
                worldused.sendHoveredAction(PlayerAction.FOS_DEMISE);
                break;
            case DRAGONS_DEMISE:
                worldused.sendHoveredAction(PlayerAction.DRAGONS_DEMISE);
                break;
            case VYNORAS_DEMISE:
                worldused.sendHoveredAction(PlayerAction.VYNORAS_DEMISE);
                break;
            case MAGRANONS_SHIELD:
                worldused.sendHoveredAction(PlayerAction.MAGRANONS_SHIELD);
                break;
            case FLAMING_AURA:
                worldused.sendHoveredAction(PlayerAction.FLAMING_AURA);
                break;
            case LURKER_IN_THE_DARK:
                worldused.sendHoveredAction(PlayerAction.LURKER_IN_THE_DARK);
                break;
            case SELFHEALERS_DEMISE:
                worldused.sendHoveredAction(PlayerAction.SELFHEALERS_DEMISE);
                break;
            case AURA_OF_SHARED_PAIN:
                worldused.sendHoveredAction(PlayerAction.AURA_OF_SHARED_PAIN);
                break;
            case SUNDER:
                worldused.sendHoveredAction(PlayerAction.SUNDER);
                break;
            case ANIMALS_DEMISE:
                worldused.sendHoveredAction(PlayerAction.ANIMALS_DEMISE);
                break;
            case CIRCLE_OF_CUNNING:
                worldused.sendHoveredAction(PlayerAction.CIRCLE_OF_CUNNING);
                break;
            case OPULENCE:
                worldused.sendHoveredAction(PlayerAction.OPULENCE);
                break;
            case FROSTBRAND:
                worldused.sendHoveredAction(PlayerAction.FROSTBRAND);
                break;
            case MIND_STEALER:
                worldused.sendHoveredAction(PlayerAction.MIND_STEALER);
                break;
            case LURKER_IN_THE_DEEP:
                worldused.sendHoveredAction(PlayerAction.LURKER_IN_THE_DEEP);
                break;
            case VYNORAS_HAND:
                worldused.sendHoveredAction(PlayerAction.VYNORAS_HAND);
                break;
            case MEND:
                worldused.sendHoveredAction(PlayerAction.MEND);
                break;
            case WIND_OF_AGES:
                worldused.sendHoveredAction(PlayerAction.WIND_OF_AGES);
                break;
            case NIMBLENESS:
                worldused.sendHoveredAction(PlayerAction.NIMBLENESS);
                break;
            case HUMANS_DEMISE:
                worldused.sendHoveredAction(PlayerAction.HUMANS_DEMISE);
                break;
            case ROTTING_TOUCH:
                worldused.sendHoveredAction(PlayerAction.ROTTING_TOUCH);
                break;
            case MAGRANONS_DEMISE:
                worldused.sendHoveredAction(PlayerAction.MAGRANONS_DEMISE);
                break;
            case BLOODTHIRST:
                worldused.sendHoveredAction(PlayerAction.BLOODTHIRST);
                break;
            case WEB_ARMOUR:
                worldused.sendHoveredAction(PlayerAction.WEB_ARMOUR);
                break;
            case BLESSINGS_OF_THE_DARK:
                worldused.sendHoveredAction(PlayerAction.BLESSINGS_OF_THE_DARK);
                break;
            case LIBILAS_SHIELDING:
                worldused.sendHoveredAction(PlayerAction.LIBILAS_SHIELDING);
                break;
            case DARK_MESSENGER:
                worldused.sendHoveredAction(PlayerAction.DARK_MESSENGER);
                break;
            case REBIRTH:
                worldused.sendHoveredAction(PlayerAction.REBIRTH);
                break;
            case CURE_LIGHT:
                worldused.sendHoveredAction(PlayerAction.CURE_LIGHT);
                break;
            case CURE_MEDIUM:
                worldused.sendHoveredAction(PlayerAction.CURE_MEDIUM);
                break;
            case CURE_SERIOUS:
                worldused.sendHoveredAction(PlayerAction.CURE_SERIOUS);
                break;
            case FUNGUS_TRAP:
                worldused.sendHoveredAction(PlayerAction.FUNGUS_TRAP);
                break;
            // FUNGUS_SPELL sends the FUNGUS action.
            case FUNGUS_SPELL:
                worldused.sendHoveredAction(PlayerAction.FUNGUS);
                break;
            case PAINRAIN:
                worldused.sendHoveredAction(PlayerAction.PAINRAIN);
                break;
            case SCORN_OF_LIBILA:
                worldused.sendHoveredAction(PlayerAction.SCORN_OF_LIBILA);
                break;

            // Only these continuous keys enter the held set; gametick and setNewPlayerPosition
            // read them every tick until release.
            case CENTER_VIEW:
            case MOVE_BACK:
            case MOVE_FORWARD:
            case MOVE_LEFT:
            case MOVE_RIGHT:
            case STRAFE:
            case TURN_DOWN:
            case TURN_LEFT:
            case TURN_RIGHT:
            case TURN_UP:
            case UNSUPPORTED_ACTION:
                keys.add(key);
                break;
        }
    }

    /**
     * Modifiers are cleared through their setters, so the HUD rebinds only for modifiers that were
     * down. Every held key is then dropped; auto-run is left as it is.
     */
    public void releaseAllKeys() {
        setAltDown(false);
        setControlDown(false);
        setShiftDown(false);
        keys.clear();
    }

    /**
     * Clears the per-tick movement flags, so a teleport starts with none pending.
     */
    private void resetMovementDatas() {
        movementFlags = 0;
    }
    /**
     * Places the player at a server-given position. A disembark first drops the carrier and zeroes
     * all offsets. Command type 1 enters boat-command mode and either moves an existing carrier
     * under the new position or waits for one. Otherwise, a current carrier's hitch render offset
     * is refreshed. The checker and pos are then set, far non-local jumps reset terrain, and the
     * teleport counter is acknowledged.
     */
    public void teleportTo(final float x, final float h, final float y, final float rot, final boolean local, final int newLayer,
            final boolean disembark, final byte commandType, final boolean loginTeleport, final int teleportCounter) {
        // Remembered so the select bar can refresh the former carrier's entry at the end.
        long oldCarrierId = -1L;
        if (carrierCreature != null) {
            oldCarrierId = carrierCreature.getId();
        }

        // The old carrier also loses its attached and controlled marks.
        if (disembark) {
            getPlayerBody().getMountOffset().reset();
            if (carrierCreature != null) {
                carrierCreature.setHasPlayerBodyAttached(false);
                carrierCreature.setControlled(false);
            }
            carrierCreature = null;

            xPosOffset.reallySetValue(0.0f);
            yPosOffset.reallySetValue(0.0f);
            hPosOffset.reallySetValue(0.0f);
            movementChecker.offZ = 0.0f;
            xOffset = 0f;
            yOffset = 0f;
            hOffset = 0f;
        }
        else if (commandType == 1) {
            // With no carrier renderable yet, movement blocks through awaitingControllerCreature
            // until setController supplies one.
            movementChecker.commandingBoat = true;
            if (carrierCreature != null) {
                final float phi = (float) Math.toRadians(carrierCreature.getYawValue(1f));
                final RenderVector hitchOffset = new RenderVector(xOffset, yOffset, hOffset);
                hitchOffset.rotateXsmallangle(Math.toRadians(carrierCreature.getRoll()));
                hitchOffset.rotateYsmallangle(Math.toRadians(carrierCreature.getPitch()));
                hitchOffset.rotateZ(phi + (float) (Math.PI / 2));

                hPosOffset.setValue(hitchOffset.getZ() - hOffset);

                final float finalHPos = Math.max(0f, carrierCreature.getFinalHPos());
                hPosUsed = finalHPos + hOffset;
                // The boat is placed so its hitch point lands on the target x and y, at its own
                // final height floored at 0.
                carrierCreature.setPosImmediately(x - hitchOffset.getX(),
                        y - hitchOffset.getY(),
                        finalHPos,
                        false,
                        false);
            } else {
                setAwaitingControllerCreature(true);
            }
        }
        else if (carrierCreature != null) {
            final float phi = (float) Math.toRadians(carrierCreature.getYawValue(1f));
            final RenderVector hitchOffset = new RenderVector(xOffset, yOffset, hOffset);
            hitchOffset.rotateXsmallangle(Math.toRadians(carrierCreature.getRoll()));
            hitchOffset.rotateYsmallangle(Math.toRadians(carrierCreature.getPitch()));
            hitchOffset.rotateZ(phi + (float) (Math.PI / 2));
            hPosOffset.setValue(hitchOffset.getZ() - hOffset);

            final float finalHPos = Math.max(0f, carrierCreature.getFinalHPos());
            hPosUsed = finalHPos + hOffset;
        }

        movementChecker.setPosition(x, y, h, rot, newLayer);
        // Turns checker error handling back on after attachTo turned it off.
        movementChecker.ignoreErrors = false;

        // Distances are measured before the position is overwritten, for the terrain-clear
        // decision below.
        float deltaX = Math.abs(xPosUsed - x);
        float deltaY = Math.abs(yPosUsed - y);
        xPosUsed = x;
        yPosUsed = y;
        hPosUsed = h;
        // Local teleports keep the current yaw.
        if (!local) {
            xRotUsed = rot;
        }

        layer = newLayer;
        pos.setX(xPosUsed);
        pos.setY(yPosUsed);
        pos.setH(hPosUsed);

        // A jump of more than 12 units on either axis (three 4-unit tiles) that also changes tile
        // drops the near terrain buffer, except for local and login teleports.
        if (pos.moveFast()) {
            worldused.signalTileChange(pos.getTileX(), pos.getTileY());
            if ((deltaX > 12f || deltaY > 12f) && !local && !loginTeleport)
                worldused.getNearTerrainBuffer().clear();
        }

        // Non-local teleports wait for terrain rows again and raise the forced stop; startMoving
        // below lifts that stop unless this is a login teleport.
        if (!local) {
            worldused.getNearTerrainBuffer().resetRowsReceived();
            this.setNoMovement(true);
        }

        resetMovementDatas();
        // Acknowledges the teleport with the server's counter.
        teleportCounters  = teleportCounter;
        worldused.getServerConnection().sendTeleportOkNew(teleportCounters);
        onStartTile = true;
        // A login teleport leaves both started flags false and skips startMoving, so a forced stop
        // raised above stays until something else starts movement. Otherwise startMoving runs
        // before awaitingTeleport is cleared below, so its collision move happens only if that
        // flag was already false.
        if(loginTeleport) {
            started = false;
            movementChecker.started = false;
        }
        else
            startMoving();

        // Cleared last, so mayMove can pass from the next tick on; auto-run is cancelled too.
        setAwaitingTeleport(false);
        autoRun = false;

        if (oldCarrierId != -1L) {
            worldused.getHud().getSelectBar().updateItem(oldCarrierId);
        }
    }

    public final float getOffZ() {
        return movementChecker.offZ;
    }

    /**
     * Keeps the checker and the local layer in step; gametick otherwise reads the layer back from
     * the checker each tick.
     */
    public void changeLayer(final int newLayer) {
        movementChecker.changeLayer(newLayer);
        layer = newLayer;
    }

    /**
     * Queued: gametick pushes it into the checker and reports it on its next moving tick.
     */
    public void setSpeedModifier(final float speed) {
        movementSpeedChanged = true;
        movementSpeed = speed;
    }

    /**
     * Ignored when the checker already has this offset. The checker and the local copy update at
     * once; the server hears of the change on the next tick only when updateServer is true.
     */
    public void setGroundOffset(final int newOffset, final boolean immediate, final boolean updateServer) {
        if(newOffset != movementChecker.getGroundOffset()) {
            if (updateServer) {
                groundOffsetChanged = true;
                this.setImmediateGroundOffset = immediate;
            }
            movementChecker.setGroundOffset(newOffset, immediate);
            groundOffset = newOffset;
        }
    }

    /**
     * Always forces the modded move on the next tick. Bit 0x04 is added only when falling is true,
     * and all bits clear after that tick.
     */
    public void setFalling(boolean falling) {
        useModMove = true;
        if (falling)
            movementFlags |= 0x04;
    }

    public final int getGroundOffset() {
        return groundOffset;
    }

    /**
     * Queued for the next moving tick, like the speed modifier.
     */
    public void setClimbing(final boolean climbing) {
        climbingChanged = true;
        this.climbing = climbing;
    }

    /**
     * Dying turns off free-look mode through the client's event handler.
     */
    public void setDead(final boolean isDead) {
        dead = isDead;
        if (dead) {
            worldused.getClient().getEventHandler().disableFreeLookMode();
        }
    }

    /**
     * Queued; converted to wind components on the next moving tick.
     */
    public void setWindSpeed(final float windRot, final float windPower) {
        newWindRot = windRot;
        newWindPower = windPower;
        windChanged = true;
    }
    /**
     * Queued raw byte, scaled by 1/200 on the next moving tick.
     */
    public void setWindImpact(final byte impact) {
        newWindimpact = impact;
        windImpactChanged = true;
    }

    /**
     * Queued raw value, scaled by 1/1000 for boats or 1/200 otherwise on the next moving tick.
     */
    public void setMountSpeed(final short newSpeed) {
        newMountSpeed = newSpeed;
        mountSpeedChanged = true;
    }
    public boolean isDead() {
        return dead;
    }

    public void setMouseSensitivity(final float i) {
        mouseSensitivity = i;
    }

    public SoundListener getSoundListener() {
        return this;
    }

    /**
     * The sound listener's X rotation reads the pitch interpolator and its Y rotation reads the
     * yaw, both at the given alpha.
     */
    @Override
    public float getXRot(final float alpha) {
        return pos.yRot.getValue(alpha);
    }

    @Override
    public float getYRot(final float alpha) {
        return pos.xRot.getValue(alpha);
    }

    @Override
    public float getX(final float alpha) {
        return pos.xPos.getValue(alpha);
    }

    @Override
    public float getY(final float alpha) {
        return pos.yPos.getValue(alpha);
    }

    /**
     * Listener height is the interpolated feet height plus the camera offset, so sound is placed
     * at camera level.
     */
    @Override
    public float getH(final float alpha) {
        return pos.hPos.getValue(alpha) + cameraHeightOffSet;
    }

    @Override
    public float getXDelta(final float alpha) {
        return pos.getXDelta(alpha);
    }

    @Override
    public float getYDelta(final float alpha) {
        return pos.getYDelta(alpha);
    }

    @Override
    public float getHDelta(final float alpha) {
        return pos.getHDelta(alpha);
    }

    /**
     * Attaches the player as a passenger. A different carrier replaces the hitch offsets and
     * records its rotation. If its Collada model is loaded and has the mount null named NullMount
     * plus the place id, the offsets are zeroed and the mount offset comes from that joint; an
     * unloaded model is marked for reattachment later. In every case the attachment wait ends and
     * movement restarts.
     */
    public void attachTo(final CreatureCellRenderable newCarrierCreature, final float newXOffset, final float newYOffset, final float newHOffset, final byte placeId) {
        if (carrierCreature != newCarrierCreature) {
            carrierCreature = newCarrierCreature;
            setIsCarrierController(false);
            // Checker error handling stays off until the next teleportTo.
            movementChecker.ignoreErrors = true;
            xOffset = newXOffset;
            yOffset = newYOffset;
            hOffset = newHOffset;
            // Records the new carrier's rotation, so the mount-follow step in gametick starts with
            // no change.
            xCarrierRotUsed = carrierCreature.getRot();

            String mountName = "NullMount" + placeId;

            if(carrierCreature != null) {
                carrierCreature.setHasPlayerBodyAttached(true);
                if(carrierCreature.getModelWrapper().isLoaded()) {
                    if(carrierCreature.getModelWrapper().getModelData() instanceof AbstractColladaModelData) {
                        // The mount place is stored before hasNull, which reads it back through
                        // getMountPlace.
                        playerBody.getMountOffset().setMountPlace(mountName);
                        if (carrierCreature.getModelWrapper().getModelData().hasNull(playerBody.getMountOffset().getMountPlace())) {
                            xOffset = 0f;
                            yOffset = 0f;
                            hOffset = 0f;
                            playerBody.getMountOffset().setHasCarrierCreatureMountJoint(true);
                            playerBody.getMountOffset().setUseOnlyHeight(false);
                            playerBody.getMountOffset().calculateMountOffsetCreatureBody(carrierCreature);
                        }
                    }
                }
                else {
                    playerBody.getMountOffset().setTryReattachModel(true);
                    playerBody.getMountOffset().setMountPlace(mountName);
                }
            }
            // The checker gets the server's height offset even when the joint path zeroed hOffset.
            movementChecker.offZ = newHOffset;
        }
        setAwaitingAttachment(false);
        startMoving();
    }

    /**
     * Requests the started state for the next tick and lifts the forced stop. When nothing is
     * pending, collision object -1 is moved straight to the current position so the next collision
     * step starts there.
     */
    public void startMoving() {
        setShouldStart(true);
        setNoMovement(false);
        if (!isAwaitingAttachment() && !isAwaitingControllerCreature() && !isAwaitingTeleport()) {
            worldused.getCollisionManager().moveObject(-1L, new Vector3f(xPosUsed, yPosUsed, hPosUsed));
            tickCount = 0;
        }
    }

    private final boolean isAwaitingTiles() {
        return awaitingTiles;
    }

    /**
     * The argument says whether all tiles arrived, so the stored flag is its inverse.
     */
    public final void setAwaitingTiles(final boolean receivedAllTiles) {
        awaitingTiles = !receivedAllTiles;
    }

    /**
     * Makes the player the steering controller of a carrier with the given height limits and
     * rotation. If no controller creature was pending, movement blocks until a teleport clears
     * awaitingTeleport. A loaded Collada model with the mount null uses the joint for height only,
     * with the server's height offset. The player's collision size becomes a third of the model's
     * x size, e.g. 6 gives 2.
     */
    public void setController(final CreatureCellRenderable newCarrierCreature, final float newXOffset, final float newYOffset, final float newHOffset,
                              final float _maxDepth, final float _maxHeight, final float _maxHeightDiff, final float vehicleRotation, final byte placeId) {
        carrierCreature = newCarrierCreature;
        setIsCarrierController(true);
        maxDepth = _maxDepth;
        maxHeight = _maxHeight;
        maxHeightDiff = _maxHeightDiff;
        movementChecker.setVehicleRotation(vehicleRotation);
        if (!isAwaitingControllerCreature()) {
            setAwaitingTeleport(true);
        }
        setAwaitingControllerCreature(false);

        String mountName = "NullMount" + placeId;

        if(carrierCreature != null) {
            carrierCreature.setHasPlayerBodyAttached(true);
            carrierCreature.setControlled(true);
            if(carrierCreature.getModelWrapper().isLoaded()) {
                if(carrierCreature.getModelWrapper().getModelData() instanceof AbstractColladaModelData) {
                    playerBody.getMountOffset().setMountPlace(mountName);
                    if (carrierCreature.getModelWrapper().getModelData().hasNull(playerBody.getMountOffset().getMountPlace())) {
                        playerBody.getMountOffset().setHasCarrierCreatureMountJoint(true);
                        playerBody.getMountOffset().setHeightOffsetFromServer(newHOffset);
                        playerBody.getMountOffset().setUseOnlyHeight(true);
                        playerBody.getMountOffset().calculateMountOffsetCreatureBody(carrierCreature);
                    }
                }
            }
            else {
                playerBody.getMountOffset().setTryReattachModel(true);
                playerBody.getMountOffset().setMountPlace(mountName);
            }
        }
        // Hitch offsets are set here together with the carrier, limits and rotation; the checker's
        // height offset takes the server value.
        carrierCreature = newCarrierCreature;
        setIsCarrierController(true);
        xOffset = newXOffset;
        yOffset = newYOffset;
        hOffset = newHOffset;
        maxDepth = _maxDepth;
        maxHeight = _maxHeight;
        maxHeightDiff = _maxHeightDiff;
        movementChecker.setVehicleRotation(vehicleRotation);
        setAwaitingControllerCreature(false);

        movementChecker.offZ = newHOffset;

        // Bounds are read only when the carrier is loaded; otherwise the collision size stays as
        // it was.
        if(newCarrierCreature.isLoaded()) {
            ModelDataBounds bounds = newCarrierCreature.getModelWrapper().getBounds();
            if (bounds != null) {
                worldused.getCollisionManager().setPlayerSize(bounds.getSizeX() / 3f);
            }
        }

        // Finally the carrier is set to its own current position.
        carrierCreature.setPosImmediately(carrierCreature.getXPos(),
                carrierCreature.getYPos(),
                carrierCreature.getHPos(),
                false,
                false);
    }

    /**
     * Swaps the carrier object without touching offsets, flags or mount data.
     */
    public final void replaceCarrierCreature(final CreatureCellRenderable newRenderable) {
        carrierCreature = newRenderable;
    }

    public final void setOnFloorOverride(final boolean onFloor) {
        movementChecker.setOnFloorOverride(onFloor);
    }

    /**
     * A new bridge id forces the modded move with bit 0x02 on the next tick; sendToServer decides
     * whether that tick also sends the id on its own. Repeating the current id does nothing.
     */
    public final void setBridgeId(final long bridgeId, final boolean sendToServer) {
        if (movementChecker.getBridgeId() != bridgeId) {
            useModMove = true;
            movementFlags |= 0x02;
            movementChecker.setBridgeId(bridgeId);
            if(sendToServer)
                newBridgeId = true;
            else
                newBridgeId = false;
        }
    }

    public final void setBridgeId(final long bridgeId) {
        setBridgeId(bridgeId, true);
    }

    /**
     * Ends steering: leaves boat mode, restores the default limits and a player collision size of
     * 0.3, zeroes the render offsets and resets the mount offset. The carrier reference is kept
     * and the given hitch offsets are applied, so gametick then places the player on the carrier
     * at those offsets.
     */
    public void unsetController(final float newXOffset, final float newYOffset, final float newHOffset) {
        movementChecker.commandingBoat = false;
        movementChecker.offZ = 0.0f;
        setIsCarrierController(false);
        movementChecker.setVehicleRotation(0.0f);
        xOffset = newXOffset;
        yOffset = newYOffset;
        hOffset = newHOffset;
        maxDepth = -2500f;
        maxHeight = 2500f;
        maxHeightDiff = 2000f;
        worldused.getCollisionManager().setPlayerSize(0.3f);
        xPosOffset.reallySetValue(0.0f);
        yPosOffset.reallySetValue(0.0f);
        hPosOffset.reallySetValue(0.0f);
        if (carrierCreature != null) {
            carrierCreature.setHasPlayerBodyAttached(false);
        }
        playerBody.getMountOffset().reset();
    }

    /**
     * Drops the pending speed, wind and mount changes (a pending climb change stays), ends
     * steering with zero offsets, resets the checker and waits for a new teleport.
     */
    public void resetMovement() {
        movementSpeedChanged = false;
        windChanged = false;
        windImpactChanged = false;
        mountSpeedChanged = false;
        setAwaitingTeleport(true);
        unsetController(0f, 0f, 0f);
        movementChecker.reset();
        setAwaitingControllerCreature(false);
        setAwaitingAttachment(false);
    }

    public String getPlayerName() {
        return WurmClientBase.getUsername();
    }

    public Religion getReligion() {
        return playerReligion;
    }

    public ReligiousDedication getReligiousDedication() {
        return playerDedication;
    }

    public void setReligion(final Religion religion) {
        playerReligion = religion;
    }

    public void setReligiousDedication(final ReligiousDedication dedication) {
        playerDedication = dedication;
    }

    public final Kingdom getKingdom() {
        return playerKingdom;
    }

    public int getLayer() {
        return layer;
    }

    public void setShouldStart(final boolean aShouldStart) {
        shouldStart = aShouldStart;
    }

    public void setNoMovement(final boolean forceNoMovement) {
        this.forceNoMovement = forceNoMovement;
    }

    public SpellEffectSet getSpelleffectSet() {
        return spelleffectSet;
    }

    public MissionManager getMissions() {
        return missions;
    }

    public float getCameraHeightOffSet() {
        return cameraHeightOffSet;
    }

    /**
     * Interpolated render offset for the given tick fraction; zero when no carrier is set.
     */
    public float getCarrierXPosOffset(final float tickFraction) {
        if (carrierCreature != null) {
            return xPosOffset.getValue(tickFraction);
        }
        return 0f;
    }

    public float getCarrierYPosOffset(final float tickFraction) {
        if (carrierCreature != null) {
            return yPosOffset.getValue(tickFraction);
        }
        return 0f;
    }

    public float getCarrierHPosOffset(final float tickFraction) {
        if (carrierCreature != null) {
            return hPosOffset.getValue(tickFraction);
        }
        return 0f;
    }

    /**
     * Always false while the server connection does not permit flying, whatever the stored flag
     * says.
     */
    public boolean isFlying() {
        if(!worldused.getServerConnection().canFly()) return false;
        return isFlying;
    }

    /**
     * Without USE_DEV_DEBUG, a server that forbids flying forces the flag off. Turning flying on
     * sets bridge id -10 through setBridgeId, which also queues that id for the server. With
     * IS_RELEASE set, the new state is sent.
     */
    public void toggleFlying() {
        if(!Options.USE_DEV_DEBUG) {
            if(!worldused.getServerConnection().canFly()) {
                isFlying = false;
                return;
            }
        }
        isFlying = !isFlying;
        if(isFlying) {
            setBridgeId(-10L);
        }
        if(WurmMain.IS_RELEASE) {
            worldused.getServerConnection().sendFlying(isFlying);
        }
    }

    public boolean isShiftDown() {
        return isShiftDown;
    }

    /**
     * The HUD is told only on an actual change, and receives the new state of this modifier.
     */
    public void setShiftDown(final boolean isShiftDown) {
        if (this.isShiftDown != isShiftDown) {
            this.isShiftDown = isShiftDown;
            worldused.getHud().updateBinds(isShiftDown);
        }
    }

    public boolean isAltDown() {
        return isAltDown;
    }

    public void setAltDown(final boolean isAltDown) {
        if (this.isAltDown != isAltDown) {
            this.isAltDown = isAltDown;
            worldused.getHud().updateBinds(isAltDown);
        }
    }

    public boolean isControlDown() {
        return isControlDown;
    }

    public void setControlDown(final boolean isControlDown) {
        if (this.isControlDown != isControlDown) {
            this.isControlDown = isControlDown;
            worldused.getHud().updateBinds(isControlDown);
        }
    }

    public PlayerPosition getPos() {
        return pos;
    }

    public float getStamina() {
        return stamina;
    }

    public void setStamina(final float aStamina) {
        stamina = aStamina;
    }

    public float getDamage() {
        return damage;
    }

    public void setDamage(final float aDamage) {
        damage = aDamage;
    }

    public float getThirst() {
        return thirst;
    }

    public void setThirst(final float aThirst) {
        thirst = aThirst;
    }

    public float getHunger() {
        return hunger;
    }

    public float getNutritionLevel() {
        return nutrition;
    }

    public boolean usingCCFP() {
        return usingCCFP;
    }

    public float getCalories() {
        return calories;
    }

    public float getCarbs() {
        return carbs;
    }

    public float getFats() {
        return fats;
    }

    public float getProteins() {
        return proteins;
    }

    public float getXOffset() {
        return xOffset;
    }

    public float getYOffset() {
        return yOffset;
    }

    public float getHOffset() {
        return hOffset;
    }

    /**
     * Byte values are read as hundredths, e.g. 50 becomes 0.5. This overload marks the nutrition
     * breakdown as unused and refreshes the health bar.
     */
    public void setHunger(final float aHunger, final byte aNutrition) {
        hunger = aHunger;
        nutrition = aNutrition / 100.0f;
        usingCCFP = false;
        worldused.getHud().getHealthBar().refreshPosition();
    }

    /**
     * Same hundredths scaling for all five bytes; marks the breakdown as in use.
     */
    public void setHunger(final float aHunger, final byte aNutrition, final byte aCalories, final byte aCarbs, final byte aFats, final byte aProteins) {
        hunger = aHunger;
        nutrition = aNutrition / 100.0f;
        usingCCFP = true;
        calories = aCalories / 100.0f;
        carbs = aCarbs / 100.0f;
        fats = aFats / 100.0f;
        proteins = aProteins / 100.0f;
        worldused.getHud().getHealthBar().refreshPosition();
    }

    public void setWeight(final float aWeight) {
        weight = aWeight;
    }

    public SkillLogicSet getSkillSet() {
        return skillSet;
    }

    public boolean isUsingBinoculars() {
        return isUsingBinoculars;
    }

    /**
     * The cell renderer hears of the toggle only when the highResBinoculars option is on; turn
     * uses the flag to scale sensitivity.
     */
    public void setUsingBinoculars(final boolean aIsUsingBinoculars) {
        isUsingBinoculars = aIsUsingBinoculars;
        if (Options.highResBinoculars.value()) {
            worldused.getCellRenderer().binocularsToggled(isUsingBinoculars);
        }
    }

    public CreatureCellRenderable getCarrierCreature() {
        return carrierCreature;
    }

    public boolean isCarrierController() {
        return isCarrierController;
    }

    public PlayerBodyRenderable getPlayerBody() {
        return playerBody;
    }

    /**
     * Zeroes the hitch offsets and the checker's height offset without leaving the carrier.
     */
    public void resetOffset() {
        xOffset = 0f;
        hOffset = 0f;
        yOffset = 0f;
        movementChecker.offZ = 0f;
    }

    public void setHasTarget(boolean hasTarget) {
        this.hasTarget = hasTarget;
    }
    public boolean hasTarget() {
        return hasTarget;
    }

    public void setCurrentFightStance(int currentFightStance) {
        this.currentFightStance = currentFightStance;
    }

    public int getCurrentFightStance() {
        return currentFightStance;
    }

    public String getPlayerTitleMeditation() {
        return playerTitleMeditation;
    }

    /**
     * Listeners hear only about real changes, compared with equals against the old title.
     */
    public void setPlayerTitleMeditation(String playerTitleMeditation) {
        String oldTitle = this.playerTitleMeditation;
        if (!oldTitle.equals(playerTitleMeditation)) {
            this.playerTitleMeditation = playerTitleMeditation;
            for (PlayerTitleChangeListener listener : playerTitleListeners) {
                listener.playerMeditationTitleChanged(playerTitleMeditation);
            }
        }
    }

    public String getPlayerTitleNormal() {
        return playerTitleNormal;
    }

    public void setPlayerTitleNormal(String playerTitleNormal) {
        String oldTitle = this.playerTitleNormal;
        if (!oldTitle.equals(playerTitleNormal)) {
            this.playerTitleNormal = playerTitleNormal;
            for (PlayerTitleChangeListener listener : playerTitleListeners) {
                listener.playerNormalTitleChanged(playerTitleNormal);
            }
        }
    }

    /**
     * The same listener can be added twice; unregister removes one occurrence per call.
     */
    public void registerPlayerTitleListener(PlayerTitleChangeListener object) {
        playerTitleListeners.add(object);
    }

    public void unregisterPlayerTitleListener(PlayerTitleChangeListener object) {
        if (playerTitleListeners.contains(object)) {
            playerTitleListeners.remove(object);
        }
    }

    public boolean isSleepBonusActive() {
        return sleepBonusActive;
    }

    public void setSleepBonusActive(boolean sleepBonusActive) {
        this.sleepBonusActive = sleepBonusActive;
    }

    /**
     * While active, counts down from the last set time and never goes below 0: 600 seconds set and
     * 125 seconds elapsed give 475. While inactive, the stored value is returned unchanged.
     */
    public int getSleepBonusSecondsLeft() {
        if (isSleepBonusActive()) {
            int secLeft = sleepBonusSecondsLeft - (int) ((System.currentTimeMillis() - sleepBonusLastUpdateTime) / 1000);
            return secLeft > 0 ? secLeft : 0;
        } else {
            return sleepBonusSecondsLeft;
        }
    }

    /**
     * Restarts the countdown clock at the new value.
     */
    public void setSleepBonusSecondsLeft(int sleepBonusSecondsLeft) {
        sleepBonusLastUpdateTime = System.currentTimeMillis();
        this.sleepBonusSecondsLeft = sleepBonusSecondsLeft;
    }

    /**
     * Only positive bridge ids are looked up, so the -10 used while flying and other non-positive
     * ids give null. The bridge part is searched in the layer-0 cell at the world's current player
     * tile; a missing cell or part also gives null.
     */
    public BridgeConstants.BridgeMaterial getBridgeMaterial() {
        final long bridgeId = movementChecker.getBridgeId();
        if (bridgeId > 0) {
            final int tileX = worldused.getPlayerCurrentTileX();
            final int tileY = worldused.getPlayerCurrentTileY();
            final Cell newCell = worldused.getCellRenderer().findCellFromTile(tileX, tileY, 0);
            if (newCell != null) {
                final BridgePartData bridgePart = newCell.getBridgeAtSurfaceAt(tileX, tileY);
                if(bridgePart != null) {
                    return bridgePart.getMaterial();
                }
            }
        }
        return null;
    }
}
