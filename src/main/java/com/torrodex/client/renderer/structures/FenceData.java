/*
 * Represents one fence, wall or gate segment along a tile edge, from its start tile to an end tile
 * one step along x or y. It renders either a full model or a two-sided billboard quad. touch
 * samples terrain heights at both ends, then places the segment, sizes its bounding volume,
 * rebuilds the lean-following transform and rewrites the billboard vertices. initialize must be
 * called to register for modelLoaded, which stores the loaded model, its "open" animation and its
 * particle effects. gameTick steps the shared openness value that prepareRender, updateTransform
 * and the animation sounds all read.
 */
package com.torrodex.client.renderer.structures;

import com.torrodex.client.game.SeasonManager;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Material;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.SubPickableUnit;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.effects.CustomParticleEffect;
import com.torrodex.client.renderer.effects.CustomParticleEffectInfo;
import com.torrodex.client.renderer.effects.CustomParticleEffectXml;
import com.torrodex.client.renderer.model.AnimationData;
import com.torrodex.client.renderer.model.ModelLoadListener;
import com.torrodex.client.renderer.model.ModelResourceLoader;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.renderer.model.collada.ColladaAnimationHandler;
import com.torrodex.client.renderer.model.collada.ColladaModelData;
import com.torrodex.client.renderer.model.collada.animation.ColladaAnimation;
import com.torrodex.client.resources.textures.IconLoader;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.sound.MovableSoundSource;
import com.torrodex.client.timing.IFloat;
import com.torrodex.client.util.ColorPicker;
import com.torrodex.client.util.GLHelper;
import com.torrodex.math.Transform;
import com.torrodex.shared.constants.StructureConstantsEnum;
import com.torrodex.shared.constants.WallConstants;

import java.nio.FloatBuffer;
import java.util.List;

import javax.vecmath.Matrix4f;

public class FenceData extends StructureData implements ModelLoadListener {
    private static final float[] SHEAR_MATRIX = new float[]{1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f};
    /**
     * Far endpoint tile, set once in the constructor from dir; equals the start tile for an
     * unknown direction.
     */
    private final int xEnd;
    private final int yEnd;

    private float r;
    private float g;
    private float b;
    private float a;
    private Color fenceColor;

    private float groundHeight;
    private float endGroundHeight;
    private final byte dir;

    private StructureConstantsEnum type;
    private final boolean complete;

    private final boolean reversed;
    private final boolean isGate;

    /**
     * Tile-plane normal (x, y, up); rebuildBillboard writes it as (normal[0], normal[2],
     * normal[1]) so that the tile y axis becomes the world z axis.
     */
    private final float[] normal = new float[3];
    private boolean open = false; // Not animated
    private boolean mayPass = false;
    /**
     * Open fraction from 0 (closed) to 1 (open), moved by gameTick and read during rendering with
     * the tick fraction.
     */
    private final IFloat openness = new IFloat(0f);
    /**
     * Terrain heights at the start (h1) and end (h2) points, refreshed by touch; their difference
     * drives the shear, the slope matrix and the billboard corners.
     */
    private float h1;
    private float h2;
    private float collisionHeight;
    private float collisionThickness;

    private String modelName;
    private ModelResourceWrapper model;
    private AnimationData openAnimation;

    private Transform renderTransform;
    /**
     * Final model matrix, handed out by reference in getModels and rewritten in place by
     * updateTransform.
     */
    private Matrix renderModelMatrix;
    private Matrix renderModelMatrixTform;
    private Matrix renderModelMatrixShear;

    private RenderState renderState;

    /**
     * Set on every render and cleared after one animTick, so the animation is applied at most once
     * per rendered frame.
     */
    private boolean doAnimTick = true;

    private VertexBuffer billboardVertex = null;
    private Texture billboardTexture = null;

    /**
     * Shared by all fences and set by the static initializer; stays null when GLSL is disabled,
     * and the billboard is then queued without a material.
     */
    private static MaterialInstance billboardMaterial = null;
    private static MaterialInstance billboardDeferredMaterial = null;

