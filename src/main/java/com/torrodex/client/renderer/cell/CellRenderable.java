/*
 * Base class for renderables that live in a cell. It holds position and layer, and turns numeric
 * effect codes into lights, fires and one-shot effects registered with the static world's renderer
 * and light managers. It also chooses each call's animation: queued action tasks first, then
 * movement, ready, and idle with occasional random extra idles or a swim idle. Distance helpers
 * feed sound range, LOD choice and animation points, and models attached to named nulls draw at
 * those nulls' current transforms. The static world must be set before any of this runs, and
 * playAnimation only queues tasks that applyAnim consumes.
 */
package com.torrodex.client.renderer.cell;

import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.OutlineColors;
import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.PickableUnit;
import com.torrodex.client.renderer.RenderVector;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.effects.CustomParticleEffect;
import com.torrodex.client.renderer.effects.CustomParticleEffectInfo;
import com.torrodex.client.renderer.effects.CustomParticleEffectXml;
import com.torrodex.client.renderer.effects.FireEffect;
import com.torrodex.client.renderer.effects.Heal;
import com.torrodex.client.renderer.effects.IceRing;
import com.torrodex.client.renderer.effects.MushroomRing;
import com.torrodex.client.renderer.effects.ScornOfLibila;
import com.torrodex.client.renderer.effects.Smite;
import com.torrodex.client.renderer.effects.TorchFlame;
import com.torrodex.client.renderer.model.AnimationData;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.renderer.model.collada.AbstractColladaModelData;
import com.torrodex.client.renderer.model.collada.ColladaAnimationHandler;
import com.torrodex.client.renderer.model.collada.ColladaModelData;
import com.torrodex.client.renderer.model.collada.animation.ColladaAnimation;
import com.torrodex.client.renderer.model.collada.importer.ColladaGeometry;
import com.torrodex.client.renderer.model.collada.importer.ColladaModel;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;
import com.torrodex.client.renderer.model.collada.material.ColladaMaterial;
import com.torrodex.client.renderer.model.collada.math.Matrix3f;
import com.torrodex.client.renderer.model.collada.math.Matrix4f;
import com.torrodex.client.renderer.model.collada.math.Quaternion;
import com.torrodex.client.resources.ResourceUrl;
import com.torrodex.client.resources.textures.ResourceTexture;
import com.torrodex.client.sound.MovableSoundSource;
import com.torrodex.math.Vector;
import com.torrodex.math.Vector3f;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A CellRenderable is any renderable that, conceptually, exists within a<br>
 * <br>
 * well-known Cell:<br>
 * <ol>
 * <li>Trees
 * <li>Bushes
 * <li>Foundations
 * <li>Walls
 * <li>Players
 * <li>Creatures
 * <li>Static items
 * <li>Dynamic items (carts, sedans, etc)
 * <li>Carried items (items being held)
 * <li>etc
 * </ol>
 * <br>
 * Of course, not all renderables therefore need to be extensions of this.<br>
 * <br>
 * Some renderables are purely environments, regard only the terrain surface,<br>
 * and therefore are never added to, or held by, individual cells.
 */
public abstract class CellRenderable implements PickableUnit {
    /**
     * Used for idle animation failures and for particle effects missing from the custom effect
     * list.
     */
    private static final Logger logger = Logger.getLogger(CellRenderable.class.getName());

    /**
     * setPos takes these as x, h, y, so h is the height coordinate and y the second ground axis;
     * the distance helpers read them the same way.
     */
    private float xPos, yPos, hPos;
    /**
     * Selects which light manager receives this renderable's lights; getSquaredLengthFromPlayer
     * treats layer -1 as cave and reads the cave floor for a zero height.
     */
    private int layer = 0;
    /**
     * The layer held before the last real change, kept so layerChanged can take the light off the
     * previous layer's manager.
     */
    private int oldLayer = 0;
    /**
     * Reference orientation that animatePitchRoll scales by its factor; the pitch and roll fields
     * it writes are declared on the subclasses.
     */
    protected float pitchOriginal;
    protected float rollOriginal;
    /**
     * Set by subclasses; this class only returns them through the getters.
     */
    protected float approximateDiameter;	
    protected float approximateUnmodifiedDiameter;
    
    
    /**
     * Phase offset for idle animations, drawn on the first idle apply: a fraction in [0, 1) for
     * Collada idles, or a whole number from 0 to 99 subtracted from played seconds for other
     * idles.
     */
    private float animationOffset = 0.0f;
    /**
     * While true, the next idle apply draws a new offset and, for Collada idles, a new first delay
     * before an extra idle animation plays.
     */
    protected boolean initializeAnimationOffset = true;
    /**
     * When set, setPos reports each move to this cell.
     */
    protected Cell cell;
    private final Volume volume = new Volume();
    /**
     * Half-size of the cube and radius of the sphere that isPickClose tests against.
     */
    private static final float NICE_PICK_DISTANCE = 8.0f;
    /**
     * Shared by all renderables. It must be set through init or setWorld before effects,
     * animations or distance helpers run, because they dereference it without a null check.
     */
    public static World world;
    private AnimationData idleAnim;
    private AnimationData idleSwimAnim;
    /**
     * Names of occasional extra idle animations; null turns the feature off, and null entries are
     * skipped when drawn.
     */
    private String[] extraIdleAnimationNames;
    
    /**
     * Prints each playAnimation request, and only on a dev server connection.
     */
    public static boolean logAnims = false;
    /**
     * Queued animation tasks keyed by full animation name, so queuing a name that is already
     * present replaces its task; applyAnim walks these values on each call.
     */
    private final ConcurrentHashMap<String, AnimationTask> activeAnimations = new ConcurrentHashMap<>();
    /**
     * Static and shared by all renderables: for each model URL, the animation names already
     * reported missing, so each missing name is printed once per model.
     */
    private static final Map<ResourceUrl, Set<String>> missingAnimations = new HashMap<>();
    private boolean transparent = false;
    private float transparencyAlpha = 0.0f;
    /**
     * Comes from the second byte of effect type 2 or from setTransparency; this class only stores
     * and returns it.
     */
    private int transparencyType = 0;
    /**
     * Effect type 0 creates this light and removing type 0 drops it; layerChanged moves it between
     * layer managers.
     */
    private LightAttached light;
    private CampFireEffect fire;
    private FireEffect fireFlame = null;
    /**
     * This class only unregisters and clears these flames, through removeEffect type 4 and
     * removeEffects.
     */
    List<TorchFlame> torchFlames = new ArrayList<>();
    /**
     * Non-null means glowing; effect type 3 sets it and removing type 3 clears it.
     */
    private Color glowColor = null;
    private Random random = new Random();
    /**
     * Multiplier in getAnimationPoints; it stays 1.0 here, so the points equal the fast distance.
     */
    private double animationPriority = 1.0d;
    private boolean isWalking = false;
    /**
     * When true, a frozen "die" animation triggers the corpse swap and removal in applyAnim, and
     * animations other than "die" are not applied.
     */
    private boolean removeWhenDeadAnimIsDone = false;
    /**
     * Created on the first Collada animation apply at the current position and moved to the
     * current position on later applies.
     */
    protected MovableSoundSource soundSource;
    /**
     * Extra loop count passed to applyLoopingAction, recomputed from actionTimerLength by
     * calculateAnimationLoop.
     */
    private int maxLoop = 0;
    /**
     * One-shot flag raised by setCalculateAnimationLoop; the next looping apply recomputes maxLoop
     * and lowers it.
     */
    private boolean calculateLoop = false;
    private float actionTimerLength = 0.0f;
    private CellRenderable animationTarget = null;
    private float offsetScale = 0.0f;
    public static final float SWIMMING_OFFSET = -1.45f;
    /**
     * applyAnim swaps in the swim idle when hPos is at or below getSwimHeightModified, which
     * returns this value unless overridden.
     */
    private float swimHeight = SWIMMING_OFFSET;
    /**
     * Only stored and returned in this class.
     */
    private boolean removeFromAnimList = false;

