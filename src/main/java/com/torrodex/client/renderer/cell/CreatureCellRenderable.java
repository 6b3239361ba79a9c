/*
 * Client-side view of one creature (or creature-like item) whose server position arrives as
 * targets that are eased into smooth per-tick values before being copied to the render position.
 * move and the setXxxImmediately methods write posTargets. gameTick advances interTickPos toward
 * those targets, resolves height from terrain, cave floor, bridge or swim level, and tilts the
 * model to the surface normal. When a carrier creature meets the height conditions, tickCarried
 * places this one relative to the carrier instead. prepareRender then interpolates between ticks.
 * The class also supplies hover text, outline colours, ready-stance animation and walk-speed data
 * that drive movement animation.
 */
package com.torrodex.client.renderer.cell;

import com.torrodex.client.game.KingdomInfo;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.CreatureData;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.OutlineColors;
import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.RenderVector;
import com.torrodex.client.renderer.SubPickableUnit;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.model.AnimationData;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.renderer.model.collada.ColladaAnimationHandler;
import com.torrodex.client.renderer.model.collada.ColladaModelData;
import com.torrodex.client.renderer.model.collada.animation.ColladaAnimation;
import com.torrodex.client.renderer.structures.BridgePartData;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.sound.MovableSoundSource;
import com.torrodex.client.sound.MovementSound;
import com.torrodex.shared.constants.BridgeConstants;
import com.torrodex.shared.util.MaterialUtilities;
import com.torrodex.shared.util.MovementChecker;

import java.util.List;
import java.util.Random;

/**
 * Shares its CreatureData both ways: the constructor registers itself as the data's renderable,
 * and id, layer, name, bridge id, kingdom and rarity are read from and written to that data rather
 * than stored here.
 */
public class CreatureCellRenderable extends MobileModelRenderable {

    /**
     * Single source for identity, layer, bridge and kingdom; most getters and setters below
     * delegate to it.
     */
    private final CreatureData creature;

    // Position updating
    // 0: xpos
    // 1: ypos
    // 2: hpos
    // 3: rot/yaw
    // 4: pitch
    // 5: roll
    private boolean[] posUpdateLastTick = new boolean[6];
    /**
     * Both flags are set only by determineCreatureRotType from the model's bounding box, and gate
     * every pitch/roll target computation.
     */
    private boolean pitchModel = false;
    private boolean rollModel = false;
    /**
     * Integer attitude code read by getOutlineColor and isFriend; the codes are named only by the
     * comments in getOutlineColor.
     */
    private int attitude;
    private AnimationData readyAnim;

    /**
     * Starts at 0, so until setPercentHealth is called a non-item creature's hover name carries
     * the "Dying" suffix.
     */
    private float percentHealth = 0f;
    private final boolean isFloating;
    private boolean isItem = false;

    /**
     * Distances at or below these thresholds are snapped exactly to the target instead of being
     * eased, which ends the per-tick movement.
     */
    private static final float TARGET_THRESHOLD_TRANS = 0.005f;
    private static final float TARGET_THRESHOLD_ROT = 0.01f;
    /**
     * Reset at the start of every gameTick; prepareRender reads it to decide whether to
     * interpolate this frame.
     */
    private boolean positionUpdated = false;
    /**
     * Starts true so the first tick after loading runs the full update block once.
     */
    private boolean targetChanged = true;
    /**
     * Stays true until gameTick finds the model loaded and the height source valid at the current
     * x/y; until then gameTick returns early.
     */
    private boolean isLoading = true;
    private boolean isControlled = false;

    /**
     * Divisors for the non-x/y degrees of freedom in moveDOFtoTarget: 3 moves a third of the
     * remaining difference per tick and 10 a tenth. Yaw uses 2.4 times these, that is 7.2 or 24. X
     * and y ignore the factor and use the fixed steps computed in move.
     */
    private static final float APPROACH_FACTOR_COMMANDED = 3.0f;
    private static final float APPROACH_FACTOR_FREE = 10.0f;

    private PlayerArmorEquipement equippedArmor = new PlayerArmorEquipement();

    /**
     * Drives setReadyAnimation; changing it through setHasTarget also requests a stance blend.
     */
    private boolean hasTarget = false;

    /**
     * Set by setHasTarget and cleared by setReadyAnimation once a Collada ready animation is found
     * for the current stance.
     */
    public boolean blendReadyStance = false;
    private int currentFightStance = 0;


    /**
     * -1 means no cap; otherwise it is set from the Collada model in modelLoaded and limits
     * walk-time accumulation in getCappedWalkTime.
     */
    private float maxMovementAnimationSpeed = -1f;

    /**
     * Becomes true once gameTick has resolved ground height; a creature carried by this one checks
     * it in gameTick to decide whether to take the carried path.
     */
    private boolean hasHPosBeenUpdated = false;
    
    /**
     * Together with the following ID, this keeps a creature using a bridge's height and normal
     * after its bridge id is cleared, until the bridge height lookup returns 0. -10 serves as the
     * "no bridge" value.
     */
    private boolean isStillOnBridge = false;
    private long isStillOnBridgeBridgeID = -10;
    /**
     * Set by move when the height target changes, and cleared at the end of each update pass in
     * gameTick.
     */
    boolean hasHPosBeenMoved = false;
    /**
     * Reused scratch array that getTerrainNormal fills before each setCreaturePitchRollTarget
     * call.
     */
    private final float[] terrainNormal = new float[3];
    
    
    /**
     * Seeds targets and current values from the creature data, then computes the initial tilt if
     * the model is already loaded.
     */
    public CreatureCellRenderable(World world, CreatureData creatureData) {
        super(creatureData.getModelName(), creatureData.getX(), creatureData.getH(), creatureData.getY(), creatureData.getRot(), creatureData.getLayer());
        creatureData.setRenderable(this);
        this.creature = creatureData;
        this.isFloating = creature.isFloating();

        // Target and current value are set together, so the first ticks do not ease in from zero.
        interTickPos[0].reallySetValue(posTargets[0] = creatureData.getX());
        interTickPos[1].reallySetValue(posTargets[1] = creatureData.getY());
        interTickPos[3].reallySetValue(posTargets[3] = creatureData.getRot());

        // Offsets relative to a carrier start at zero; they are only read when a carrier is set.
        interTickOffset[0].reallySetValue(0);
        interTickOffset[1].reallySetValue(0);
        interTickOffset[2].reallySetValue(0);

        // Height is seeded only for airborne creatures; grounded ones get their height from
        // terrain during gameTick.
        if (!isOnGround()) {
            interTickPos[2].reallySetValue(posTargets[2] = creatureData.getH());
        }

        // When the model is not loaded yet, modelLoaded calls determineCreatureRotType later; the
        // tilt is then computed on the next ground update.
        if (getModelWrapper() != null && getModelWrapper().isLoaded()) {
            determineCreatureRotType();
            if (pitchModel || rollModel) {
                // This local array shadows the terrainNormal field, which is used everywhere else.
                float[] terrainNormal = new float[3];
                getTerrainNormal(creatureData.getX(), creatureData.getY(), terrainNormal);
                setCreaturePitchRollTarget(terrainNormal);
                // Current pitch and roll are set straight to the computed targets, so the model
                // starts already tilted instead of easing into the slope.
                interTickPos[4].reallySetValue(posTargets[4]);
                interTickPos[5].reallySetValue(posTargets[5]);
            }
        }

        // Fallback so that gameTick and calcWalkSpeed, which write to movementData, always have an
        // object; modelLoaded fills in the animations.
        if (movementData == null) {
            movementData = new MovementData(null, 0, MovementSound.MovementType.WALK);
        }

        loadMaterialColor();
        
        // True when the low byte of the id is 1; for example id 0x2301 gives true and 0x2302
        // false.
        isCreature = (getId() & 0xFF) == 1;
    }

    public CreatureData getCreatureData() {
        return creature;
    }