    // dont update texture too often.
    private SeasonManager.Season lastSeason;
    private String name = null;

    /**
     * Everything touch reads (the end tile, the normal and the transform and matrix objects) is
     * set up before it runs at the end.
     */
    public FenceData(long id, int x, int y, int offset, byte dir, StructureConstantsEnum type, boolean reversed, byte layer, String name) {
        super(id, x, y, offset, layer);

        r = 0f;
        g = 0f;
        b = 0f;
        a = 0f;

        this.dir = dir;
        this.type = type;
        this.complete = WallConstants.isBlocking(type);
        this.reversed = reversed;
        this.isGate = WallConstants.isGate(type);
        this.collisionHeight = WallConstants.getCollisionHeight(type);
        this.collisionThickness = WallConstants.getCollisionThickness(type);
        this.realHeight = offset;
        this.name = name;

        // Direction 0 spans one tile along x and faces -y; 1 and 2 span along y and face +x. Any
        // other value gives a zero-length segment with a zero normal.
        if (dir == 0) { // Fence runs from x to x+1
            this.xEnd = this.xTile + 1;
            this.yEnd = this.yTile;

            this.normal[0] = 0f;
            this.normal[1] = -1f;
            this.normal[2] = 0f;
        } else if (dir == 1 || dir == 2) { // Fence runs from y to y+1
            this.xEnd = this.xTile;
            this.yEnd = this.yTile + 1;

            this.normal[0] = 1f;
            this.normal[1] = 0f;
            this.normal[2] = 0f;
        } else {
            this.xEnd = this.xTile;
            this.yEnd = this.yTile;
            if (Options.logExtraErrors.value()) {
                System.out.println(dir + " is not a wall direction!");
            }
        }

        this.renderTransform = new Transform();
        this.renderModelMatrix = new Matrix();
        this.renderModelMatrixTform = new Matrix();
        this.renderModelMatrixShear = new Matrix();

        this.renderState = new RenderState();
        // Alpha-tested at 0.7 with depth writes, so cut-out texels are discarded; deferred shading
        // draws opaque, forward rendering alpha-blends.
        this.renderState.alphatest = Primitive.TestFunc.GREATEREQUAL;
        this.renderState.alphaval = 0.7f;
        this.renderState.depthwrite = true;
        this.renderState.depthtest = Primitive.TestFunc.LESSEQUAL;

        if (GLHelper.useDeferredShading()) {
            this.renderState.blendmode = Primitive.BlendMode.OPAQUE;
        } else {
            this.renderState.blendmode = Primitive.BlendMode.ALPHABLEND;
        }

        setupModel();
        touch();
    }

    private void setupModel() {
        // The model depends on type, damage state and height offset, so damage or height changes
        // need updateModel to pick a new model.
        modelName = WallConstants.getModelName(type, getDamageState(), getRealHeight() / 30);
        this.model = ModelResourceLoader.getModel(modelName);
    }

    public void initialize() {
        // Needed before modelLoaded can ever fire; without it openAnimation stays null and the
        // particle effects are never added.
        model.addLoadListener(this);
    }

    /**
     * The double negation is true exactly when type is one of the four arched door types.
     */
    public static boolean isAlwaysOpen(StructureConstantsEnum type) {
        return !(type != StructureConstantsEnum.WALL_DOOR_ARCHED_PLAN
                && type != StructureConstantsEnum.WALL_DOOR_ARCHED_WOODEN
                && type != StructureConstantsEnum.WALL_DOOR_ARCHED_STONE_DECORATED
                && type != StructureConstantsEnum.WALL_DOOR_ARCHED_WOODEN_PLAN);
    }

    @Override
    public void updateModel() {
        // The listener must leave the old wrapper before setupModel replaces it, or the old
        // model's load could overwrite the new one.
        model.removeLoadListener(this);
        setupModel();
        model.addLoadListener(this);
    }