    /**
     * Sets the shared world for every renderable; call before the first effect, animation or
     * distance query.
     */
    public static void init(World theWorld) {
        world = theWorld;
    }

    public void setCell(final Cell newCell) {
        this.cell = newCell;
    }

    public final Cell getCell() {
        return this.cell;
    }

    protected boolean isStatic() {
        return false;
    }

    /**
     * All three coordinates are written before the cell is told of the move, so mobileMoved sees
     * the complete new position.
     */
    public void setPos(final float xPos, final float hPos, final float yPos) {
        this.xPos = xPos;
        this.yPos = yPos;
        this.hPos = hPos;

        if (this.cell != null) {
            this.cell.mobileMoved(this);
        }
    }

    public float getXPos() {
        return xPos;
    }

    public final void setIdleAnimation(final AnimationData idleAnimation) {
        this.idleAnim = idleAnimation;
    }

    public final AnimationData getIdleAnimation() {
        return this.idleAnim;
    }

    public final void setIdleSwimAnimation(final AnimationData idleSwimAnimation) {
        this.idleSwimAnim = idleSwimAnimation;
    }

    public final AnimationData getIdleSwimAnimation() {
        return this.idleSwimAnim;
    }
    
    /**
     * Returns the stored coordinate whatever the interpolation value; the same holds for the y and
     * h variants.
     */
    public float getXPosValue(float interpolation) {
        return xPos;
    }

    public float getYPos() {
        return yPos;
    }

    public float getYPosValue(float interpolation) {
        return yPos;
    }

    public float getHPos() {
        return hPos;
    }

    public float getHPosValue(float interpolation) {
        return hPos;
    }

    public void touch() {}

    protected void prepareRender() {
        preparePick();
    }
    protected void render(final Queue queue) {}
    protected void renderTransparent(final Queue queue) {}
    protected void renderPlacing(final Queue queue) {}
    protected void renderShadow(final Queue queue) {}

    @Override
    public void renderPicked(final Queue queue, final RenderState state, final Color color) {}

    @Override
    public void pick(final Queue queue, final boolean rough) {}

    @Override
    public abstract String getHoverName();

    @Override
    public void getHoverDescription(final PickData pd) {
    }

    @Override
    public Color getOutlineColor() {
        return OutlineColors.NEUTRAL;
    }

    /**
     * False here, so by default a renderable does not ask for gameTick calls.
     */
    protected boolean wantsGameTicks() {
        return false;
    }
    public void gameTick() {}
    public void animTick() {}

    protected boolean isLoaded() {
        return true;
    }

    @Override
    public long getId() {
        // applyAnim uses this id as the key into the world's list of corpses to add later.
        return 0;
    }

    public final boolean isPickClose(final float xd, final float yd, final float zd) {
        // Cheap per-axis rejection first, then a squared-distance test with no square root. For
        // xd=6, yd=6, zd=0 each axis is within 8, but 36+36=72 is not below 64, so the result is
        // false.
        if (xd < -NICE_PICK_DISTANCE || xd > NICE_PICK_DISTANCE) {
            return false;
        }
        if (yd < -NICE_PICK_DISTANCE || yd > NICE_PICK_DISTANCE) {
            return false;
        }
        if (zd < -NICE_PICK_DISTANCE || zd > NICE_PICK_DISTANCE) {
            return false;
        }

        final float d = xd*xd + yd*yd + zd*zd;
        return d < (NICE_PICK_DISTANCE * NICE_PICK_DISTANCE);
    }

    public int getLayer() {
        return this.layer;
    }

    public int getOldLayer() {
        return this.oldLayer;
    }

    /**
     * Setting the same layer returns early, so oldLayer keeps its earlier value and layerChanged
     * is not called.
     */
    public void setLayer(final int aLayer) {
        if (this.layer == aLayer) {
            return;
        }
        this.oldLayer = this.layer;
        this.layer = aLayer;
        layerChanged();
    }

    public final LightAttached getLight() {
        return this.light;
    }

    private boolean wasVisible = true;

    public void setWasVisible(boolean wasVisible) {
        this.wasVisible = wasVisible;
    }

    public boolean wasVisible() {
        return wasVisible;
    }

    protected abstract boolean isVisible(final Frustum frust);

    /**
     * Height offset handed to each new LightAttached created by effect type 0.
     */
    protected float getLightAttachHeightOffset() {
        return 1.0f;
    }

    /**
     * Dispatches on effectType; types outside 0 to 11 do nothing. Colour bytes are masked to
     * 0..255 and divided by 255, so byte -1 gives 1.0 and 0x80 gives about 0.502.
     */
    public void addEffect(final byte effectType, final byte data0, final byte data1, final byte data2,final byte data3) {
        if (effectType == 0) {
            // The first type 0 creates and registers a light; later calls recolour the same light
            // and reset its modifier, so it is never registered twice.
            if (light == null) {
                light = new LightAttached(this, (data0 & 0xFF) / 255f, (data1 & 0xFF) / 255f, (data2 & 0xFF) / 255f, getLightAttachHeightOffset());
                light.setModifier(data3);
                world.getLightManager(getLayer()).addLight(light);
            }
            else {
                light.setColor((data0 & 0xFF) / 255f, (data1 & 0xFF) / 255f, (data2 & 0xFF) / 255f);
                light.setModifier(data3);
            }
        }
        else if (effectType == 1) {
            // Removing the current fire first means a new type 1 effect replaces the old one
            // rather than stacking with it.
            removeEffect((byte)1);
            if (fire != null) {
                world.getLightManager(getLayer()).removeLight(fire);
            }
            // data0 is read signed and divided by 10, so 25 gives 2.5 and byte values above 127
            // arrive negative.
            fire = new CampFireEffect(world, this, data0 / 10f);
            fire.setModifier(data3);
            world.getWorldRenderer().getEffectRenderer().addEffect(fire);
            world.getLightManager(getLayer()).addLight(fire);
        }
        else if (effectType == 2) {
            transparent = true;
            // Alpha is masked like the colours, but the type takes data1 signed.
            transparencyAlpha = (data0 & 0xFF) / 255f;
            transparencyType = data1;
        }
        else if (effectType == 3) {
            glowColor = new Color((data0 & 0xFF) / 255f, (data1 & 0xFF) / 255f, (data2 & 0xFF) / 255f);
        }
        else if (effectType == 4) {
            // nothing is added for this type; removeEffect clears the torch flames
        }else if (effectType == 5) {
           // An existing flame is taken off both the effect renderer and the light manager before
           // the new one replaces it, so one flame is kept at a time.
           if (fireFlame!= null) {
                world.getWorldRenderer().getEffectRenderer().removeEffect(fireFlame);
                world.getLightManager(getLayer()).removeLight(fireFlame);
            }
            // The flame gets the position held at the time of the call.
            fireFlame = new FireEffect(world, this, xPos,yPos,hPos);
            fireFlame.setModifier(data3);
            world.getWorldRenderer().getEffectRenderer().addEffect(fireFlame);
            world.getLightManager(getLayer()).addLight(fireFlame);
        }else if (effectType == 6) {
            // No field keeps these one-shot effects and removeEffect has no case for types 6 to
            // 11, so once added they stay with the effect renderer.
            IceRing iceRing = new IceRing(world, this, 100.0f);
            world.getWorldRenderer().getEffectRenderer().addEffect(iceRing);
        }
        else if (effectType == 7) {
            MushroomRing mushroomRing = new MushroomRing(world, this, 100.0f);
            world.getWorldRenderer().getEffectRenderer().addEffect(mushroomRing);
            
        }
        else if (effectType == 8) {
            ScornOfLibila scornOfLibila = new ScornOfLibila(world, this);
            world.getWorldRenderer().getEffectRenderer().addEffect(scornOfLibila);
        }
        else if (effectType == 9) {
            Heal heal = new Heal(world, this);
            world.getWorldRenderer().getEffectRenderer().addEffect(heal);
        }else if (effectType == 10) {
            Smite smite = new Smite(world, this);
            world.getWorldRenderer().getEffectRenderer().addEffect(smite);
        }else if (effectType == 11) {
            // Type 11 creates the same Heal effect as type 9.
            Heal heal = new Heal(world, this);
            world.getWorldRenderer().getEffectRenderer().addEffect(heal);
        }
    }