    /**
     * Returns the height a grounded creature should stand at: bridge height if one matches, else
     * terrain or cave floor. It then clamps to 0 for floating creatures below water, or to the
     * scaled swim height otherwise. Example: terrain -2 with swim height -1.5 gives -1.5, or 0 if
     * floating. Airborne creatures, or a missing world, return the current H unchanged.
     */
    @Override
    public final float getFinalHPos() {
        if (!isOnGround()) {
            return getH();
        }
        if (world == null) {
            return getH();
        }
        
        float hh = getH();
        if(getBridgeId() > 0){
        	float bridgeHeight = getBridgeHeight(interTickPos[0].getValue(), interTickPos[1].getValue(), getLayer());
        	// getBridgeHeight returns 0 when no matching bridge part exists, so a result of 0
        	// always falls back to terrain.
        	if(bridgeHeight != 0f){
        		hh = bridgeHeight;
        	}else{
        		hh = getTerrainHeight(interTickPos[0].getValue(), interTickPos[1].getValue());
        	}
        }else{
            hh = getTerrainHeight(interTickPos[0].getValue(), interTickPos[1].getValue());
        }
        
        if (isFloating && hh < 0.0f) {
            hh = 0.0f;
        } else if (hh < getSwimHeightModified()) {
            hh = getSwimHeightModified();
        }
        return hh;
    }

    /**
     * -10 as override means no extra bridge id is accepted.
     */
    private final void getTerrainNormal(float xPos, float yPos, float[] norm) {
    	getTerrainNormal(xPos, yPos, norm, -10);
    }
    
    /**
     * Prefers the surface normal of a bridge part under the point, if it belongs to the current,
     * remembered or override bridge id. Tiles are 4 units wide and found by truncating position /
     * 4; for example x 10.5 gives tile 2. With no matching bridge it falls back to the surface
     * terrain normal (layer >= 0) or the cave floor normal.
     */
    private final void getTerrainNormal(float xPos, float yPos, float[] norm, long overrideIsOnBridgeId) {
    	if((getBridgeId() > 0 || isStillOnBridge() || overrideIsOnBridgeId > 0) && cell != null){
    		BridgePartData bridgePart = cell.getBridgeAtSurfaceAt((int) (xPos / 4f), (int) (yPos / 4f));
    		if(bridgePart != null && (bridgePart.getBridgeId() == getBridgeId() || bridgePart.getBridgeId() == getIsStillOnBridgeBridgeID() || bridgePart.getBridgeId() == overrideIsOnBridgeId)){
    			bridgePart.getNormal(xPos, yPos, norm);
    			return;
    		} 
    	}
    	if (layer >= 0) {
            world.getNearTerrainBuffer().getRealNormal(xPos, yPos, norm);
        } else {
            world.getCaveBuffer().getNormal(xPos, yPos, norm);
        }
    }

    /**
     * Surface layers (layer >= 0) read interpolated terrain height; negative layers read the cave
     * floor.
     */
    private final float getTerrainHeight(float xPos, float yPos) {
        if (layer >= 0) {
            return world.getNearTerrainBuffer().getInterpolatedHeight(xPos, yPos);
        }
        return world.getCaveBuffer().getInterpolatedFloor(xPos, yPos);
    }

    /**
     * Order matters: the base class is told first, the volume is rebuilt from the model, then the
     * owning cell is notified so it can re-sort this mobile with its new bounds.
     */
    @Override
    protected final void updatePos() {
        posUpdated();
        setVolumeFromModel();
        if (cell != null) {
            cell.mobileMoved(this);
        }
    }

    /**
     * Only grounded creatures whose terrain data is loaded at their position get a forced
     * recompute on the next tick.
     */
    @Override
    public void touch() {
        if (isOnGround() && heightValid()) {
            positionSet = true;
        }
    }

    @Override
    public String getHoverName() {
        String desc = creature.getName().toString();
        // Items never get a health suffix; for example 50 percent health gives "Name (Wounded)".
        if (!isItem && percentHealth < 100.0f) {
            desc = desc + " (" + CreatureCellRenderable.getHurtingDesc(percentHealth) + ")";
        }
        return desc;
    }

    @Override
    public final void getHoverDescription(PickData pickData) {
        if (!creature.getHoverText().isEmpty()) {
            pickData.addText(creature.getHoverText());
        }
        // Kingdom ids 0 and -1 add no line. Otherwise the world's kingdom list is preferred, and
        // the fixed table in getKingdomDesc is used only when the id is missing from it.
        if (creature.getKingdomId() != (byte) 0 && creature.getKingdomId() != (byte) -1) {
            KingdomInfo kingdomInfo = world.getKingdomList().get(creature.getKingdomId());
            if (kingdomInfo != null) {
                pickData.addText(kingdomInfo.getName());
            } else {
                pickData.addText(getKingdomDesc(creature.getKingdomId()));
            }
        }

        // The first two lines pass the dev flag explicitly; the material, layer and LOD lines use
        // the single-argument addDevText.
        pickData.addDevText("model:" + creature.getModelName().toString(), world.getServerConnection().isDev());
        pickData.addDevText("url: " + getModelWrapper().getResourceUrl().toString(), world.getServerConnection().isDev());
        this.addTexturepathToDevText(pickData);
        byte materialId = creature.getMaterialId();
        pickData.addDevText("material (id):  " + MaterialUtilities.getMaterialString(materialId) + " (" + materialId + ")");
        pickData.addDevText("layer:        " + creature.getLayer());
        pickData.addDevText("LOD: " + currentLod);
    }

    /**
     * Thresholds are tested in rising severity, so the last one that matches wins. 85 gives
     * "Healthy", 84.9 "Hurt", 60 "Wounded", 34 "Bleeding" and 14 "Dying".
     */
    private final static String getHurtingDesc(float phealth) {
        String toRet = "Healthy";
        if (phealth < 85) {
            toRet = "Hurt";
        }
        if (phealth < 65) {
            toRet = "Wounded";
        }
        if (phealth < 35) {
            toRet = "Bleeding";
        }
        if (phealth < 15) {
            toRet = "Dying";
        }
        return toRet;
    }

    /**
     * Fixed names for ids -1 to 4; any other id gives "Unknown". Here it is reached only for ids
     * other than 0 and -1.
     */
    private final static String getKingdomDesc(byte kingdomId) {
        String toRet = "";
        switch (kingdomId) {
            case (byte) -1: {
                toRet = toRet + "Unknown";
                break;
            }
            case (byte) 0: {
                toRet = toRet + "No kingdom";
                break;
            }
            case (byte) 1: {
                toRet = toRet + "Jenn Kellon";
                break;
            }
            case (byte) 2: {
                toRet = toRet + "Mol Rehan";
                break;
            }
            case (byte) 3: {
                toRet = toRet + "Hots";
                break;
            }
            case (byte) 4: {
                toRet = toRet + "Freedom";
                break;
            }
            default: {
                toRet = toRet + "Unknown";
            }
        }

        return toRet;
    }

    /**
     * dx and dy are relative and are added to the current targets, rot is absolute, and an h of
     * exactly -3000 marks the creature as grounded.
     */
    public final void move(float dx, float dy, float h, float rot) {
        posTargets[3] = rot;
        if (world.getPlayer().isCarrierController() && world.getPlayer().getCarrierCreature() == this) {
            // I am controlling it, set rotation and let moveDOFtoTarget catch up
            return;
        }
        // Grounded state follows the height of every move call, so each airborne move must carry a
        // real height.
        setOnGround(h == -3000.0f);
        
        float oldHPos = posTargets[2];
        if (!isOnGround()) {
            posTargets[2] = h;
        } else {
            // Grounded creatures keep a height target of 0, because their real height is read from
            // terrain in gameTick.
            posTargets[2] = 0f; //hack only
        }
        
        // Lets gameTick re-read terrain height for grounded creatures even when they are not
        // otherwise recomputed.
        if(oldHPos != posTargets[2]){
        	hasHPosBeenMoved = true;
        }
        
        posTargets[0] += dx;
        posTargets[1] += dy;
        
        // Per-tick x/y step toward the new target
        float dofOld = interTickPos[0].getValue();
        // The x/y step per tick is one twenty-fourth of the distance from the current value to the
        // new target. For example, current x 100 and target 112 gives 0.5 per tick, until the
        // threshold or overshoot check in moveDOFtoTarget snaps it.
        float targetDiff = posTargets[0] - dofOld;
        targetMovementDiffX = 0.041666668f*targetDiff;
        dofOld = interTickPos[1].getValue();
        targetDiff = posTargets[1] - dofOld;
        targetMovementDiffY = 0.041666668f*targetDiff;
        
        // Forces gameTick into its update block on the next tick even if nothing moved last tick.
        targetChanged = true;
    }
    