    /**
     * Builds the model matrix as transform times shear. The transform places the segment relative
     * to the render origin and rotates it by direction, gate swing and reversal.
     */
    private final void updateTransform() {
        float alpha = world.getTickFraction();

        // Example: dir 0, not reversed, closed gives a 180 degree turn. A gate with no open
        // animation at openness 1 adds 90, giving -(-180 + 90) = 90 degrees.
        float directionAngle = (dir == 0) ? -180f : -90f;
        float fakeAnimationAngle = 0f;
        if (isGate && openAnimation == null) // If there's no open animation, this just rotates the gate
            fakeAnimationAngle = openness.getValue(alpha) * 90f;

        float dist = 4f;
        float hDist = (h2 - h1);

        // A reversed segment is moved 4 units (one tile) back along x and turned 180 degrees.
        renderTransform.translation.set(getXPos() + (reversed ? -dist : 0) - world.getRenderOriginX(),
                getHPos(),
                getYPos() - world.getRenderOriginY());
        renderTransform.rotation.fromAngles(0f,
                (float) Math.toRadians(-(directionAngle + fakeAnimationAngle) + (reversed ? 180f : 0f)),
                0f);


        renderModelMatrixTform.fromTransform(renderTransform);
        renderModelMatrixShear.identity();
        // Writes the slope -(h2 - h1) / 4 into element 1 of an identity matrix so the model leans
        // by the height change over one 4-unit tile; for example h1 = 10 and h2 = 12 give -0.5.
        renderModelMatrixShear.getBuffer().put(1, (-hDist / 4f));

        com.torrodex.client.renderer.Matrix.mult(renderModelMatrixTform, renderModelMatrixShear, renderModelMatrix);
    }

    @Override
    public void animTick() {
        if (doAnimTick && model.isLoaded()) {
            applyAnim();
            doAnimTick = false;
        }
    }

    @Override
    public void gameTick() {
        // Openness moves 0.05 per game tick toward the target state, so a full swing takes 20
        // ticks, and it is clamped to 0..1.
        float o = openness.getValue();
        o += open ? 0.05 : -0.05;

        if (o < 0f) {
            o = 0f;
        }

        if (o > 1f) {
            o = 1f;
        }

        openness.setValue(o);
        UpdateAnimationSound(o);

    }

    @Override
    public void prepareRender() {
        if (model.isLoaded() && !isStatic() && openAnimation != null) {
            float alpha = world.getTickFraction();
            openAnimation.apply(openness.getValue(alpha));
        }
    }

    @Override
    public void preparePick() {

    }

    /**
     * Only Collada open animations have sounds. Both ends of the swing reset them so the next
     * swing can play them again, and the sound source is created lazily at the fence position and
     * kept in step with it.
     */
    private void UpdateAnimationSound(float timeInAnimation) {
        // Skip sound if not using collada
        if (this.openAnimation != null && openAnimation instanceof ColladaAnimation) {
            // Typecast to the necessary class and access the sound functions
            ColladaAnimation openColladaAnimation = (ColladaAnimation) openAnimation;

            // Reset sound effect when the animation has finished
            if (timeInAnimation <= 0f)
                openColladaAnimation.resetAnimationSounds();
            else if (timeInAnimation >= 1f)
                openColladaAnimation.resetAnimationSounds();

            // Update soundSource position
            if (soundSource == null)
                soundSource = new MovableSoundSource(getXPos(), getYPos(), getHPos());
            else
                soundSource.setPosition(getXPos(), getYPos(), getHPos());

            // While closing, openness falls, so the time is mirrored; openness 0.3 while closing
            // plays as 0.7. Nothing plays at exactly 0 or 1.
            float timeToUse; // The time to use in the sound check
            if (open) { // Make sure the sounds are reversed
                timeToUse = timeInAnimation;
            } else {
                timeToUse = 1f - timeInAnimation;
            }

            // If the time is between 0 and 1 play the sound from the correct location
            if (timeToUse > 0 && timeToUse < 1) {
                openColladaAnimation.playAnimationSound(world, soundSource, timeToUse);
            }
        }
    }