    /**
     * Each case checks for null first, so removing an absent effect does nothing; types other than
     * 0 to 5 are ignored. Type 2 clears only the flag and keeps the stored alpha and type.
     */
    public void removeEffect(final byte effectType) {
        if (effectType == 0) {
            if (light != null) {
                world.getLightManager(getLayer()).removeLight(light);
                light = null;
            }
        }
        else if (effectType == 1) {
            if (fire != null) {
                world.getWorldRenderer().getEffectRenderer().removeEffect(fire);
                world.getLightManager(getLayer()).removeLight(fire);
                fire = null;
            }
        }
        else if (effectType == 2) {
            transparent = false;
        }
        else if (effectType == 3) {
            glowColor = null;
        }
        else if (effectType == 4) {
            // Each flame leaves both the effect renderer and the light manager before the list is
            // cleared.
            if (!torchFlames.isEmpty())
            {
                for (TorchFlame torchFlame : torchFlames) {
                    world.getWorldRenderer().getEffectRenderer().removeEffect(torchFlame);
                    world.getLightManager(getLayer()).removeLight(torchFlame);
                }
                torchFlames.clear();
            }
        }else if (effectType == 5) {
            if (fireFlame != null) {
                world.getWorldRenderer().getEffectRenderer().removeEffect(fireFlame);
                world.getLightManager(getLayer()).removeLight(fireFlame);
                fireFlame = null;
            }
        }
    }
    

    /** Called when the renderable is being added to the World. */
    void added() {
        // Registers a light kept across removed(false); after removed(true) the light field is
        // null, so nothing is added back.
        if (light != null) {
            world.getLightManager(getLayer()).addLight(light);
        }
    }

    /** Called when the renderable is being removed from the World. */
    void removed(final boolean removeEffects) {
        // With false, effects, lights and null attachments stay in place; only true tears them
        // down.
        if (removeEffects) {
            removeEffects();
        }
    }
    
    /**
     * Tears down fire, flame, torch flames, light, the model's custom particle effects and null
     * attachments, and nulls the fields so later remove calls do nothing.
     */
    void removeEffects() {
        if (fire != null) {
            world.getWorldRenderer().getEffectRenderer().removeEffect(fire);
            world.getLightManager(getLayer()).removeLight(fire);
            fire = null;
        }
        if (fireFlame != null) {
            world.getWorldRenderer().getEffectRenderer().removeEffect(fireFlame);
            world.getLightManager(getLayer()).removeLight(fireFlame);
            fireFlame = null;
        }       
        // Torch flames stay registered when the renderable sits in a LimboCell.
        if (!torchFlames.isEmpty() && !(cell instanceof LimboCell))
        {
            for (TorchFlame torchFlame : torchFlames) {
                world.getWorldRenderer().getEffectRenderer().removeEffect(torchFlame);
                world.getLightManager(getLayer()).removeLight(torchFlame);
            }
            torchFlames.clear();
        }
        if (light != null) {
            world.getLightManager(getLayer()).removeLight(light);
            light = null;
        }
        
        // Particle effects in the model's list are removed only when the model is loaded as
        // ColladaModelData; null entries in the list are skipped.
        if (getModelWrapper().isLoaded() && getModelWrapper().getModelData() instanceof ColladaModelData)
        {
            ColladaModelData modelData = (ColladaModelData) getModelWrapper().getModelData();
            if (modelData.getModel() != null && !modelData.getModel().customParticleEffectList.isEmpty())
            {
                for (int i = 0; i < modelData.getModel().customParticleEffectList.size(); i++)
                {
                    CustomParticleEffect ce = modelData.getModel().customParticleEffectList.get(i);
                    if (ce != null)
                        world.getWorldRenderer().getEffectRenderer().removeEffect(ce);
                }
            }
        }
        if (nullAttachments != null)
        {
            // Clears attached models so nothing is drawn on this model's nulls afterwards.
            nullAttachments.clear();
        }
    }

    /** Removes the model's custom particle effects from the effect renderer. */
    public void removeCustomEffects() {
        // Same removal as in removeEffects, without touching lights, fires or null attachments.
        if (getModelWrapper().isLoaded() && getModelWrapper().getModelData() instanceof ColladaModelData)
        {
            ColladaModelData modelData = (ColladaModelData) getModelWrapper().getModelData();
            if (modelData.getModel() != null && !modelData.getModel().customParticleEffectList.isEmpty())
            {
                for (int i = 0; i < modelData.getModel().customParticleEffectList.size(); i++)
                {
                    CustomParticleEffect ce = modelData.getModel().customParticleEffectList.get(i);
                    if (ce != null)
                        world.getWorldRenderer().getEffectRenderer().removeEffect(ce);
                }
            }
        }
    }

    /**
     * Does nothing without a light or when oldLayer equals layer. Only the light moves; fire,
     * flame and torch lights stay with the manager they were added to.
     */
    public final void layerChanged() {
        if (light == null) {
            return;
        }
        if (this.oldLayer != this.layer) {
            world.getLightManager(this.oldLayer).removeLight(light);
            world.getLightManager(this.layer).addLight(light);
        }
    }

    public float getRot() {
        return 0.0f;
    }

    final boolean isGlowing() {
        return glowColor != null;
    }

    final Color getGlowColor()
    {
        return glowColor;
    }
    
    public static final World getWorld() {
        return world;
    }

    protected static final void setWorld(final World aWorld) {
        world = aWorld;
    }

    /**
     * Draws the bounding volume's box through the world.
     */
    protected final void renderAABB(final Queue queue) {
        if (volume == null) {
            return;
        }
        volume.renderAABB(queue, true, world);
    }

    /**
     * @return null if an animation is not found matching the passed animationname.
     */
    public abstract AnimationData getAnimation(String animationName);

    /**
     * Used for the loaded state, resource URL, model data and null transforms; several methods
     * here dereference the result without a null check.
     */
    public abstract ModelResourceWrapper getModelWrapper();

    public final Volume getVolume() {
        return volume;
    }


    /**
     * Identity here; playAnimation looks up and keys tasks by the returned name, so an override
     * changes both.
     */
    protected String getAnimationNameWithSuffix(final String animName) {
        return animName;
    }

    /**
     * False when animations are inactive, even if tasks remain in the map.
     */
    public boolean hasAnimationQueued() {
        if (!isAnimationsActive()) {
            return false;
        }

        return !activeAnimations.isEmpty();
    }

    public boolean hasDeathAnimationQueued() {
        if (!isAnimationsActive()) {
            return false;
        }        
        if (activeAnimations.isEmpty()) {
            return false;            
        }        
        // Matches the exact key "die", so a name changed by getAnimationNameWithSuffix does not
        // count.
        if (activeAnimations.get("die") != null) {
            return true;
        }
        return false;
    }