    /**
     * Written by move and zeroed by the overshoot snap in moveDOFtoTarget; both are cleared when
     * either axis snaps.
     */
    private float targetMovementDiffX = 0f;
    private float targetMovementDiffY = 0f;

    /**
     * Advances one degree of freedom (0 x, 1 y, 2 height, 3 yaw, 4 pitch, 5 roll) toward its
     * target and returns whether its value changed. It also records per-axis state that the next
     * call compares against.
     */
    private final boolean moveDOFtoTarget(int dof, boolean isRotation, float factor) {
        boolean updated = false;
        float threshold = (isRotation ? TARGET_THRESHOLD_ROT : TARGET_THRESHOLD_TRANS);
        float dofOld = interTickPos[dof].getValue();
        float targetDiff = posTargets[dof] - dofOld;

        // Rotation differences are wrapped into [-180, 180) so turns take the short way. For
        // example, current 350 and target 10 gives -340, wrapped to +20.
        if (isRotation) {
            while (targetDiff < -180.f) {
                targetDiff += 360.0f;
            }
            while (targetDiff >= 180.0f) {
                targetDiff -= 360.0f;
            }
        }
        
       // Large differences are eased: x and y by the fixed step from move, others by difference /
       // factor. For example, a yaw difference of 20 with factor 24 turns 0.833 degrees this tick.
       if (Math.abs(targetDiff) > threshold) {
            // Shift toward target orientation
        	updated = true;
        	if(dof == 0){
        		interTickPos[dof].setValue(dofOld + targetMovementDiffX);
        	}else if(dof == 1){
        		interTickPos[dof].setValue(dofOld + targetMovementDiffY);
        	}else{
        		interTickPos[dof].setValue(dofOld + targetDiff/factor);
        	}
        	
        } else if (targetDiff != 0) {
            updated = true;
            interTickPos[dof].reallySetValue(posTargets[dof]);
        } else {
        	
            if (posUpdateLastTick[dof]) {
                // Already at target, but need to get back on the render grid
                interTickPos[dof].reallySetValue(dofOld);
            }
        }
        
        // For x and y with an unchanged target, a growing distance means the fixed step overshot.
        // Example: 0.3 left with a 0.5 step leaves -0.2, then the next step leaves -0.7. Since 0.7
        // > 0.2, it snaps and zeroes both steps.
        if((dof == 0 || dof == 1) && posTargets[dof] == oldPosTargets[dof]){
        	if(Math.abs(targetDiff) > Math.abs(oldTargetDiff[dof])){ // moving away from an unchanged target, snap to it
        		updated = true;
                interTickPos[dof].reallySetValue(posTargets[dof]);
                targetMovementDiffX = 0f;
                targetMovementDiffY = 0f;
        	}
        }
        
        // Stored for the overshoot test and for gameTick's decision whether to run the update
        // block next tick.
        oldTargetDiff[dof] = targetDiff;
        oldPosTargets[dof] = posTargets[dof];
        posUpdateLastTick[dof] = updated;		
        return updated;
    }

    /**
     * Forces one update pass and render-position commit on the next tick; cleared in that commit.
     */
    boolean calcHpos = false;

    public void setCalcHPos() {
        calcHpos = true;
    }