    @Override
    public int getModels(List<ModelResourceWrapper> models, List<Matrix> matrix) {
        // One model per fence, paired with the live matrix that updateTransform keeps current.
        models.add(this.model);
        matrix.add(renderModelMatrix);
        return 1;
    }

    @Override
    public void render(Queue queue) {
        // Finishes the animation-sync registration that modelLoaded deferred because the fence had
        // no cell yet.
        if (this.addToSynchQue && model.isCollada()) {
            this.addToSynchQue = false;
            if (model.hasAnimation()) {
                ColladaAnimationHandler.getInstance().addToSynchQue(this);
            }
        }
        this.doAnimTick = true;
        // Close fences draw the full model. Distant ones draw the billboard, except for the rubble
        // and magic fire types, which draw nothing when distant.
        if (!isClose) {
            if (shouldRenderDistance()) {
                renderDistant(queue, renderState, getRenderColor(), ModelRenderMode.RENDER_NORMAL);
            }
        } else {
            renderClose(queue, renderState, getRenderColor(), ModelRenderMode.RENDER_NORMAL);
        }
    }

    private void renderClose(Queue queue, RenderState state, Color color, ModelRenderMode mode) {
        // The LOD is chosen even before the model is loaded; drawing waits until it is.
        this.calculateCurrentLOD(this.model);
        if (!this.model.isLoaded()) return;
        this.model.render(queue, this.renderModelMatrix, color, null, null, null, state, mode, 0, 0f, this.currentLod);
    }

    private void renderDistant(Queue queue, RenderState state, Color color, ModelRenderMode mode) {
        // Nothing to draw until touch has built the billboard buffer.
        if (billboardVertex == null) {
            return;
        }

        // Since && binds tighter than ||, the texture reloads on a season change in normal mode,
        // or whenever no texture exists yet. If loading throws, lastSeason is left unchanged, so
        // the load is tried again on the next call.
        if (mode == ModelRenderMode.RENDER_NORMAL && lastSeason != world.getSeasonManager().getSeason() || billboardTexture == null) {
            // only reload the texture when the season has changed
            try {
                billboardTexture = ResourceTextureLoader.getTexture(WallConstants.getTextureName(type).concat(world.getSeasonManager().getSeasonAppendix()));
                lastSeason = world.getSeasonManager().getSeason();

            } catch (Exception e) {
            }

        }


        MaterialInstance material = queue.isDeferred() ? billboardDeferredMaterial : billboardMaterial;
        Primitive p = queue.reservePrimitive();
        p.copyStateFrom(state);
        p.type = Primitive.Type.TRIANGLESTRIP;
        // The ten vertices written by rebuildBillboard form a strip of eight triangles.
        p.num = 8;

        // Pick and solid modes draw untextured so the pick colour comes through flat.
        p.texture[0] = mode == ModelRenderMode.RENDER_NORMAL ? billboardTexture : null;

        if (material != null) {
            p.materialInstance = material;
            p.program = material.getProgram();
            p.bindings = material.getProgramBindings(p.program);
        }

        if (color != null) {
            p.r = color.r;
            p.g = color.g;
            p.b = color.b;
            p.a = color.a;
        }
        p.vertex = billboardVertex;
        p.index = null;
        queue.queue(p, null);
    }