    /**
     * Queues an animation on this renderable.
     */
    public void playAnimation(final String animationName, final boolean looping,
            final boolean freeze) {
        if (logAnims && world.getServerConnection().isDev()) {
            System.out.println(getHoverName() + " trying to play " + animationName);
        }
        if (!isAnimationsActive()) {
            return;
        }
        // "ready" and "idle" requests are dropped; applyAnim drives those through
        // setReadyAnimation and the idle fields instead.
        if (animationName.equals("ready")) {
        	return;
        }
        if (animationName.equals("idle")) {
        	return;
        }
        // Requests made before the model loads are dropped, not kept for later.
        if (!isLoaded()) {
            return;
        }

        final String fullAnimationName = getAnimationNameWithSuffix(animationName);
        AnimationData lCurrentAnim = getAnimation(fullAnimationName);
        // A name the model lacks is dropped; it is printed once per model only on a dev connection
        // with extra error logging on.
        if (lCurrentAnim == null)  {
            if (world.getServerConnection().isDev())
            {
                if (Options.logExtraErrors.value()) {
                    Set<String> missingAnimationsForModel;
                    missingAnimationsForModel = missingAnimations.get(getModelWrapper().getResourceUrl());
                    if (missingAnimationsForModel == null) {
                        missingAnimationsForModel = new HashSet<>();
                        missingAnimations.put(getModelWrapper().getResourceUrl(), missingAnimationsForModel);

                    }
                    if (!missingAnimationsForModel.contains(fullAnimationName)) {
                        System.out.println("model " + getModelWrapper().getResourceUrl() + " has no such animation: " + fullAnimationName);
                        missingAnimationsForModel.add(fullAnimationName);

                    }
                }
            }
            return;
        }

        // End time in played seconds: played 100 and length 2.5 give 102.5, which applyAnim
        // compares against.
        final float animTime = world.getSecondsPlayed() + lCurrentAnim.getLength();
        // While any task is queued, only "die" in any letter case is added. Another name just
        // restarts a looping Collada animation already queued under that name, and is dropped
        // otherwise.
        if (!activeAnimations.isEmpty() && !fullAnimationName.toLowerCase(Locale.ENGLISH).equals("die") ) {
            if (activeAnimations.get(fullAnimationName) != null) {

                final AnimationData animationPlaying = activeAnimations.get(fullAnimationName).getAnimation();
                if (animationPlaying instanceof ColladaAnimation && animationPlaying.shouldLoop()) {
                    ((ColladaAnimation)animationPlaying).reset();
                    // A restart also recomputes the extra loop count from actionTimerLength.
                    maxLoop = calculateAnimationLoop((ColladaAnimation) animationPlaying);
                }
            }
           
        } else {
            // A new task attaches its animation to the model and starts with a blend fraction of
            // 0.
            AnimationTask task = new AnimationTask(fullAnimationName, lCurrentAnim, looping, freeze, animTime);
            activeAnimations.put(fullAnimationName, task);
            lCurrentAnim.addToModel();
            if (lCurrentAnim instanceof ColladaAnimation) {
                ((ColladaAnimation)lCurrentAnim).setBlendFraction(0.0f);
            }
        }
    }
    private boolean animateFailed = false;
    private final ConcurrentLinkedQueue<AnimationTask> animationToRemove = new ConcurrentLinkedQueue<>();
    private float idleAnimationSwitch = 0.0f;
    private float lastIdleAnimationframe = System.nanoTime() / 1000000L;
    private float timeUntilNextIdleAnim = 20000.0f;
    private AnimationData currentAnim;
    private ColladaAnimation currentReadyOrIdleAnim;
    private boolean isAnimatingAction = false;
    private boolean showEquipmentInHands = true;
    private boolean playFirstAnimOnce = true;