    /**
     * Per-tick update. It waits for loading, hands carried creatures to tickCarried, and otherwise
     * eases x, y and yaw. Height comes from bridge, air target or terrain, and floating objects
     * get wave roll. It then eases pitch/roll and commits the render position and walk speed.
     */
    @Override
    public void gameTick() {
        super.gameTick();

        // Mount items are updated on every tick, before the loading gate.
        if(getMountItems() != null){
        	getMountItems().updateItems();
        }

        positionUpdated = false;

        // Surface creatures wait for a loaded model and valid terrain at their position. Cave
        // creatures also wait for valid cave data, unless they are hitched or the connection is
        // dev.
        if (isLoading) {
            if (!isLoaded() || layer >= 0 && !world.getNearTerrainBuffer().isValid(interTickPos[0].getValue(), interTickPos[1].getValue())) {
                return;
            }
            if (layer < 0 && !hitched && !world.getCaveBuffer().isValid(interTickPos[0].getValue(), interTickPos[1].getValue()) && !world.getServerConnection().isDev()) {
                return;
            }
            isLoading = false;
            positionUpdated = true;
        }
        // Dev connections in caves recompute every tick.
        if(layer < 0 && world.getServerConnection().isDev()){
        	positionUpdated = true;
        }

        // The carried path is taken only while the carrier is above height 0, floats, or has
        // resolved its own height; otherwise this creature updates on its own.
        if (carrierCreature != null && (carrierCreature.interTickPos[2].getValue() != 0 || carrierCreature.isFloating || carrierCreature.hasHPosBeenUpdated())) {
        	tickCarried();
            return;
        }
        // The update block is skipped when nothing moved last tick and no flag asks for it.
        // Floating objects run it every tick so wave motion continues.
        if (posUpdateLastTick[0] || posUpdateLastTick[1] || posUpdateLastTick[2] || posUpdateLastTick[3] || posUpdateLastTick[4] || posUpdateLastTick[5]
                || targetChanged || positionUpdated || positionSet || isFloating || calcHpos) {

            float rateChangeFactor = isControlled() ? APPROACH_FACTOR_COMMANDED : APPROACH_FACTOR_FREE;

            positionUpdated |= moveDOFtoTarget(0, false, rateChangeFactor);
            positionUpdated |= moveDOFtoTarget(1, false, rateChangeFactor);
            // Yaw eases 2.4 times slower than height and tilt: factor 24 free, 7.2 commanded.
            positionUpdated |= moveDOFtoTarget(3, true, rateChangeFactor * 2.4f);

            // Bridge case. Controlled creatures ease height toward their target, while others snap
            // to the bridge surface. When no bridge is found under them, the remembered bridge is
            // dropped and air or terrain height is used.
            if (getBridgeId() > 0 || isStillOnBridge()) {
                // getValue(0) reads the value at interpolation 0, the same position the bridge and
                // terrain lookups below use.
                float xOld = interTickPos[0].getValue(0);
                float yOld = interTickPos[1].getValue(0);
                float bridgeHeight = getBridgeHeight(xOld, yOld, getLayer());
                if (isControlled()) {
                    positionUpdated |= moveDOFtoTarget(2, false, rateChangeFactor);
                    if(bridgeHeight == 0f){
                    	setStillOnBridge(false);
                    	setIsStillOnBridgeBridgeID(-10);
                    }
                } else if (bridgeHeight != 0f) {
                    interTickPos[2].setValue(bridgeHeight);
                } else{
                	setStillOnBridge(false);
                	setIsStillOnBridgeBridgeID(-10);
                	if (!isOnGround()) {
                		positionUpdated |= moveDOFtoTarget(2, false, rateChangeFactor);
                	} else{
                		float hNew = getTerrainHeight(xOld, yOld);
                		interTickPos[2].setValue(hNew);
                		positionUpdated = true;
                	}
                }
                getTerrainNormal(xOld, yOld, terrainNormal);
                setCreaturePitchRollTarget(terrainNormal);
                
            } else if (!isOnGround()) {
                positionUpdated |= moveDOFtoTarget(2, false, rateChangeFactor);
                setCreaturePitchRollTarget(upNormal);
            } else {
                // Grounded and not controlled: re-read terrain height whenever this tick moved or
                // a position was set. Then clamp floating objects to 0, or others to swim height,
                // with level tilt, or tilt to the slope otherwise.
                if ((positionUpdated || positionSet) && !isControlled()) {
                    // Reset height to ground at extremes
                    float hOld = interTickPos[2].getValue();
                    float xOld = interTickPos[0].getValue(0);
                    float yOld = interTickPos[1].getValue(0);
                    float hNew = getTerrainHeight(interTickPos[0].getValue(), interTickPos[1].getValue());
                    interTickPos[2].setValue(getTerrainHeight(xOld, yOld));
                    interTickPos[2].setValue(hNew);
                    hasHPosBeenUpdated = true;
                    // Floating objects sit at height 0 over water.
                    if (isFloating && hNew < 0.0f) {
                        interTickPos[2].reallySetValue(0.0f);
                        posTargets[4] = 0.0f;
                        posTargets[5] = 0.0f;
                    } else if (hNew < getSwimHeightModified()) {
                        interTickPos[2].reallySetValue(getSwimHeightModified());
                        posTargets[4] = 0.0f;
                        posTargets[5] = 0.0f;
                    } else if ((pitchModel || rollModel)) {
                        getTerrainNormal(xOld, yOld, terrainNormal);
                        setCreaturePitchRollTarget(terrainNormal);
                    }
                    if (interTickPos[2].getValue() != hOld) {
                        positionUpdated = true;
                    }
                } else if(hasHPosBeenMoved){
                	float xOld = interTickPos[0].getValue(0);
                    float yOld = interTickPos[1].getValue(0);
                    float hOld = interTickPos[2].getValue();
                    float hNew = getTerrainHeight(interTickPos[0].getValue(), interTickPos[1].getValue());
                    interTickPos[2].setValue(getTerrainHeight(xOld, yOld));
                    interTickPos[2].setValue(hNew);
                    if (interTickPos[2].getValue() != hOld) {
                        positionUpdated = true;
                    }
                }
            }

            hasHPosBeenMoved = false;

            // Wave roll for floating surface objects over water (terrain below 0). depthFactor is
            // depth - 1 clamped at -10, so depth -3 gives -4 and -20 gives -10. rotFactor is 1
            // when wind and heading are 90 degrees apart and 0 when aligned.
            if (isFloating && layer >= 0) {
                float depth = getTerrainHeight(interTickPos[0].getValue(), interTickPos[1].getValue());
                if (depth < 0.0f) {
                    float depthFactor = depth - 1.0f; // water depth
                    if (depthFactor < -10.0f) {
                        depthFactor = -10.0f;
                    }
                    float windFactor = Math.abs(world.getWeather().windForce); // wind strength
                    float delta = world.getWeather().windDir - (180.0f - getYawValue(1.0f));
                    float angleDiff = Math.abs(Math.min(360 - delta, delta));
                    float rotFactor = 1.0f - (Math.abs(90.0f - angleDiff) / 90.0f); // 90 degree angle is max rotFactor

                    // id % 234 shifts the wave phase so neighbouring objects do not rock in step.
                    int randomShift = (int) (getId() % 234L);
                    float speedFactor = 1.0f; // slow down waves for big ships
                    if (getModelWrapper().isLoaded()) {
                        // Wider models rock more slowly: sizeX 7 gives 1 / (0.5 + 1) = 0.667.
                        speedFactor = 1.0f / (0.5f + getModelWrapper().getBounds().getSizeX() / 7.f);
                    }
                    // Roll target oscillates as (0.1 + wind * depthFactor * rotFactor) *
                    // sin(seconds * speedFactor + shift), and pitch is held at 0.
                    posTargets[5] = (0.1f + windFactor * depthFactor * rotFactor) * (float) Math.sin(world.getSecondsPlayed() * speedFactor + randomShift);
                    posTargets[4] = 0.0f;

                }
            }

            // Pitch and roll are eased with factor 3 on every pass, so tilt changes take several
            // ticks.
            positionUpdated |= moveDOFtoTarget(4, true, 3.0f);
            positionUpdated |= moveDOFtoTarget(5, true, 3.0f);

            // Commits at interpolation 0, then updates volume and cell. positionUpdated is forced
            // true so prepareRender interpolates during the frames of this tick.
            if (positionUpdated || positionSet || calcHpos) {
            	calcHpos = false;
                setRenderPos(0.0f);
                updatePos();
                // Controlled creatures skip walk-speed calculation here.
                if (!isControlled()) {
                    calcWalkSpeed();
                }
                positionUpdated = true;
                positionSet = false;
                targetChanged = false;
            } else {
                // No movement this tick means zero walk speed.
                movementData.setWalkSpeed(0f);
            }
            // Carrier set but carried path not taken: the mount offset is still refreshed for
            // unhitched riders.
            if(getModelWrapper().isLoaded() && carrierCreature != null && !hitched){
                this.getMountOffset().calculateMountOffsetCreatureCell(this, carrierCreature);
            }
        }
    }

    /**
     * Uses this creature's own current and remembered bridge ids.
     */
    private float getBridgeHeight(float xPos, float yPos, int layer) {
        return getBridgeHeight(xPos, yPos, getBridgeId(), getIsStillOnBridgeBridgeID(), layer);
    }
    
    /**
     * Returns 0 when the tile's cell is not found, it has no bridge part, or the part belongs to
     * neither given bridge id; callers read 0 as "no bridge". Example: position (10.5, 17) is
     * looked up on tile (2, 4).
     */
    private float getBridgeHeight(float xPos, float yPos, long bridgeId, long isStillOnBridgeBridgeIDToUse, int layer) {
    	int tileX = (int) (xPos / 4.0f);
        int tileY = (int) (yPos / 4.0f);
        float bridgeHeight = 0f;
        Cell newCell = world.getCellRenderer().findCellFromTile(tileX, tileY, layer);
        if (newCell != null) {
            BridgePartData bridgePart = newCell.getBridgeAtSurfaceAt(tileX, tileY);
            if (bridgePart != null && (bridgePart.getBridgeId() == bridgeId || bridgePart.getBridgeId() == isStillOnBridgeBridgeIDToUse)) {
                bridgeHeight = bridgePart.getBridgeInterpolatedHeight(xPos, yPos);
            }
        }
        return bridgeHeight;
    }
    
    /**
     * Always looks at layer 0 and ignores bridge ids; returns null when no bridge part covers the
     * tile.
     */
    protected BridgeConstants.BridgeMaterial getBridgeMaterial(float xPos, float yPos) {
        int tileX = (int) (xPos / 4.0f);
        int tileY = (int) (yPos / 4.0f);
        Cell newCell = world.getCellRenderer().findCellFromTile(tileX, tileY, 0);
        if (newCell != null) {
            BridgePartData bridgePart = newCell.getBridgeAtSurfaceAt(tileX, tileY);
            if (bridgePart != null) {
                return bridgePart.getMaterial();
            }
        }
        return null;
    }
    