    /**
     * Writes ten strip vertices of eight floats each: position, normal, u, v. Four front vertices
     * run start to end with the normal, and the repeated end vertices make degenerate triangles
     * that join them to a back face. The back face runs from end to start with the normal flipped,
     * so the quad shows from both sides.
     */
    private void rebuildBillboard() {
        if (billboardVertex == null) {
            // Created once and reused; later touch calls only rewrite its contents.
            billboardVertex = VertexBuffer.create(VertexBuffer.Usage.STRUCTURE, 10, true, false, true, false, false, 2, 0, false, true);
        }
        float billboardHeight;
        if (this.type == StructureConstantsEnum.FENCE_STONEWALL_HIGH || this.type == StructureConstantsEnum.FENCE_PALISADE) {
            billboardHeight = 5f;
        } else if (this.type == StructureConstantsEnum.FENCE_PALISADE_GATE) {
            billboardHeight = 6f;
        } else {
            billboardHeight = 4f;
        }

        // Tiles are 4 world units wide and height offsets are stored in tenths. A realHeight of 60
        // lifts the quad by 6 above the terrain heights h1 and h2.
        float hoffset = getRealHeight() / 10f;

        FloatBuffer vertex = billboardVertex.lock();

        // Positions are baked relative to the render origin at rebuild time, so they are only
        // current until the origin moves and touch runs again.
        float ox = world.getRenderOriginX();
        float oy = world.getRenderOriginY();

        vertex.put(xTile * 4 - ox).put(hoffset + h1).put(yTile * 4 - oy).put(normal[0]).put(normal[2]).put(normal[1]).put(0f).put(1f);
        vertex.put(xTile * 4 - ox).put(hoffset + h1 + billboardHeight).put(yTile * 4 - oy).put(normal[0]).put(normal[2]).put(normal[1]).put(0f).put(0f);

        vertex.put(xEnd * 4 - ox).put(hoffset + h2).put(yEnd * 4 - oy).put(normal[0]).put(normal[2]).put(normal[1]).put(1f).put(1f);
        vertex.put(xEnd * 4 - ox).put(hoffset + h2 + billboardHeight).put(yEnd * 4 - oy).put(normal[0]).put(normal[2]).put(normal[1]).put(1f).put(0f);
        vertex.put(xEnd * 4 - ox).put(hoffset + h2 + billboardHeight).put(yEnd * 4 - oy).put(normal[0]).put(normal[2]).put(normal[1]).put(1f).put(0f);

        vertex.put(xEnd * 4 - ox).put(hoffset + h2).put(yEnd * 4 - oy).put(-normal[0]).put(-normal[2]).put(-normal[1]).put(1f).put(1f);
        vertex.put(xEnd * 4 - ox).put(hoffset + h2).put(yEnd * 4 - oy).put(-normal[0]).put(-normal[2]).put(-normal[1]).put(1f).put(1f);
        vertex.put(xEnd * 4 - ox).put(hoffset + h2 + billboardHeight).put(yEnd * 4 - oy).put(-normal[0]).put(-normal[2]).put(-normal[1]).put(1f).put(0f);

        vertex.put(xTile * 4 - ox).put(hoffset + h1).put(yTile * 4 - oy).put(-normal[0]).put(-normal[2]).put(-normal[1]).put(0f).put(1f);
        vertex.put(xTile * 4 - ox).put(hoffset + h1 + billboardHeight).put(yTile * 4 - oy).put(-normal[0]).put(-normal[2]).put(-normal[1]).put(0f).put(0f);

        billboardVertex.unlock();
    }

    /**
     * Returns an identity matrix with one shear term that raises height by the slope per world
     * unit along the run axis. For example h1 = 0 and h2 = 2 give a slope of 0.5, a rise of 2 over
     * the 4-unit tile. m10 shears along x for dir 0; every other dir shears along z.
     */
    public Matrix4f getSlopeMatrix() {
        float dist = 4f;
        Matrix4f mat = new Matrix4f();
        mat.setIdentity();

        float slope = (h2 - h1) / 4f;
        if (dir == 0) {
            mat.m10 = slope;
        } else {
            mat.m12 = slope;
        }

        return mat;
    }

    @Override
    public boolean isLoaded() {
        return model.isLoaded();
    }