    /**
     * Walks queued tasks, applies each one still valid and handles those that ended, removes
     * finished ones, then falls back to movement, ready or idle when no movement animation
     * applies.
     */
    public void applyAnim() {
        
        // Resetting this flag makes the player distance computed at most once per call.
        haveUpdatedPlayerLenght = false;
        // "start" is requested once, on the first call; if the model lacks it, the request is
        // dropped like any other.
        if (playFirstAnimOnce)
        {
            playAnimation("start", false, false);
            playFirstAnimOnce = false;
        }
        
        // Reset here and set again by any task applied in the loop below; showing equipment
        // returns to true unless an animation turns it off.
        isAnimatingAction = false;
        setShowEquipmentInHands(true);
        float timeToUse = 0.0f;
        currentAnim = null;
        // After the loop currentAnim holds the last applied task's animation or null;
        // ConcurrentHashMap has no defined iteration order.
        for (final AnimationTask task : activeAnimations.values()) {
            currentAnim = task.getAnimation();
            if (currentAnim != null) {
                if (currentAnim instanceof ColladaAnimation) {
                    ((ColladaAnimation) currentAnim).setBlend(false);
                }
                // Seconds left until the task's end time; a negative value means the end has
                // passed.
                float t = (float) (task.getEndTime() - world.getSecondsPlayed());
                if (t < 0.0f) {
                    // animation finished, what do we do next?
                    if (task.shouldFreezeAtEnd()) {
                        // A freezing task holds its last pose at progress 1.0.
                        timeToUse = 1.0f;
                        if (removeWhenDeadAnimIsDone && currentAnim.getName().equals("die")) {
                            // The corpse waiting under this id is handed to the cell renderer and
                            // dropped from the waiting list, then this renderable is queued for
                            // removal.
                            if (world.getCorpsesToAddLaterList().get(getId()) != null)
                            {
                                world.getCellRenderer().addRenderable(world.getCorpsesToAddLaterList().get(getId()));
                                world.getCorpsesToAddLaterList().remove(getId());
                            }
                            world.getRemoveDeadCreatureCellRenderableList().add(this);
                            ColladaAnimationHandler.getInstance().addToRemoveSynchQue(this);
                        }
                    }
                    else if (task.shouldLoop() && currentAnim.getLength() > 0.0f) {
                        // Pushes the end time forward by whole lengths until it is in the future:
                        // t=-0.3 with length 1 becomes 0.7. The length above 0 check keeps this
                        // loop from spinning forever.
                        while (t < 0.0f) {
                            t += currentAnim.getLength();
                            task.addToAnimTime(currentAnim.getLength());
                        }
                    }
                    else {
                        // A finished one-shot animation resets its sounds, effects and state so a
                        // replay starts clean; the task is removed after the loop.
                        if (currentAnim instanceof ColladaAnimation) {

                            ((ColladaAnimation) currentAnim).resetAnimationSounds();
                            ((ColladaAnimation) currentAnim).resetAnimationEffect();
                            ((ColladaAnimation) currentAnim).reset();
                        }

                        // don't do anything, just remove the anim and set currentAnim to null so that it uses the second (ready) animation instead
                        animationToRemove.add(task);
                        currentAnim.removeFromModel();
                        currentAnim = null;
                        // Ground items are told when a one-shot animation ends.
                        if (this instanceof GroundItemCellRenderable) {
                            GroundItemCellRenderable thisRenderable = (GroundItemCellRenderable) this;
                            thisRenderable.animationFinished();

                        }
                    }
                } else {
                    // A zero length shows the final pose, and looping animations use
                    // applyLoopingAction with maxLoop. Others run from 0 to 1: length 2 with 0.5
                    // seconds left gives 1 - 0.25 = 0.75.
                    if (t >= 0.0f) {
                        if (currentAnim.getLength() == 0.0f) {
                            timeToUse = 1.0f;
                        } else if (currentAnim.shouldLoop()) {
                            // Recompute the loop count once after setCalculateAnimationLoop, then
                            // clear the request.
                            if (calculateLoop) {
                                maxLoop = calculateAnimationLoop((ColladaAnimation) currentAnim);
                                calculateLoop = false;
                            }
                            timeToUse = ((ColladaAnimation) currentAnim).applyLoopingAction(world, t, task, maxLoop);
                        } else {
                            t /= currentAnim.getLength();

                            timeToUse = 1.0f - t;
                        }
                    }
                }
            }

            // if we have a current animation use that
            if (currentAnim != null) {
                isAnimatingAction = true;
                // While waiting for death, only the "die" animation is applied.
                if (!this.removeWhenDeadAnimIsDone) {
                    currentAnim.apply(timeToUse);
                }
                else if (currentAnim.getName().equals("die")) {
                    currentAnim.apply(timeToUse);
                }
                if (currentAnim instanceof ColladaAnimation) {
                    // Blending is turned on after the apply, and only when not waiting for death.
                    if (!this.removeWhenDeadAnimIsDone) {
                        ((ColladaAnimation) currentAnim).setBlend(true);
                    }
                    if (soundSource == null) {
                        soundSource = new MovableSoundSource(this.xPos, this.yPos, this.hPos);
                    }
                    else {
                        soundSource.setPosition(this.xPos, this.yPos, this.hPos);
                    }


                    // Seconds into the animation: progress 0.75 of a 2 second animation gives 1.5.
                    float timeInSeconds = timeToUse * currentAnim.getLength();

                    if (!haveUpdatedPlayerLenght)
                    {
                        distanceFromPlayer = this.getFastLengthFromPlayer();
                        haveUpdatedPlayerLenght = true;
                    }

                    // Sound plays only when the fast distance to the player is below the
                    // animation's sound length; effects and properties update whatever the
                    // distance.
                    if (distanceFromPlayer < ((ColladaAnimation)currentAnim).getAnimationSoundLength()) {
                        ((ColladaAnimation)currentAnim).playAnimationSound(world, soundSource, timeInSeconds);
                    }
                    ((ColladaAnimation)currentAnim).updateAnimationEffect(world, timeInSeconds);
                    ((ColladaAnimation)currentAnim).updateAnimationProperties(this, timeInSeconds);
                    // Equipment visibility follows the applied animation; each call starts it at
                    // true.
                    setShowEquipmentInHands(((ColladaAnimation)currentAnim).getShowEquipmentInHands());
                }
                // An applied action animation restarts the idle timer, so an extra idle does not
                // fire right after an action.
                resetIdleAnimationSwitch();
            }
        }
        // Finished tasks leave the map only after the loop over its values.
        while (animationToRemove.peek() != null) {
            AnimationTask animationTask = animationToRemove.poll();
            activeAnimations.remove(animationTask.getName());
        }
        animationToRemove.clear();

        // Idle animations lose blending here and get it back only if chosen below.
        if (this.idleAnim != null && this.idleAnim instanceof ColladaAnimation) {
            ColladaAnimation anim = (ColladaAnimation)this.idleAnim;
            anim.setBlend(false);
        }
        if (this.idleSwimAnim != null && this.idleSwimAnim instanceof ColladaAnimation) {
            ColladaAnimation anim = (ColladaAnimation)this.idleSwimAnim;
            anim.setBlend(false);
        }
        // if we are walking, should prioritize that over other animations
        if (!applyMoveAnimation()) {

            // When a ready animation is set, idle handling is skipped.
            if (setReadyAnimation()) {
                return;
            }

            if (this.idleAnim != null) {
                // if we have an idle animation, use that
                if (this.idleAnim instanceof ColladaAnimation) {

                    if (this.extraIdleAnimationNames != null) {

                        // Milliseconds since the last idle check are added to the running switch
                        // timer.
                        float time = System.nanoTime() / 1000000L;
                        idleAnimationSwitch += (time - lastIdleAnimationframe);
                        lastIdleAnimationframe = time;
                        // sometimes play an extra idle anim
                        if (idleAnimationSwitch >= timeUntilNextIdleAnim) {
                            // A random extra idle is drawn; a null entry leaves the timer running,
                            // so another draw happens on the next call.
                            int anotherIdleId = random.nextInt(extraIdleAnimationNames.length);//select randomly between animation ids
                            String extraIdleAnimation = extraIdleAnimationNames[anotherIdleId];
                            if (extraIdleAnimation != null) {
                            	

                                idleAnimationSwitch = 0.0f;

                                if (getAnimation(extraIdleAnimation) != null && getAnimation(extraIdleAnimation) instanceof ColladaAnimation) {	                                	
                                	// An idle random number N above 0 plays the animation with
                                	// chance 1 in N: for N=4, nextInt(4) must be 0, so 25%. Zero
                                	// or less plays it every time.
                                	int randNumber = ((ColladaAnimation) getAnimation(extraIdleAnimation)).getIdleRandomNumber();
                                	
                                	if(randNumber <= 0) {
                                		playAnimation(extraIdleAnimation, false, false);
                                	}
                                	else {
	                                	int randN = random.nextInt(randNumber);
	                                	if (randN == 0) {
	                                		playAnimation(extraIdleAnimation, false, false);
	                                	}
                                	}
                                }
                                    // Next delay is nextInt(10)+8 seconds, 8 to 17, turned into
                                    // 8000 to 17000 milliseconds.
                                    timeUntilNextIdleAnim = (float) (random.nextInt(10) + 8);
                                    

                                    timeUntilNextIdleAnim *= 1000;
                            }
                        }
                    }
                    ColladaAnimation anim = (ColladaAnimation)this.idleAnim;
                    // The swim idle replaces the normal idle at or below swim height, except at
                    // height -3000, and only when the swim idle is a ColladaAnimation.
                    if (getHPos() <= getSwimHeightModified() && getHPos() != -3000 && this.idleSwimAnim != null && this.idleSwimAnim instanceof ColladaAnimation) {
                        anim = (ColladaAnimation)this.idleSwimAnim;
                    }
                    // First delay is (10..29)*1000 + (10..29)*100, so 11000 to 31900 milliseconds.
                    if (initializeAnimationOffset) {
                        animationOffset = random.nextFloat();
                        initializeAnimationOffset = false;
                        timeUntilNextIdleAnim = (float) (random.nextInt(20) + 10) * 1000;
                        timeUntilNextIdleAnim += (random.nextInt(20) + 10) * 100;


                    }
                    if (!this.removeWhenDeadAnimIsDone) {
                        // The previous ready or idle animation blends into the chosen one by name
                        // before it is recorded.
                        if (this.getCurrentReadyOrIdleAnimation() != null && this.getCurrentReadyOrIdleAnimation() != anim) {
                            this.getCurrentReadyOrIdleAnimation().setBlending(anim.getName());

                        }
                        currentReadyOrIdleAnim = anim;

                        anim.setBlend(true);
                        // The random offset shifts the loop phase, so two renderables sharing an
                        // idle start at different points.
                        anim.applyLooping(animationOffset);
                    }
                } else 
                if (currentAnim == null) {
                    // A non-Collada idle plays only when no action animation was applied in this
                    // call.
                    if (initializeAnimationOffset) {
                        this.animationOffset = random.nextInt(100);
                        initializeAnimationOffset = false;
                    }
                    if (!animateFailed) {
                        try {
                            // Applies the fractional part of played seconds minus offset: 12.3 - 5
                            // = 7.3 gives 0.3.
                            this.idleAnim.apply((world.getSecondsPlayed() - animationOffset) - (int)(world.getSecondsPlayed() - animationOffset));
                        } catch (Exception ex) {
                            logger.log(Level.WARNING, "Idle animation failed for xsi object " + getHoverName());
                            // After the first failure, the idle is not tried again on this
                            // renderable.
                            animateFailed = true;
                        }
                    }
                }

            }
        }
    }