    /**
     * Places this creature relative to its carrier. The offsets are rotated by the carrier's roll,
     * pitch, then yaw + 90 degrees, and added to the carrier position. Height is then resolved for
     * hitched creatures, and both the absolute position and the offset from the carrier are
     * stored.
     */
    private void tickCarried() {
        interTickPos[0].getValue();
        interTickPos[1].getValue();
        float hOld = interTickPos[2].getValue();

        // Hitched creatures turn toward the carrier's yaw with the commanded factor; others keep
        // their own yaw target.
        float rateChangeFactor = hitched ? APPROACH_FACTOR_COMMANDED : APPROACH_FACTOR_FREE;
        if(hitched){
        	posTargets[3] = carrierCreature.getYawValue(1.0f);
        }
        positionUpdated |= moveDOFtoTarget(3, true, rateChangeFactor);

        float phi = (float) Math.toRadians(carrierCreature.interTickPos[3].getValue());
        float carrierX = carrierCreature.interTickPos[0].getValue();
        float carrierY = carrierCreature.interTickPos[1].getValue();
        float carrierH = carrierCreature.getFinalHPos();

        // Collada models recompute the mount offset and volume before the offsets are used below.
        if (carrierCreature != null && this.getModelWrapper().isCollada()) {
            this.getMountOffset().calculateMountOffsetCreatureCell(this, carrierCreature);
            setVolumeFromModel();
        }

        RenderVector hitchOffset = new RenderVector(offsets[0], offsets[1], offsets[2]);
        RenderVector hitchedPos = new RenderVector(carrierX, carrierY, carrierH);
        hitchOffset.rotateXsmallangle(Math.toRadians(carrierCreature.roll));
        hitchOffset.rotateYsmallangle(Math.toRadians(carrierCreature.pitch));
        hitchOffset.rotateZ(phi + (float) (Math.PI / 2));
        hitchedPos.add(hitchOffset);
        
        // Hitched height resolution. Where cave data is missing, it uses the carrier height plus
        // the offset. Otherwise it uses the bridge surface under the hitched point, else terrain
        // for grounded creatures, else the previous height.
        if (hitched) {
            if (layer < 0 && !world.getCaveBuffer().isValid(hitchedPos.getX(), hitchedPos.getY())) {
                hitchedPos.setZ(carrierH + offsets[2]);
            } else if (getBridgeId() <= 0 && !isStillOnBridge()){
            	float hitchedHOnBridge = 0f;
            	if(carrierCreature != null && (carrierCreature.getBridgeId() > 0 || carrierCreature.isStillOnBridge())){
            		
            		float carrierBridgeheight = getBridgeHeight(carrierCreature.getX(), carrierCreature.getY(), carrierCreature.getBridgeId(), carrierCreature.getIsStillOnBridgeBridgeID(), carrierCreature.getLayer());
                	if(carrierBridgeheight != 0f){
                		carrierH = carrierBridgeheight;
                	}
            		hitchedHOnBridge = getBridgeHeight(hitchedPos.getX(), hitchedPos.getY(), carrierCreature.getBridgeId(), carrierCreature.getIsStillOnBridgeBridgeID(), carrierCreature.getLayer());
            	}
                if(hitchedHOnBridge != 0f){
                	hitchedPos.setZ(hitchedHOnBridge + offsets[2]);
                }else if (isOnGround()) {
                    hitchedPos.setZ(getTerrainHeight(hitchedPos.getX(), hitchedPos.getY()) + offsets[2]);
                } else {
                    hitchedPos.setZ(hOld + offsets[2]);
                }
            } else {
            	
            	if(carrierCreature != null && (carrierCreature.getBridgeId() > 0 || carrierCreature.isStillOnBridge())){
                    float carrierBridgeheight = getBridgeHeight(carrierCreature.getX(), carrierCreature.getY(), carrierCreature.getBridgeId(), carrierCreature.getIsStillOnBridgeBridgeID(), carrierCreature.getLayer());
                    if(carrierBridgeheight != 0f){
                        carrierH = carrierBridgeheight;
                    }
            	}
            	float bridgeHeight = getBridgeHeight(hitchedPos.getX(), hitchedPos.getY(), getLayer());
                if(bridgeHeight != 0f){
                	hitchedPos.setZ(bridgeHeight + offsets[2]);
                }else{
                	if (isOnGround()) {
                        hitchedPos.setZ(getTerrainHeight(hitchedPos.getX(), hitchedPos.getY()) + offsets[2]);
                    } else {
                        hitchedPos.setZ(hOld + offsets[2]);
                    }
                    setStillOnBridge(false);
                    setIsStillOnBridgeBridgeID(-10);
                }
            }
        }

        float xNew = hitchedPos.getX();
        float yNew = hitchedPos.getY();
        float hNew = hitchedPos.getZ();

        // Set unconditionally, so the commit block below always runs for carried creatures.
        positionUpdated = true;
        // Passing the carrier's bridge id lets the normal come from the carrier's bridge when the
        // hitched point is on it.
        if (hitched && (pitchModel || rollModel)) {
        	long carrierBridgeId = -10;
        	if(carrierCreature != null && carrierCreature.getBridgeId() > 0){
        		carrierBridgeId = carrierCreature.getBridgeId();
        	}
            getTerrainNormal(hitchedPos.getX(), hitchedPos.getY(), terrainNormal, carrierBridgeId);
            setCreaturePitchRollTarget(terrainNormal);
        }

        if (hitched) {
            if (pitchModel) {
                positionUpdated |= moveDOFtoTarget(4, true, 3.0f);
            }
            if (rollModel) {
                positionUpdated |= moveDOFtoTarget(5, true, 3.0f);
            }
        }

        // Stores the absolute position plus the offset from the carrier, using carrierH as
        // possibly replaced above. setRenderPos rebuilds x and y from that offset, and height too
        // when not hitched.
        if (positionUpdated || positionSet) {
            positionSet = false;
            positionUpdated = true;
            interTickPos[0].setValue(xNew);
            interTickPos[1].setValue(yNew);
            interTickPos[2].setValue(hNew);
            if (hitched) {
            	calcWalkSpeed();
            }
            hitchedPos.subtract(carrierX, carrierY, carrierH);
            interTickOffset[0].setValue(hitchedPos.getX());
            interTickOffset[1].setValue(hitchedPos.getY());
            interTickOffset[2].setValue(hitchedPos.getZ());
            setRenderPos(0.0f);
            updatePos();
        }
    }

    @Override
    protected void prepareRender() {
        if ((positionUpdated || positionSet) && !isLoading) {
            setRenderPos(world.getTickFraction());
        }
        super.prepareRender();
    }

    @Override
    public void preparePick() {
        // Do nothing.. use prepare render
    }

    /**
     * True when the height source for this layer has data at the current position.
     */
    private final boolean heightValid() {
        if (layer >= 0 && world.getNearTerrainBuffer().isValid(interTickPos[0].getValue(), interTickPos[1].getValue())) {
            return true;
        }
        if (layer < 0 && world.getCaveBuffer().isValid(interTickPos[0].getValue(), interTickPos[1].getValue())) {
            return true;
        }
        return false;
    }

    /**
     * -3000 marks grounded. Airborne heights are applied at once, while grounded height is applied
     * only if terrain is loaded; otherwise touch or gameTick sets it later.
     */
    public final void setHPosImmediately(float newH) {
        setOnGround(newH == -3000.0f);
    	if (!isOnGround()) {
            posTargets[2] = newH;
            interTickPos[2].reallySetValue(newH);
            positionSet = true;
        } else if (heightValid()) {
            interTickPos[2].reallySetValue(getFinalHPos());
            positionSet = true;
        }
    }

    /**
     * Setting both target and current value skips easing, so the creature faces the new direction
     * at once.
     */
    public final void setRotImmediately(float newrot) {
        posTargets[3] = newrot;
        interTickPos[3].reallySetValue(newrot);
        positionSet = true;
    }