    @Override
    public void touch() {
        // Both heights must be read first, because the volume, transform and billboard below all
        // depend on them.
        h1 = terrainBuffer.getInterpolatedHeight(xTile * 4, yTile * 4);

        h2 = terrainBuffer.getInterpolatedHeight(xEnd * 4, yEnd * 4);

        int xMin = xTile;
        int yMin = yTile;
        float zMin = h1;

        int xMax = xTile;
        int yMax = yTile;
        float zMax = h1;

        if (xEnd < xMin) {
            xMin = xEnd;
        }
        if (xEnd > xMax) {
            xMax = xEnd;
        }

        if (yEnd < yMin) {
            yMin = yEnd;
        }
        if (yEnd > yMax) {
            yMax = yEnd;
        }

        if (h2 < zMin) {
            zMin = h2;
        }
        if (h2 > zMax) {
            zMax = h2;
        }

        float oldgh = groundHeight;
        groundHeight = terrainBuffer.getInterpolatedHeight(xTile * 4, yTile * 4);
        setPos(xTile * 4, groundHeight + (realHeight / 10f), yTile * 4);

        float oldegh = endGroundHeight;
        endGroundHeight = terrainBuffer.getInterpolatedHeight(xEnd * 4, yEnd * 4);
        float minGroundHeight = Math.min(groundHeight, endGroundHeight);
        float maxGroundHeight = Math.max(groundHeight, endGroundHeight);
        // The volume is padded by a quarter tile (1 unit) around both endpoints horizontally, and
        // reaches 4 + 1 units above the higher ground point plus the height offset.
        getVolume().set(((float) xMin - 0.25f) * 4f, minGroundHeight + (realHeight / 10f), ((float) yMin - 0.25f) * 4f,
                ((float) xMax + 0.25f) * 4f, maxGroundHeight + (realHeight / 10f) + 4f + 1f, ((float) yMax + 0.25f) * 4f);

        // Collision data is reinserted only when a ground height actually changed, and only if the
        // structure was registered, as shown by removal succeeding.
        if ((oldgh != groundHeight || oldegh != endGroundHeight)) {
            if (world.getCollisionManager().removeStructure(this)) {
                world.getCollisionManager().addStructure(this);
            }
        }

        updateTransform();
        rebuildBillboard();
    }

    @Override
    public void remove() {
        model.removeLoadListener(this);
        // Removes the particle effects that modelLoaded added to the effect renderer, then frees
        // the billboard buffer.
        if (this.getModelWrapper().isLoaded() && this.getModelWrapper().getModelData() instanceof ColladaModelData) {
            ColladaModelData modelData = (ColladaModelData) this.getModelWrapper().getModelData();
            if (modelData.getModel() != null && !modelData.getModel().customParticleEffectList.isEmpty()) {
                // remove the particles
                for (int i = 0; i < modelData.getModel().customParticleEffectList.size(); i++) {
                    CustomParticleEffect ce = modelData.getModel().customParticleEffectList.get(i);
                    if (ce != null)
                        world.getWorldRenderer().getEffectRenderer().removeEffect(ce);
                }
            }
        }

        if (billboardVertex != null) {
            billboardVertex.delete();
        }
    }

    @Override
    public final boolean wantsGameTicks() {
        // Gates need ticks to move openness even when their model is static.
        return isGate || !isStatic();
    }

    @Override
    public final boolean isStatic() {
        // Any animated model makes the fence dynamic; otherwise only gates and fences with a
        // colour set are non-static.
        if (this.getModelWrapper() != null && this.getModelWrapper().hasAnimation()) {
            return false;
        }
        return !isGate && fenceColor == null;
    }

    @Override
    public String getHoverName() {
        // A custom name is appended after the type name with " - ".
        if (name == null)
            return WallConstants.getName(type);
        else
            return WallConstants.getName(type) + " - " + name;
    }