    public boolean isAnimationsActive() {
        return true;
    }

    public boolean applyMoveAnimation() {
        return false;
    }

    public boolean setReadyAnimation() {
        return false;
    }

    /**
     * Squared straight-line distance to the player. A height of exactly 0 is replaced by the cave
     * floor on layer -1 or the near terrain height otherwise.
     */
    public final double getSquaredLengthFromPlayer() {
        final float playerX = world.getPlayerPosX();
        final float playerH = world.getPlayerPosH();
        final float playerY = world.getPlayerPosY();
        float renderableX = getXPos();
        float renderableH = getHPos();
        float renderableY = getYPos();
        if (renderableH == 0.0f) {
            if (getLayer() == -1) {
                renderableH = world.getCaveBuffer().getInterpolatedFloor(renderableX, renderableY);
            }
            else {
                renderableH = world.getNearTerrainBuffer().getInterpolatedHeight(renderableX, renderableY);
            }
        }
        final double xDiff = playerX - renderableX;
        final double yDiff = playerY - renderableY;
        final double hDiff = playerH - renderableH;
        return xDiff * xDiff + yDiff * yDiff + hDiff * hDiff;
    }

    public final double getLengthFromPlayer() {
        final double squaredLength = getSquaredLengthFromPlayer();
        return Math.sqrt(squaredLength);
    }
    
    private final RenderVector mountOffsetcalculationVector = new RenderVector();
    private final RenderVector mountOffsetForPlayercalculationVector = new RenderVector();

    /**
     * Sum of absolute axis differences, not straight-line distance: a gap of (3, 4, 0) gives 7
     * rather than 5. Riders on a carrier get their mount offset added first.
     */
    public float getFastLengthFromPlayer() {
        float renderableX = getXPos();
        float renderableH = getHPos();
        float renderableY = getYPos();
        //Renderable
        if (this instanceof PlayerCellRenderable) {
            PlayerCellRenderable player = (PlayerCellRenderable) this;
            CreatureCellRenderable playerCarrierCreature = player.getCarrierCreature();
            if (playerCarrierCreature != null) {
                // The rider's mount offset turns about the vertical axis by the carrier's
                // rotation, read in degrees from interTickPos[3] and converted to radians.
                mountOffsetcalculationVector.set(player.getMountOffset().getMountOffsetX(), player.getMountOffset().getMountOffsetY(), player.getMountOffset().getMountOffsetH());
                float carrierCreatureRotRadians = (float) Math.toRadians(playerCarrierCreature.interTickPos[3].getValue());
                mountOffsetcalculationVector.rotateZ(carrierCreatureRotRadians);
                //Renderable
                renderableX += mountOffsetcalculationVector.getX();
                renderableY += mountOffsetcalculationVector.getY();
                renderableH += mountOffsetcalculationVector.getZ();                
            }    
        }
        //Player
        float playerPositionX = world.getPlayerPosX();
        float playerPositionH = world.getPlayerPosH();
        float playerPositionY = world.getPlayerPosY();
        
        //include mount offset of player if available
        CreatureCellRenderable otherPlayerCarrierCreature = world.getPlayer().getCarrierCreature();
        // The local player's own mount offset is applied the same way when they ride.
        if (otherPlayerCarrierCreature != null) {
            MountOffsets playerMountOffset = world.getPlayer().getPlayerBody().getMountOffset();
            if (playerMountOffset != null) {
                mountOffsetForPlayercalculationVector.set(playerMountOffset.getMountOffsetX(), playerMountOffset.getMountOffsetY(), playerMountOffset.getMountOffsetH());
                float carrierCreatureRotRadians = (float) Math.toRadians(otherPlayerCarrierCreature.interTickPos[3].getValue());
                mountOffsetForPlayercalculationVector.rotateZ(carrierCreatureRotRadians);
                playerPositionX += mountOffsetForPlayercalculationVector.getX();
                playerPositionY += mountOffsetForPlayercalculationVector.getY();
                playerPositionH += mountOffsetForPlayercalculationVector.getZ();                  
            }
        }
 
        final float xValue = Math.abs(renderableX - playerPositionX);
        final float hValue = Math.abs(renderableH - playerPositionH);
        final float yValue = Math.abs(renderableY - playerPositionY);
        final float result = xValue + hValue + yValue;
        return result;
    }

    /**
     * Fast distance times animationPriority, so with the default priority 1.0 farther renderables
     * score higher.
     */
    public final double getAnimationPoints() {
        return getFastLengthFromPlayer() * animationPriority;
    }

    public final boolean isCellVisible(final Frustum frust) {
        return isVisible(frust);
    }

    /*
     * Set some extra idle animations (things like looking around or stretching that should be played every so often)
     */
    public void setIdleAnimationList(String[] extraIdleAnimationNames) {
        this.extraIdleAnimationNames = extraIdleAnimationNames;
    }

    public String[] getIdleAnimationList() {
        return this.extraIdleAnimationNames;
    }
    
    public void setIsWalking(boolean isWalking) {
        this.isWalking = isWalking;
    }

    public boolean getIsWalking() {
        return this.isWalking;
    }
    /*
     * set the timer of current idle switch back to 0, and lastFrame to now
     */
    public void resetIdleAnimationSwitch() {
        this.idleAnimationSwitch = 0.0f;
        this.lastIdleAnimationframe = System.nanoTime() / 1000000L;
    }
    
    public void setRemoveWhenDeadAnimIsDone(boolean removeWhenDeadAnimIsDone) {
        this.removeWhenDeadAnimIsDone = removeWhenDeadAnimIsDone;
    }

    public boolean getRemoveWhenDeadAnimIsDone() {
        return this.removeWhenDeadAnimIsDone;
    }

    public AnimationData getCurrentAnimation() {
        return this.currentAnim;
    }

    public ColladaAnimation getCurrentReadyOrIdleAnimation() {
        return this.currentReadyOrIdleAnim;
    }

    public void setCurrentReadyOrIdleAnimation(ColladaAnimation animation) {
        this.currentReadyOrIdleAnim = animation;
    }

    public String getStanceAnimationMapping(int stance) {
        String stanceName;
        // Unlisted stances, such as 8, 9 or negative values, fall back to "ready" like stance 0.
        switch (stance) {
            default : stanceName = "ready"; break;
            case 0 : stanceName = "ready"; break;
            case 1 : stanceName = "ready.attack.right.upper"; break;
            case 2 : stanceName = "ready.attack.right"; break;
            case 3 : stanceName = "ready.attack.right.lower"; break;
            case 4 : stanceName = "ready.attack.left.lower"; break;
            case 5 : stanceName = "ready.attack.left"; break;
            case 6 : stanceName = "ready.attack.left.lower.upper"; break;
            case 7 : stanceName = "ready.attack.up"; break;
            case 10 : stanceName = "ready.attack.low"; break;
            case 11 : stanceName = "ready.defend.down"; break;
            case 12 : stanceName = "ready.defend.up"; break;
            case 13 : stanceName = "ready.defend.right"; break;
            case 14 : stanceName = "ready.defend.left"; break;
        }
        return stanceName;
    }

    public float getSwimHeight() {
        return swimHeight;
    }

    /**
     * applyAnim compares height against this rather than getSwimHeight, so an override moves where
     * the swim idle starts.
     */
    public float getSwimHeightModified() {
    	return getSwimHeight();
    }