    /**
     * Unless forced to ground, the creature counts as grounded when newH is -3000 or exactly
     * equals the terrain or cave height there. smooth uses setValue and clamps heights at or below
     * swim level up to it; the other branch uses reallySetValue and no clamp. The height target
     * always ends equal to the resulting height.
     */
    public final void setPosImmediately(float newX, float newY, float newH, boolean smooth, boolean setOnGround) {
    	if(!setOnGround){
    		float terrainHeight = 0f;
        	if(this.getLayer() < 0){
        		 terrainHeight = world.getCaveBuffer().getInterpolatedFloor(newX, newY);
        	}else{
        		 terrainHeight = world.getNearTerrainBuffer().getInterpolatedHeight(newX, newY);
        	}
        	if(newH == -3000.0f){
        		setOnGround(true);
        	}else if(newH == terrainHeight){
        		setOnGround(true);
        	}else{
        		setOnGround(false);
        	}
    	}else{
    		setOnGround(true);
    	}
    	
    	posTargets[0] = newX;
        posTargets[1] = newY;
        if (smooth) {
            interTickPos[0].setValue(newX);
            interTickPos[1].setValue(newY);
            if(isOnGround() && !setOnGround){
            	if (heightValid()) {
            		interTickPos[2].setValue(getFinalHPos());
            	}
            }else{
            	if(newH <= getSwimHeightModified()){
                    interTickPos[2].setValue(getSwimHeightModified());
            	}else{
                    interTickPos[2].setValue(newH);
            	}
            }
            // Marks x, y and height as moved so the next gameTick runs its update block.
            posUpdateLastTick[0] = true;
            posUpdateLastTick[1] = true;
            posUpdateLastTick[2] = true;
            calcWalkSpeed();
        } else {
            interTickPos[0].reallySetValue(newX);
            interTickPos[1].reallySetValue(newY);
            if(isOnGround() && !setOnGround){
            	 if (heightValid()) {
            		 interTickPos[2].reallySetValue(getFinalHPos());
            	 }
            }else{
            	 interTickPos[2].reallySetValue(newH);
            }
            
        }
        
        posTargets[2] = interTickPos[2].getValue();
        
        // Grounded non-floating tilting models get their slope target immediately.
        if (isOnGround() && !isFloating && (pitchModel || rollModel)) {
            getTerrainNormal(interTickPos[0].getValue(0.0f), interTickPos[1].getValue(0.0f), terrainNormal);
            setCreaturePitchRollTarget(terrainNormal);
        }
        
        positionSet = true;
    }

    /**
     * With a carrier, x and y come from the carrier plus the stored offset, and height too unless
     * hitched. Hitched creatures use their own resolved height so they follow the ground.
     */
    protected final void setRenderPos(float alpha) {
        if (carrierCreature != null) {
            setX(carrierCreature.interTickPos[0].getValue(alpha) + interTickOffset[0].getValue(alpha));
            setY(carrierCreature.interTickPos[1].getValue(alpha) + interTickOffset[1].getValue(alpha));
            if (hitched) {
                setH(interTickPos[2].getValue(alpha));
            } else {//moved or floating
                setH(carrierCreature.interTickPos[2].getValue(alpha) + interTickOffset[2].getValue(alpha));
            }
        } else {
            setX(interTickPos[0].getValue(alpha));
            setY(interTickPos[1].getValue(alpha));
            setH(interTickPos[2].getValue(alpha));
        }
        setRot(interTickPos[3].getValue(alpha));
        setPitch(interTickPos[4].getValue(alpha));
        setRoll(interTickPos[5].getValue(alpha));
    }

    /**
     * Projects the normal onto the XZ and YZ planes and takes each one's angle from vertical, then
     * shares those angles between pitch and roll by the cosine of yaw. Example: yaw 270 gives
     * weights 1 and 0, so pitch = -sign(nx) * angleX and roll = -sign(ny) * angleY. Targets of 90
     * degrees or more are zeroed, and a flat normal (0,0,1) gives 0.
     */
    private final void setCreaturePitchRollTarget(float[] normal) {
        if (shouldRotatePlayerBodyMounted() == false) {
            posTargets[4] = 0;
            posTargets[5] = 0;
            return;
        }
        float startRot = interTickPos[3].getValue(0.0f);
        RenderVector calcNormal = new RenderVector();
        float cosangleX = RenderVector.dotProduct(calcNormal.set(normal[0], 0.0f, normal[2]).normalize(), new RenderVector(0.0f, 0.0f, 1.0f));
        float angleX = (float) Math.toDegrees(Math.acos(cosangleX));
        float cosangleY = RenderVector.dotProduct(calcNormal.set(0.0f, normal[1], normal[2]).normalize(), new RenderVector(0.0f, 0.0f, 1.0f));
        float angleY = (float) Math.toDegrees(Math.acos(cosangleY));
        float xModelRotAmount = (float) Math.cos(Math.toRadians(startRot - 270.0f));
        float yModelRotAmount = (float) Math.cos(Math.toRadians(startRot - 180.0f));
        if (pitchModel) {
            float pitchTarget = -Math.signum(normal[0]) * angleX * xModelRotAmount - Math.signum(normal[1]) * angleY * yModelRotAmount;
            if (Math.abs(pitchTarget) < 90) {
                posTargets[4] = pitchTarget;
                pitchOriginal = pitchTarget;
            } else {
                posTargets[4] = 0;
                pitchOriginal = 0;
            }
        }
        if (rollModel) {
            float rollTarget = Math.signum(normal[0]) * angleX * yModelRotAmount - Math.signum(normal[1]) * angleY * xModelRotAmount;
            if (Math.abs(rollTarget) < 90) {
                posTargets[5] = rollTarget;
                rollOriginal = rollTarget;
            } else {
                posTargets[5] = 0;
                rollOriginal = 0;
            }
        }
    }

    @Override
    public boolean wantNewModelCopy() {
        return false;
    }

    @Override
    public final void modelLoaded(ModelResourceWrapper loadedModel) {
        super.modelLoaded(loadedModel);
        positionSet = true;
        movementData.setWalkAnim(getModelWrapper().getAnimation("walk"));
        movementData.setRunAnim(getModelWrapper().getAnimation("run"));
        movementData.setRidingAnim(getModelWrapper().getAnimation("ride"));
        movementData.setSwimAnim(getModelWrapper().getAnimation("swim"));
        movementData.setSwimBackwardsAnim(getModelWrapper().getAnimation("swimBackwards"));
        movementData.setFootstepType(MovementSound.MovementType.WALK);

        if (movementData.getWalkAnim() == null) {
            movementData.setWalkAnim(getModelWrapper().getAnimation("wheel"));
            movementData.setFootstepType(MovementSound.MovementType.ROLL);
            if (movementData.getWalkAnim() == null) {
                movementData.setWalkAnim(getModelWrapper().getAnimation("sail"));
                movementData.setFootstepType(MovementSound.MovementType.FLOAT);
            }
        }
        setIdleAnimation(getModelWrapper().getAnimation("idle"));
        setIdleSwimAnimation(getModelWrapper().getAnimation("idleSwim"));
        
        readyAnim = getModelWrapper().getAnimation("ready");

        // Recomputes tilt eligibility now that real bounds exist.
        if (posTargets != null) {
            determineCreatureRotType();
        }

        if (loadedModel.isCollada()) {
            ColladaModelData modelData = (ColladaModelData) loadedModel.getModelData();
            // Extra idle animations are named by index only when no list exists yet; 3 extras give
            // "idle0", "idle1", "idle2".
            if (this.getIdleAnimationList() == null && modelData.getModel().getNumberOfExtraIdleAnimations() != 0) {
                this.setIdleAnimationList(new String[modelData.getModel().getNumberOfExtraIdleAnimations()]);
                for (int i = 0; i < this.getIdleAnimationList().length; i++) {
                    this.getIdleAnimationList()[i] = "idle" + i;
                }
            }
            if (loadedModel.hasAnimation()) {
                ColladaAnimationHandler.getInstance().addToSynchQue(this);
                initializeAnimationEffects(modelData.getModel());
            }
            // Swim height, the walk-speed cap and offset scale come from the Collada model;
            // non-Collada models keep their previous values.
            if (modelData.getModel() != null) {
                setSwimHeight(modelData.getModel().getSwimHeight());
                this.maxMovementAnimationSpeed = modelData.getModel().getMaxMovementAnimationSpeed();
                setOffsetScale(modelData.getModel().getOffsetScale());
            }
        }
        initializeAnimationOffset = true;
        checkForMaxLod(loadedModel);
    }