    @Override
    public void getHoverDescription(PickData pd) {
        pd.addDevText(this.model.getResourceUrl().toString(), world.getServerConnection().isDev());
        // The prefix says "Missing: " when the model's URL equals a fixed missing-model resource,
        // and "Model: " otherwise.
        pd.addDevText((this.model.getResourceUrl().toString().equalsIgnoreCase("internal:res/missingmodel/bag.xsi") ? "Missing: " : "Model: ")
                + this.modelName, world.getServerConnection().isDev());
        pd.addDevText("gate: " + isGate + ", closed: " + open + ", rot: " + openness.getValue()
                + " dam: " + damageState);
        pd.addDevText("x,y = [" + this.xTile + ", " + this.yTile + "] distant=" + !this.isClose + " hOffs=" + this.realHeight);
        pd.addDevText("id: " + this.getId() + "  layer: " + this.getLayer());
        pd.addDevText("LOD: " + this.currentLod);
        if (com.torrodex.client.options.Options.SHOW_GRAPHICS_DEBUG) {
            addTexturepathToDevText(pd);
            pd.addDevText("Distance texture mapping: " + WallConstants.getTextureName(this.type).concat(world.getSeasonManager().getSeasonAppendix()), world.getServerConnection().isDev());
        }
    }


    /**
     * Set by modelLoaded when an animated Collada model loads before a cell is assigned, and
     * consumed by the next render.
     */
    boolean addToSynchQue = false;

    @Override
    public boolean wantNewModelCopy() {
        return false;
    }

    @Override
    public void modelLoaded(ModelResourceWrapper loadedModel) {

        // May run more than once, since updateModel re-registers on a new wrapper. A null "open"
        // animation makes updateTransform fall back to rotating a gate.
        this.model = loadedModel;
        this.openAnimation = this.model.getAnimation("open");
        if (this.cell != null) {
            this.cell.structureUpdated(this);
        }
        if (loadedModel.isCollada()) {
            if (loadedModel.hasAnimation()) {
                if (this.cell == null) {
                    this.addToSynchQue = true;
                } else {
                    ColladaAnimationHandler.getInstance().addToSynchQue(this);
                }
            }
            // An open animation is attached to the model before any particle effects are set up.
            if (openAnimation != null) {
                openAnimation.addToModel();
            }

            if (loadedModel.getModelData() instanceof ColladaModelData) {
                ColladaModelData modelData = (ColladaModelData) loadedModel.getModelData();
                if (!modelData.getModel().customParticleEffectList.isEmpty()) {
                    for (int i = 0; i < modelData.getModel().customParticleEffectList.size(); i++) {
                        CustomParticleEffect ce = modelData.getModel().customParticleEffectList.get(i);
                        // Effects whose names are missing from the XML effect list are skipped and
                        // never added to the renderer.
                        CustomParticleEffectInfo effectInfo = CustomParticleEffectXml.getCustomParticleList().get(ce.getName());
                        if (effectInfo != null) {
                            float directionAngle = (dir == 0) ? -180f : -90f;
                            ce.initialize(world, effectInfo, this, this.getLayer(), directionAngle);
                            world.getWorldRenderer().getEffectRenderer().addEffect(ce);
                        }
                    }
                }
            }

        }
        checkForMaxLod(this.model);
        // Re-run because openAnimation may have just changed, which switches the gate between a
        // real animation and the fallback rotation.
        updateTransform();
    }

    @Override
    public void pick(Queue queue, boolean rough) {
        // A rough pick tests the billboard and a fine pick tests the full model, both drawn solid
        // in the current pick colour.
        if (isClose || shouldRenderDistance()) {
            if (rough) {
                if (shouldRenderDistance()) {
                    renderDistant(queue, renderState, com.torrodex.client.util.ColorPicker.colorCurrent(), ModelRenderMode.RENDER_SOLID);
                }
            } else {
                renderClose(queue, renderState, com.torrodex.client.util.ColorPicker.colorCurrent(), ModelRenderMode.RENDER_SOLID);
            }
        }
    }

    @Override
    public void renderShadow(Queue queue) {
        // Shadows always use the full model, whatever the distance state.
        renderClose(queue, renderState, null, ModelRenderMode.RENDER_SHADOW);
    }

    @Override
    public void renderPicked(Queue queue, RenderState state, Color color) {
        renderClose(queue, state, color, ModelRenderMode.RENDER_SOLID);
    }

    public void setMayPass(boolean newMayPass) {
        this.mayPass = newMayPass;
    }

    public boolean getMayPass() {
        return this.mayPass;
    }