    protected void setSwimHeight(float swimHeight) {
        this.swimHeight = swimHeight;
    }

    public boolean getRemoveFromAnimationList() {
        return this.removeFromAnimList;
    }

    public void setRemoveFromAnimationList(boolean flag) {
        this.removeFromAnimList = flag;
    }
    /**
     * One attached renderable per null name; removeEffects clears the whole map.
     */
    private final Map<String, CellRenderable> nullAttachments = new HashMap<>();

    public void attachModelToPlayer(String nullName, CellRenderable model) {
        // Attaching under a null name already in use replaces the previous model.
        nullAttachments.put(nullName, model);
    }

    public void detachModelToPlayer(String nullName) {
        nullAttachments.remove(nullName);
    }
    /**
     * Scratch objects reused by each call of renderRenderableAttachedToNull; transform is passed
     * in as the destination and the returned matrix is kept.
     */
    private final Quaternion rotationQuaternion = new Quaternion();
    private Matrix4f transform = new Matrix4f();
    private final Matrix3f rotationMatrix = new Matrix3f();
    private final Vector3f axisOffset = new Vector3f();
    private final Vector3f axis = new Vector3f();

    private void renderRenderableAttachedToNull(final Queue queue, final Matrix modelMatrix, CellRenderable renderable, String nullName, final Color color, ModelRenderMode mode) {
        ModelResourceWrapper model = renderable.getModelWrapper();
        if (model == null) {
            return;
        }
        // Null transforms come from this renderable's own model data, so that model must be loaded
        // and Collada even when the attached model is ready.
        if (!getModelWrapper().isLoaded()) {
            return;
        }
        if (!getModelWrapper().isCollada()) {
            return;
        }
        float xscale = 1.0f;
        float yscale = 1.0f;
        float hscale = 1.0f;
        if (this instanceof MobileModelRenderable) {
            xscale = ((MobileModelRenderable) this).getXScale();
            yscale = ((MobileModelRenderable) this).getYScale();
            hscale = ((MobileModelRenderable) this).getHScale();
        }
        getModelWrapper().getModelData().getNullOffset(nullName, new Vector());
        transform = ((ColladaModelData) getModelWrapper().getModelData()).getNullTransformation(nullName, transform);
        transform.toRotationMatrix(rotationMatrix);
        rotationQuaternion.fromRotationMatrix(rotationMatrix);
        float angle = (float) Math.toDegrees(rotationQuaternion.toAngleAxis(axis));

        transform = ((ColladaModelData) getModelWrapper().getModelData()).getNullOriginalTransformation(nullName, transform);
        transform.toRotationMatrix(rotationMatrix);
        rotationQuaternion.fromRotationMatrix(rotationMatrix);
        float angleOffset = (float) Math.toDegrees(rotationQuaternion.toAngleAxis(axisOffset));
        // The attached model is drawn at the null's current transformation.
        transform = ((ColladaModelData) getModelWrapper().getModelData()).getNullTransformation(nullName, transform);
        // The attached model is drawn only once loaded, with the default render state and no LOD
        // reduction.
        if (model.isLoaded()) {
            Matrix attachedMatrix = new Matrix();
            // The parent model matrix times the null's transform, so the attached model follows
            // the null's animated pose.
            Matrix.mult(modelMatrix, new Matrix().fromColladaMatrix(transform), attachedMatrix);
            model.render(queue, attachedMatrix, color, null, null, null, RenderState.RENDERSTATE_DEFAULT, mode, 0, 0f, TriangleMesh.LODLevel.NONE);
        }
    }

    protected void renderNullAttachedModels(final Queue queue, final Matrix modelMatrix, final Color color, ModelRenderMode mode) {
        for (Map.Entry<String, CellRenderable> it : nullAttachments.entrySet()) {
            String nullName = it.getKey();
            CellRenderable renderableModel = it.getValue();
            // Entries holding null are skipped.
            if (renderableModel != null) {
                renderRenderableAttachedToNull(queue, modelMatrix, renderableModel, nullName, color, mode);
            }
        }
    }

    private float nullRotationOffsetY = 0.0f;

    public void setNullRotationOffsetY(float nullRotationOffsetY) {
        this.nullRotationOffsetY = nullRotationOffsetY;
    }

    public float getNullRotationOffsetY() {
        return this.nullRotationOffsetY;
    }

    protected void initializeAnimationEffects(ColladaModel colladaModel) {
        // For each animation effect, the name is looked up in the custom particle list and the
        // effect is initialized with this renderable and its current layer; an unknown name is
        // logged only in dev debug mode.
        if (colladaModel.getColladaAnimationList() != null) {
        for (Map.Entry<String, ColladaAnimation> it : colladaModel.getColladaAnimationList().entrySet()) {
            ColladaAnimation anim = it.getValue();
            if (anim != null && anim.getEffect() != null) {
                for (int i = 0; i < anim.getEffect().length; i++) {
                    String effectName = anim.getEffect()[i].customParticleEffect().getName();
                    CustomParticleEffectInfo effectInfo = CustomParticleEffectXml.getCustomParticleList().get((effectName));
                    if (effectInfo != null) {
						anim.getEffect()[i].initialize(world, effectInfo, this, getLayer());
					} else if (Options.USE_DEV_DEBUG) {
                        logger.log(Level.WARNING, "Could not find the effect: " + effectName);
					}
                }
            }
        }
        }
    }

    /* Whether an action animation was applied during the last applyAnim */
    protected boolean isAnimatingAction() {
        return isAnimatingAction;
    }

    public void setCalculateAnimationLoop(float actionTimer) {
        // Stores the action time and asks applyAnim to recompute maxLoop on its next looping
        // apply.
        this.actionTimerLength = actionTimer;
        this.calculateLoop = true;
    }

    public float getActionTimerLength() {
        return this.actionTimerLength;
    }

    public void setAnimationTarget(CellRenderable target) {
        this.animationTarget = target;
    }

    public CellRenderable getAnimationTarget() {
        return this.animationTarget;
    }

    private int calculateAnimationLoop(ColladaAnimation animation) {
        // Counts how many extra loop spans fit before the total would reach actionTimerLength.
        // With loop span 1 (1 to 2), length 3 and timer 5.5: 4 < 5.5 counts 1, 5 < 5.5 counts 2, 6
        // stops, so the result is 2.
        float loopLength = animation.getLoopEndTime() - animation.getLoopStartTime();
        float totalLength = animation.getLength();
        int loopingResult = 0;
        // A zero or negative loop span returns 0 and keeps the while loop from never ending.
        if (loopLength <= 0.0f) {
            return loopingResult;
        }
        while (totalLength + loopLength < actionTimerLength) {
            totalLength += loopLength;
            loopingResult++;
        }
        return loopingResult;
    }

    public void animatePitchRoll(final float t) {
        // Scales the reference pitch and roll by t, so pitchOriginal 10 with t 0.5 gives 5. Only
        // static and mobile model subclasses are changed.
        if (this instanceof StaticModelRenderable) {
            StaticModelRenderable renderable = (StaticModelRenderable) this;
            renderable.pitch = renderable.pitchOriginal * t;
            renderable.roll = renderable.rollOriginal * t;
        }
        else if (this instanceof MobileModelRenderable) {
            MobileModelRenderable renderable = (MobileModelRenderable) this;
            renderable.pitch = renderable.pitchOriginal * t;
            renderable.roll = renderable.rollOriginal * t;
        }
    }

    protected int getRarity() {
        return 0;
    }

    public void updated() {
    }

    public float getApproximateDiameter()
    {
    	return this.approximateDiameter;
    }
    
    public float getApproximateUnmodifiedDiameter()
    {
    	return this.approximateUnmodifiedDiameter;
    }
    