    /**
     * Models longer than tall may pitch and models wider than tall may roll, but anything taller
     * than 35 never tilts. Example bounds 2 high, 6 long, 1 wide: pitch only. Axes that cannot
     * tilt have their targets zeroed.
     */
    private final void determineCreatureRotType() {
        Volume bounds = getModelWrapper().getBounds();
        float height = Math.abs(bounds.h1 - bounds.h0);
        float width = Math.abs(bounds.x1 - bounds.x0);
        float length = Math.abs(bounds.y1 - bounds.y0);
        pitchModel = false;
        rollModel = false;
        if (length > height) {
            pitchModel = true;
        }
        if (width > height) {
            rollModel = true;
        }
        if (height > 35) {
            pitchModel = false;
            rollModel = false;
        }

        if (!rollModel) {
            posTargets[5] = 0;
        }
        if (!pitchModel) {
            posTargets[4] = 0;
        }
    }
    /**
     * Reused vectors so calcWalkSpeed allocates nothing per tick.
     */
    private final RenderVector heading = new RenderVector(0.0f, 1.0f, 0.0f);
    private final RenderVector vel = new RenderVector(0.0f, 0.0f, 0.0f);

    /**
     * Splits this tick's x/y movement into a forward part (along yaw) and a sideways part. The
     * signed forward speed is kept unless the sideways part is larger, in which case its magnitude
     * is used. Example: forward -0.2, strafe 0.1 gives -0.2; forward 0.1, strafe -0.3 gives 0.3.
     */
    private final void calcWalkSpeed() {
        vel.set(interTickPos[0].getDelta(), interTickPos[1].getDelta(), 0.0f);
        heading.set(0.0f, 1.0f, 0.0f);
        heading.rotateZ(Math.toRadians(interTickPos[3].getValue()));
        float targetSpeed = RenderVector.dotProduct(vel, heading);
        heading.set(1.0f, 0.0f, 0.0f);
        heading.rotateZ(Math.toRadians(interTickPos[3].getValue()));
        float strafeSpeed = RenderVector.dotProduct(vel, heading);
        float maxSpeed = targetSpeed;
        if (Math.abs(strafeSpeed) > Math.abs(targetSpeed)) {
            maxSpeed = Math.abs(strafeSpeed);
        }

        movementData.setWalkSpeed(maxSpeed);
        float walkTime = this.getCappedWalkTime(this.movementData.getWalkSpeed());
        this.movementData.getWalkTime().add(walkTime);
        
        this.calculateVelocity(targetSpeed);
    }
    
    /**
     * Walk time advances by half the speed, capped at half the model's maximum when one is set.
     * Example: cap 0.4 and speed 0.5 give 0.2.
     */
    private float getCappedWalkTime(float walkSpeed) {
        if ((this.maxMovementAnimationSpeed != -1.0f) && (walkSpeed >= this.maxMovementAnimationSpeed)) {
            return this.maxMovementAnimationSpeed * 0.5f;
        }
        else {
            return walkSpeed * 0.5f;
        }
    }

    private final float acceleration = 0.002f;
    
    /**
     * Moves the stored velocity toward |targetSpeed| by 0.002 per call, and sets it to targetSpeed
     * once within one step. For example, 0.01 toward 0.05 becomes 0.012. Any negative result, as
     * from a backward target, is stored as 0.
     */
    private void calculateVelocity(float targetSpeed) {
        float velocity = this.movementData.getVelocity();
        if (velocity < Math.abs(targetSpeed)) {
            if ((velocity + acceleration) >= Math.abs(targetSpeed))
                velocity = targetSpeed;
            else
                velocity = velocity + acceleration;
        }
        else if (velocity > Math.abs(targetSpeed)) {
            if ((velocity - acceleration) <= Math.abs(targetSpeed))
                velocity = targetSpeed;
            else
                velocity = velocity - acceleration;
        }
        
        if (velocity < 0.0f) {
            velocity = 0.0f;
        }

        this.movementData.setVelocvity(velocity);
    }

    public final void setHoverText(String hoverText) {
        creature.setHoverText(hoverText);
    }

    /**
     * Changes only the name; the model stays loaded.
     */
    public final void rename(String name) {
        creature.renameNameOnly(name);
    }
    
    /**
     * Full rename also reloads the model under the possibly new model name.
     */
    public final void rename(String name, String modelName, byte materialId) {
        creature.rename(name, modelName, materialId);
        this.changeModel(creature.getModelName());
    }
    
    public final void changeModelName(String modelName) {
        creature.setModelName(modelName);
        this.changeModel(creature.getModelName());
    }
    
    public final void setAttitude(int newAttitude) {
        attitude = newAttitude;
    }

    
    @Override
    public final Color getOutlineColor() {
        // While the player's spell effects include type 43, attitudes 0, 1, 2, 4, 5 and 7 show one
        // of four outline colours at random. The seed is the 3-second time bucket plus the id, so
        // the colour holds for about three seconds and differs per creature.
        if (world.getPlayer().getSpelleffectSet().containsSpellEffectType((byte) 43)) {
            Random r = new Random((System.currentTimeMillis() / 3000) + getId());
            r.nextInt();
            switch (attitude) {
                case 0:
                case 1:
                case 2:
                case 4:
                case 5:
                case 7: {
                    switch (r.nextInt(4)) {
                        case 0: {
                            return OutlineColors.ALLY;
                        }
                        case 1: {
                            return OutlineColors.FRIEND;
                        }
                        case 2: {
                            return OutlineColors.HOSTILE;
                        }
                        case 3: {
                            return OutlineColors.NEUTRAL;
                        }
                    }
                }
            }
        }

        // Attitude 0 and any code not listed fall through to neutral.
        switch (attitude) {
            case 1: { // Friendly
                return OutlineColors.ALLY;
            }
            case 2: { // Hostile
                return OutlineColors.HOSTILE;
            }
            case 3: { // GM
                return OutlineColors.GM;
            }
            case 4: { // Aggro
                return OutlineColors.HOSTILE;
            }
            case 5: { // Own animal
                return OutlineColors.ALLY;
            }
            case 6: { // Dev
                return OutlineColors.DEV;
            }
            case 7: { // Friend
                return OutlineColors.FRIEND;
            }
        }
        // Creature is neutral to you
        return OutlineColors.NEUTRAL;
    }

    @Override
    public final long getId() {
        return creature.getId();
    }

    public final void setItem(boolean isItem) {
        this.isItem = isItem;
    }

    @Override
    public final int getLayer() {
        return creature.getLayer();
    }

    /**
     * The layer field is always overwritten, but the creature data and the cell renderer are only
     * updated when the layer actually changed.
     */
    @Override
    public final void setLayer(int newLayer) {
        this.layer = newLayer;
        if (creature.getLayer() != layer) {
            creature.setLayer(layer);
            world.getCellRenderer().layerChanged(this);
            updatePos();
        }
    }

    public final void setPercentHealth(float percentHealth) {
        this.percentHealth = percentHealth;
    }

    /**
     * Carried creatures report the carrier's interpolated position plus their own offset, matching
     * setRenderPos.
     */
    @Override
    public final float getXPosValue(float interpolation) {
        if (carrierCreature != null) {
            return carrierCreature.interTickPos[0].getValue(interpolation) + interTickOffset[0].getValue(interpolation);
        }
        return interTickPos[0].getValue(interpolation);
    }

    @Override
    public final float getYPosValue(float interpolation) {
        if (carrierCreature != null) {
            return carrierCreature.interTickPos[1].getValue(interpolation) + interTickOffset[1].getValue(interpolation);
        }
        return interTickPos[1].getValue(interpolation);
    }