    public final void setColor(float aR, float aG, float aB, float aA) {
        r = aR;
        g = aG;
        b = aB;
        a = aA;

        // An alpha below 1 clears the colour, so rendering falls back to Color.ONE and a non-gate
        // fence without animation becomes static again.
        if (aA < 1f) {
            fenceColor = null;
        } else {
            if (fenceColor == null) {
                fenceColor = new Color(aR, aG, aB, aA);
            } else {
                fenceColor.set(aR, aG, aB, aA);
            }
        }
    }

    /**
     * Grey colours are blended toward mid-grey 0.5 with weight a * 0.4; white at a = 1 gives 1 *
     * 0.4 + 0.6 * 0.5 = 0.7. Other colours are brightened by ((1 - a) * 0.39 + 0.11) * 2, which is
     * 0.22 per channel at a = 1, and drawn at full alpha.
     */
    public Color getRenderColor() {
        if (fenceColor == null) {
            return Color.ONE;
        }
        float r = fenceColor.r;
        float g = fenceColor.g;
        float b = fenceColor.b;
        float a = fenceColor.a;

        if (r == g && r == b) {
            float aa = a * 0.4f;
            return new Color(r * aa + (1f - aa) * 0.5f, g * aa + (1f - aa) * 0.5f, b * aa + (1f - aa) * 0.5f, a);
        } else {
            float aFactor = (1f - a) * 0.39f + 0.11f;
            aFactor *= 2f;
            return new Color(r + aFactor, g + aFactor, b + aFactor, 1f);
        }
    }

    public final void setOpen(boolean aOpen) {
        open = aOpen;
    }

    /**
     * Exact comparison with the start or end tile, so only whole tile coordinates can match.
     */
    public final boolean touches(float x, float y) {
        return ((x == this.xTile) && (y == this.yTile)) || ((x == this.xEnd) && (y == this.yEnd));
    }

    @Override
    public boolean targetMatches(int targetMask) {
        // Accepts any mask that has bit 1024 set.
        return (targetMask & 1024) != 0;
    }

    @Override
    public AnimationData getAnimation(String animationName) {
        if (this.getModelWrapper() != null) {
            return this.getModelWrapper().getAnimation(animationName);
        }
        return null;
    }

    @Override
    public ModelResourceWrapper getModelWrapper() {
        return model;
    }

    @Override
    public List<SubPickableUnit> getSubPickableUnitList() {
        return null;
    }

    public int getTileXEnd() {
        return xEnd;
    }

    public int getTileYEnd() {
        return yEnd;
    }

    public byte getDir() {
        return this.dir;
    }

    public boolean isGate() {
        return isGate;
    }

    public StructureConstantsEnum getType() {
        return type;
    }

    public boolean isOpen() {
        return open;
    }

    @Override
    public Texture getIconTexture() {
        return IconLoader.getIcon((short) WallConstants.getIconId(type));
    }

    @Override
    public short getIconId() {
        return (short) WallConstants.getIconId(type);
    }

    /**
     * Rubble and magic fire types never draw, or are picked as, a billboard.
     */
    private boolean shouldRenderDistance() {
        return !(this.type == StructureConstantsEnum.WALL_RUBBLE || this.type == StructureConstantsEnum.FENCE_RUBBLE || this.type == StructureConstantsEnum.FENCE_MAGIC_FIRE);
    }

    static {
        // Materials are created once per class load. The deferred variant exists only when
        // deferred shading is on, and both stay null if GLSL is disabled.
        if (!Options.useGLSL.disabled()) {
            billboardMaterial = Material.load("material.mesh.static").instance();
            if (GLHelper.useDeferredShading()) {
                billboardDeferredMaterial = Material.load("material.gbuffer.static").instance();
            }
        }
    }

    public boolean isComplete() {
        return complete;
    }

    public float getCollisionHeight() {
        return collisionHeight;
    }

    public float getCollisionThickness() {
        return collisionThickness;
    }

    @Override
    public ModelResourceWrapper getModel() {
        return model;
    }

}