    public boolean isShowEquipmentInHands() {
        return showEquipmentInHands;
    }

    public void setShowEquipmentInHands(boolean showEquipmentInHands) {
        this.showEquipmentInHands = showEquipmentInHands;
    }
    
    protected float distanceFromPlayer = 0.0f;
    protected boolean haveUpdatedPlayerLenght = false;
    public TriangleMesh.LODLevel currentLod;
    protected boolean hasLod;
    protected TriangleMesh.LODLevel maxLod;
    
    
    /* Picks the LOD level from the distance to the player */
    protected void calculateCurrentLOD(ModelResourceWrapper usedModel) {
        // Picks LOD from the fast distance and the model's switch distances scaled by the options
        // multiplier. A model that is not loaded or not Collada leaves currentLod as it was.
        if (usedModel == null) {
            return;
        }

        if (Options.enableLod.value())
        {
            if (!usedModel.isLoaded()) {
                return;
            }
            if (usedModel.getModelData() instanceof AbstractColladaModelData)
            {
                AbstractColladaModelData data = (AbstractColladaModelData) usedModel.getModelData();

                float optionsLodMultiplier = Options.getLODMultiplier();
                float lod1Switch = data.getModel().getLod1Switch() * optionsLodMultiplier;
                float lod2Switch = data.getModel().getLod2Switch() * optionsLodMultiplier;
                float lod3Switch = data.getModel().getLod3Switch() * optionsLodMultiplier;
                float lenght = this.getFastLengthFromPlayer();
                // LOD1 and LOD2 use strict bounds, and LOD3 starts at its switch inclusively. With
                // switches 10, 20 and 30, a distance of 25 gives LOD2, and 30 or more gives LOD3.
                if (lenght > lod1Switch && lenght < lod2Switch)
                    setCurrentLodLevel(TriangleMesh.LODLevel.LOD1);
                else if (lenght > lod2Switch && lenght < lod3Switch)
                    setCurrentLodLevel(TriangleMesh.LODLevel.LOD2);
                else if (lenght >= lod3Switch)
                    setCurrentLodLevel(TriangleMesh.LODLevel.LOD3);
                else
                    setCurrentLodLevel(TriangleMesh.LODLevel.NONE);
            }
        }
        else 
        {
            // With LOD disabled the level is set to NONE directly, without going through capLod.
            currentLod = TriangleMesh.LODLevel.NONE;
        }
    }

    private final void setCurrentLodLevel(TriangleMesh.LODLevel newLodLevel) {
        // The requested level is clamped to what the model's meshes provide before it is stored.
        newLodLevel = capLod(newLodLevel);
        if (newLodLevel == this.currentLod)
            return;
        this.currentLod = newLodLevel;
    }

    private final TriangleMesh.LODLevel capLod(TriangleMesh.LODLevel lodLevel) {
        // Without LOD meshes the result is NONE. Otherwise the level is clamped to maxLod: with
        // maxLod LOD1, a request for LOD3 returns LOD1.
        if (!hasLod) {
            return TriangleMesh.LODLevel.NONE;
        }
        if (maxLod == TriangleMesh.LODLevel.LOD1) {
            if (lodLevel == TriangleMesh.LODLevel.LOD2 || lodLevel == TriangleMesh.LODLevel.LOD3) {
                return TriangleMesh.LODLevel.LOD1;
            }
        } else if (maxLod == TriangleMesh.LODLevel.LOD2) {
            if (lodLevel == TriangleMesh.LODLevel.LOD3) {
                return TriangleMesh.LODLevel.LOD2;
            }
       } else if (maxLod == TriangleMesh.LODLevel.LOD3) {
            return lodLevel;
        } else {
            return TriangleMesh.LODLevel.NONE;
        }
        return lodLevel;
    }

    protected void checkForMaxLod(ModelResourceWrapper loadedModel) {
        // Reset first, so a null model or null model data leaves no LOD at all; run it after the
        // model loads so capLod has a maximum to clamp to.
        hasLod = false;
        maxLod = TriangleMesh.LODLevel.NONE;
        if (loadedModel == null) {
            return;
        }
        if (loadedModel.getModelData() == null) {
            return;
        }
        if (loadedModel.getModelData() instanceof AbstractColladaModelData) {
            AbstractColladaModelData data = (AbstractColladaModelData) loadedModel.getModelData();
            if (data.getModel() != null && data.getModel().getGeometryArray() != null)
            {

                ColladaGeometry[] geometry = data.getModel().getGeometryArray();
                for (int i = 0; i < geometry.length; i++) {
                    if (geometry[i].getTriangleMeshArray() != null) {
                        TriangleMesh[] mesh = geometry[i].getTriangleMeshArray();
                        if (mesh != null) {
                            for (int j = 0; j < mesh.length; j++) {
                                if (mesh[j] != null) {
                                    // Keeps the highest level seen in any mesh whatever the order:
                                    // LOD2 followed by LOD1 stays LOD2.
                                    if (mesh[j].lodLevel != TriangleMesh.LODLevel.NONE) {
                                        hasLod = true;
                                        if (mesh[j].lodLevel == TriangleMesh.LODLevel.LOD1) {
                                            if (maxLod != TriangleMesh.LODLevel.LOD2 && maxLod != TriangleMesh.LODLevel.LOD3) {
                                                maxLod = TriangleMesh.LODLevel.LOD1;
                                            }
                                        } else if (mesh[j].lodLevel == TriangleMesh.LODLevel.LOD2) {
                                            if (maxLod != TriangleMesh.LODLevel.LOD3) {
                                                maxLod = TriangleMesh.LODLevel.LOD2;
                                            }
                                        } else if (mesh[j].lodLevel == TriangleMesh.LODLevel.LOD3) {
                                            maxLod = TriangleMesh.LODLevel.LOD3;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public float getOffsetScale() {
        return this.offsetScale;
    }

    public void setOffsetScale(float offsetScale) {
        this.offsetScale = offsetScale;
    }

    public final void setTransparency(final boolean transparent, final int type, final float alpha) {
        // An alpha at or below 0.05 forces the flag off, though type and alpha are still stored:
        // alpha 0.03 leaves the renderable opaque.
        this.transparent = alpha > 0.05f ? transparent : false;
        this.transparencyType = type;
        this.transparencyAlpha = alpha;
    }

    public final void setTransparency(final boolean transparent) {
        this.transparent = transparent;
    }

    public final boolean isTransparent() {
        return transparent;
    }

    public final int getTransparencyType() {
        return transparencyType;
    }

    public final float getTransparencyAlpha() {
        return transparencyAlpha;
    }
    
    protected void addTexturepathToDevText(PickData pd) {
        // Adds texture URLs to the hover dev text only when graphics debug is on, the connection
        // is dev and the model data is Collada.
        if (!Options.SHOW_GRAPHICS_DEBUG) {
            return;
        }
        if (world.getServerConnection().isDev() && getModelWrapper() != null && getModelWrapper().getModelData() != null && getModelWrapper().getModelData() instanceof AbstractColladaModelData) {
            AbstractColladaModelData abstractModelData = (AbstractColladaModelData) getModelWrapper().getModelData();
            Map<ColladaMaterial, ResourceTexture> loadedTextureList = abstractModelData.getLoadedTextures();
            if (loadedTextureList != null) {
                for (ResourceTexture currentTexture : loadedTextureList.values()) {
                    if (currentTexture != null) {
                        pd.addDevText("Texture: " + currentTexture.getUrl(), world.getServerConnection().isDev());
                    }
                }
            }
        }
    }

    public boolean canPlaceOn() {
        return false;
    }
}