    @Override
    public final float getHPosValue(float interpolation) {
        if (carrierCreature != null) {
            return carrierCreature.interTickPos[2].getValue(interpolation) + interTickOffset[2].getValue(interpolation);
        }
        return interTickPos[2].getValue(interpolation);
    }

    public final float getYawValue(float interpolation) {
        return interTickPos[3].getValue(interpolation);
    }

    public final static float normalizeAngle(float angle) {
        return MovementChecker.normalizeAngle(angle);
    }

    /**
     * Items match when mask bit 0x0200 is set, other creatures when bit 0x1000 is set.
     */
    @Override
    public boolean targetMatches(int targetMask) {
        if (isItem) {
            return ((targetMask & 0x0200) != 0);
        } else {
            return ((targetMask & 0x1000) != 0);
        }
    }

    @Override
    public final String toString() {
        return creature.getName().toString();
    }

    /**
     * Attitudes 0, 1, 3, 5, 6 and 7 count as friendly; 2, 4 and any other code do not.
     */
    public boolean isFriend() {
        if (attitude == 1 || attitude == 7 || attitude == 6 || attitude == 3 || attitude == 5 || attitude == 0) {
            return true;
        }
        return false;
    }

    public PlayerArmorEquipement getEquippedArmor() {
        return this.equippedArmor;
    }
    
    @Override
    public AnimationData getAnimation(String name) {
        if(this.getModelWrapper() != null)
            return this.getModelWrapper().getAnimation(name);
        return null;
    }
    
    /**
     * Looks up a ready animation named after the fight stance, plus a weapon suffix for players. A
     * Collada one is looped with sound while a target exists; without a target it falls back to
     * idle. Otherwise the model's plain "ready" animation is used. Returns true only when a ready
     * animation was applied this call.
     */
    @Override
    public boolean setReadyAnimation() {
        String readyAnimationName = getStanceAnimationMapping(this.getCurrentFightStance());
        
        if(this instanceof PlayerCellRenderable) {
            readyAnimationName += ((PlayerCellRenderable)this).getWeaponSuffix();
        }

        AnimationData currentReadyAnimation = this.getAnimation(readyAnimationName);
        if(currentReadyAnimation != null && (currentReadyAnimation instanceof ColladaAnimation)) {
            if(this.blendReadyStance) {
                this.blendReadyStance = false;
            }
            if(this.hasTarget) {
                currentReadyAnimation.addToModel();
                if(!this.getRemoveWhenDeadAnimIsDone()) {
                    ColladaAnimation readyAnimation = (ColladaAnimation)currentReadyAnimation;
                    // Blends from the previous ready or idle animation when switching to a
                    // different one.
                    if(this.getCurrentReadyOrIdleAnimation() != null && this.getCurrentReadyOrIdleAnimation() != readyAnimation) {
                        this.getCurrentReadyOrIdleAnimation().setBlending(readyAnimation.getName());
                    }
                    this.setCurrentReadyOrIdleAnimation(readyAnimation);
                    if(this.soundSource == null) {
                        this.soundSource = new MovableSoundSource(this.getXPos(), this.getYPos(), this.getHPos());
                    }
                    else {
                        this.soundSource.setPosition(this.getXPos(), this.getYPos(), this.getHPos());
                    }

                    // Distance from the player is measured once and reused for later animation
                    // sounds.
                    if(!this.haveUpdatedPlayerLenght) {
                        this.distanceFromPlayer = this.getFastLengthFromPlayer();
                        this.haveUpdatedPlayerLenght = true;
                    }
                    readyAnimation.applyLoopingWithAnimationSound(this.getWorld(), this.soundSource, 0.0f, this.distanceFromPlayer);
                    return true;
                }
                else {
                    this.resetIdleAnimationSwitch();
                    return false;
                }
            }
            else {
                if(this.getCurrentReadyOrIdleAnimation() != this.getIdleAnimation())
                    this.resetIdleAnimationSwitch();
                return false;
            }
        }
        else if(this.readyAnim != null && this.hasTarget && (this.readyAnim instanceof ColladaAnimation)) {
            // Fallback to the model's generic "ready" animation; idle switching is reset first.
            this.resetIdleAnimationSwitch();
            if(!this.getRemoveWhenDeadAnimIsDone()) {
                ColladaAnimation readyAnimation = (ColladaAnimation)this.readyAnim;
                readyAnimation.applyLooping(0.0f);
                return true;
            }
            return false;
        }
        else if(this.readyAnim != null && this.hasTarget) {
            this.readyAnim.apply(this.world.getSecondsPlayed() - (int)this.world.getSecondsPlayed());
            return true;
        }
        return false;
    }

    /**
     * Any call, even with an unchanged value, asks setReadyAnimation to blend.
     */
    public void setHasTarget(boolean hasTarget) {
        this.hasTarget = hasTarget;
        this.blendReadyStance = true;
    }
    
    public boolean hasTarget() {
        return this.hasTarget;
    }
    
    public void setKingdomId(byte newKingdomId) {
        this.creature.setKingdom(newKingdomId);
    }

    public byte getKingdomId() {
        return this.creature.getKingdomId();
    }

    public byte getBloodKingdomId() {
        return this.creature.getBloodKingdom();
    }

    @Override
    protected int getRarity() {
        return creature.getRarity();
    }

    @Override
    public final void setRarity(byte newRarity) {
        creature.setRarity(newRarity);
    }
    
    public void setCurrentFightStance(int currentFightStance) {
        this.currentFightStance = currentFightStance;
    }
    
    public int getCurrentFightStance() {
        return this.currentFightStance;
    }
    
    @Override
    public void renderAttachedNulls(Queue queue) {
        this.renderNullAttachedModels(queue, this.renderModel, null, ModelRenderMode.RENDER_NORMAL);
    }
    
    @Override
    public List<SubPickableUnit> getSubPickableUnitList() {
        return null;
    }
    
    public float getPercentHealth() {
        return this.percentHealth;
    }
    
    public boolean isItem() {
        return this.isItem;
    }

	public boolean hasHPosBeenUpdated() {
		return hasHPosBeenUpdated;
	}
	
	/**
	 * Swim height scaled by the model's height scale; swim height -1 at scale 1.5 gives -1.5.
	 */
	@Override
	public float getSwimHeightModified() {
		float scale = this.getHScale();
		return this.getSwimHeight() * scale;
	}

	public long getBridgeId() {
		return this.creature.getBridgeId();
	}

	/**
	 * Leaving a bridge (positive id to zero or less) remembers the old id, so height and normal
	 * lookups keep using that bridge until its height reads 0.
	 */
	public void setBridgeId(long bridgeId) {
		if(this.creature.getBridgeId() > 0 && bridgeId <= 0){
			setStillOnBridge(true);
			setIsStillOnBridgeBridgeID(this.creature.getBridgeId());
		}
		this.creature.setBridgeId(bridgeId);
	}
	
	 /**
	  * Icon is looked up by "icon." followed by the model name.
	  */
	 @Override
     public Texture getIconTexture() {
         return ResourceTextureLoader.getNearestTexture("icon."+creature.getModelName().toString());
     }

     @Override
     public short getIconId() {
         return -1;
     }

	public boolean isStillOnBridge() {
		return isStillOnBridge;
	}

	public void setStillOnBridge(boolean isStillOnBridge) {
		this.isStillOnBridge = isStillOnBridge;
	}

	/**
	 * Controlled creatures use the commanded approach factor, ease height on bridges, and skip
	 * ground snapping and walk-speed calculation in gameTick.
	 */
	public boolean isControlled() {
		return isControlled;
	}

	public void setControlled(boolean isControlled) {
		this.isControlled = isControlled;
	}

	public long getIsStillOnBridgeBridgeID() {
		return isStillOnBridgeBridgeID;
	}

	public void setIsStillOnBridgeBridgeID(long isStillOnBridgeBridgeID) {
		this.isStillOnBridgeBridgeID = isStillOnBridgeBridgeID;
	}

}// class CreatureCellRenderable
