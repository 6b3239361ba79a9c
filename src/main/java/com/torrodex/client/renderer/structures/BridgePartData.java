/*
 * Client-side rendering object for one tile of a bridge. It turns the tile position, direction
 * byte and slope byte into world matrices. It draws the main model, a stack of extension models
 * reaching down to the terrain for support pieces, and an optional road paving quad. setupModel
 * picks model names from type, material, state and damage, then calls touch, which recomputes
 * terrain-derived heights and rebuilds the bounding volume and every matrix. The part also listens
 * for its model's loading: initialize registers it, modelLoaded rebuilds sub-pickable units and
 * the volume, and updateModel moves the listener to a newly chosen model.
 */
package com.torrodex.client.renderer.structures;

import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Material;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.RenderVector;
import com.torrodex.client.renderer.SubPickableUnit;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.cell.Volume;
import com.torrodex.client.renderer.light.LightManager;
import com.torrodex.client.renderer.model.AnimationData;
import com.torrodex.client.renderer.model.ModelLoadListener;
import com.torrodex.client.renderer.model.ModelResourceLoader;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.renderer.model.collada.AbstractColladaModelData;
import com.torrodex.client.renderer.model.collada.ColladaAnimationHandler;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;
import com.torrodex.client.renderer.shaders.StateUniformManager;
import com.torrodex.client.renderer.terrain.TerrainTexture;
import com.torrodex.client.resources.textures.IconLoader;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.ColorPicker;
import com.torrodex.client.util.GLHelper;
import com.torrodex.math.Transform;
import com.torrodex.mesh.Tiles;
import com.torrodex.shared.constants.BridgeConstants;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4f;

/**
 * Type, material, state, direction and slope are fixed at construction; only the model choice, the
 * terrain-derived heights and the matrices built from them change afterwards.
 */
public class BridgePartData extends StructureData implements ModelLoadListener {
    private final BridgeConstants.BridgeType type;
    private final long bridgeId;
    private final BridgeConstants.BridgeMaterial material;
    private final BridgeConstants.BridgeState state;
    /**
     * Raw direction byte in 45-degree steps; rotation keeps it in degrees, so dir 2 gives 90 and
     * dir 6 gives 270.
     */
    private final int dir;
    private final float rotation;
    private final float angle;
    /**
     * Rise across the tile in world height units, which is the constructor byte divided by 10;
     * negative values slope downward.
     */
    private final float slope;
    private String modelName;
    private final boolean isSupport;
    private String modelExtensionName;
    /**
     * For support pieces, the lowest of the four terrain corner heights minus the absolute slope;
     * extension segments are stacked down until they pass below it.
     */
    private float lowestCorner;
    /**
     * Height of the first extension segment, which is the part's own height minus the material's
     * extension offset.
     */
    private float extensionTop;
    private final float extensionOffset;
    private final byte roadType;
    private ModelResourceWrapper model;
    private ModelResourceWrapper modelExtension = null; // The model is under the bridge, to extend
    float groundHeight;
    private final Transform renderTransform;
    private final Matrix renderModelMatrix;
    /**
     * One matrix per extension segment, sized by updateTransform from extensionTop and
     * lowestCorner; it stays null for non-support parts.
     */
    private Matrix[] renderModelMatrixSupport;
    /**
     * shearMatrix, rotateMatrix and tempMatrix are scratch space for updateTransformWithHeight,
     * which overwrites all three on every call.
     */
    private final Matrix shearMatrix;
    private final Matrix rotateMatrix;
    private final Matrix tempMatrix;
    private final RenderState renderState;
    /**
     * One paving quad buffer shared by every part, created by the first constructor that finds it
     * null.
     */
    private static VertexBuffer pavingVbo;
    /**
     * Built only when roadType is non-zero, and derived from renderModelMatrix.
     */
    private Matrix pavingMatrix;
    /**
     * Rebuilt from the model's sub-selection properties each time a model finishes loading.
     */
    private List<SubPickableUnit> subPickableUnitList = new ArrayList<>();
    private final BridgeData bridge;
    /**
     * Half of the 4-unit tile width, used to rotate the paving quad about the tile centre.
     */
    private final float HALF_TILE_WIDTH = 2.0f;
    private MaterialInstance pavingMaterial;
    private MaterialInstance pavingMaterialDeferred;
    /**
     * Cleared by updateTransform; gameTick rebuilds the transforms while it is set.
     */
    private boolean dirty = true;
    /**
     * Reused eight-corner buffer for setVolumeFromModel, allocated on its first call with a loaded
     * model.
     */
    private RenderVector[] points;

    BridgePartData(long id, BridgeData bridgeData, int x, int y, int realHeight, BridgeConstants.BridgeType bridgeType, BridgeConstants.BridgeMaterial bridgeMaterial, BridgeConstants.BridgeState bridgeState, byte dir, byte slope, byte roadType, byte layer) {
        super(id, x, y, realHeight, layer, true);
        this.bridge = bridgeData;
        this.type = bridgeType;
        this.material = bridgeMaterial;
        this.state = bridgeState;
        this.dir = dir;
        // Each direction step is 45 degrees, so dir 3 gives 135.
        this.rotation = (float) (dir * 45);
        this.slope = (float) slope / 10.0f;
        this.extensionOffset = bridgeMaterial.getExtensionOffset();
        // Example: slope byte 20 gives slope 2.0 and angle atan(20/40), about 26.6 degrees; angle
        // is read only by the hover text.
        this.angle = (float) Math.toDegrees(Math.atan((float) slope / 40.0f));
        this.bridgeId = bridgeData.getId();
        this.isSupport = this.type.isSupportType();
        this.roadType = roadType;
        this.modelExtensionName = "";
        this.modelExtension = null;
        this.extensionTop = 0.0f;
        this.renderTransform = new Transform();
        this.renderModelMatrix = new Matrix();
        this.shearMatrix = new Matrix();
        this.rotateMatrix = new Matrix();
        this.tempMatrix = new Matrix();
        this.renderState = new RenderState();
        // Lazily create the shared buffer; every later instance reuses it.
        if (BridgePartData.pavingVbo == null) {
            createPavingVbo();
        }
        // Paving materials exist only when both GLSL and VBOs are enabled; otherwise they stay
        // null and renderPaving queues the quad with no shader program.
        if (!Options.useGLSL.disabled() && !Options.useVBO.disabled()) {
            this.pavingMaterial = Material.load("material.mesh.static").instance();
            if (GLHelper.useDeferredShading()) {
                this.pavingMaterialDeferred = Material.load("material.gbuffer.static").instance();
            }
        }
        // setupModel ends with touch, so heights, position, volume and matrices are all set when
        // the constructor returns.
        this.setupModel();
    }

    private void setupModel() {
        // A damageState of 60 or more selects the ".decayed" variant of the model name.
        this.modelName = BridgeConstants.BridgeType.getModelName(this.type, this.material, this.state) + (this.damageState >= 60.0f ? ".decayed" : "");
        this.model = ModelResourceLoader.getModel(this.modelName);
        // Only support types get an extension model; the else branch clears leftover extension
        // state when the model is chosen again.
        if (this.isSupport) {
            this.modelExtensionName = BridgeConstants.BridgeType.getExtensionModelName(this.type, this.material, this.state) + (this.damageState >= 60.0f ? ".decayed" : "");
            this.modelExtension = ModelResourceLoader.getModel(this.modelExtensionName);
        } else {
            this.modelExtensionName = "";
            this.modelExtension = null;
            this.extensionTop = 0.0f;
        }
        // Recompute terrain heights, volume and matrices for the chosen models.
        this.touch();
    }

    public void initialize() {
        // Registers this part for modelLoaded; the constructor does not register it.
        this.model.addLoadListener(this);
    }

    @Override
    public void gameTick() {
        // Rebuild the transforms only while the dirty flag is still set.
        if (this.dirty) {
            this.updateTransform();
        }
    }

    @Override
    public void preparePick() {
        for (final SubPickableUnit subunit : this.subPickableUnitList) {
            subunit.preparePick();
        }
    }

    @Override
    public void updateModel() {
        // Detach from the current wrapper before setupModel replaces it, so the old wrapper stops
        // notifying this part, then attach to the new one.
        this.model.removeLoadListener(this);
        this.setupModel();
        this.model.addLoadListener(this);
    }

    @Override
    public boolean targetMatches(final int targetMask) {
        return true;
    }

    @Override
    public boolean wantNewModelCopy() {
        return false;
    }

    /**
     * Directions 0 to 3 name diagonal neighbour tiles: 0 is (x-1, y-1), 1 is (x+1, y-1), 2 is
     * (x+1, y+1) and 3 is (x-1, y+1). A corner is pickable only when a bridge part exists there on
     * the same layer, and any other direction value returns true.
     */
    public boolean shouldPickCorner(final int direction) {

        if (direction == 0) {
            if (this.world.getCellRenderer().getBridgePartAt(this.xTile - 1, this.yTile - 1, this.getLayer()) == null)
                return false;
        }

        if (direction == 1) {
            if (this.world.getCellRenderer().getBridgePartAt(this.xTile + 1, this.yTile - 1, this.getLayer()) == null)
                return false;
        }

        if (direction == 2) {
            if (this.world.getCellRenderer().getBridgePartAt(this.xTile + 1, this.yTile + 1, this.getLayer()) == null)
                return false;
        }

        if (direction == 3) {
            if (this.world.getCellRenderer().getBridgePartAt(this.xTile - 1, this.yTile + 1, this.getLayer()) == null)
                return false;
        }

        return true;
    }

    @Override
    public void modelLoaded(final ModelResourceWrapper loadedModel) {
        // Adopt the delivered wrapper and drop the units built for the previous model.
        this.model = loadedModel;
        this.subPickableUnitList.clear();
        // Tell the owning cell, if there is one, that this structure's model changed.
        if (this.cell != null) {
            this.cell.structureUpdated(this);
        }

        if (loadedModel.getModelData() != null && loadedModel.getModelData() instanceof AbstractColladaModelData) {
            if (loadedModel.hasAnimation()) {
                ColladaAnimationHandler.getInstance().addToSynchQue(this);
            }
            final AbstractColladaModelData colladaModelData = (AbstractColladaModelData) loadedModel.getModelData();
            if (colladaModelData.getModel().subSelectionProperties != null) {
                for (final Map.Entry<String, Integer> subSelection : colladaModelData.getModel().subSelectionProperties.entrySet()) {
                    final String name = subSelection.getKey();
                    Integer direction = subSelection.getValue();
                    // Height of the part above the ground in tenths; for example, realHeight 55
                    // over groundHeight 3.0 gives 25.
                    final int hOffset = this.realHeight - (int) (this.groundHeight * 10.0f);
                    // Turns the model's stored direction into world space, one quarter per two
                    // direction steps; dir 2 turns stored 3 into (3 - 1 + 4) % 4 = 2, and the +4
                    // keeps the operand non-negative for dir up to 7.
                    direction = (direction - this.dir / 2 + 4) % 4;
                    this.subPickableUnitList.add(new SubPickableUnit(this.world, this, this.model, name, direction, hOffset));
                }
            }
        }
        // Refresh the max LOD and the bounding volume now that the real model data is present.
        this.checkForMaxLod(this.model);
        this.setVolumeFromModel();
    }

    @Override
    public void remove() {
    }

    @Override
    public boolean isStatic() {
        return true;
    }

    @Override
    public String getHoverName() {
        String roughName = "";

        // The result is the bridge name followed by a lower-cased part description in parentheses,
        // marked as planned or being built where that applies.
        if (state == BridgeConstants.BridgeState.PLANNED) {
            roughName = "planned " + type.getName();
        } else if (state.isBeingBuilt()) {
            roughName = type.getName() + " being built";
        } else {
            roughName = type.getName();
        }

        return this.bridge.getName() + " (" + roughName.toLowerCase() + ")";
    }

    @Override
    public AnimationData getAnimation(final String animationName) {
        if (this.getModelWrapper() != null) {
            return this.getModelWrapper().getAnimation(animationName);
        }
        return null;
    }

    @Override
    public ModelResourceWrapper getModelWrapper() {
        return this.model;
    }

    @Override
    public int getModels(final List<ModelResourceWrapper> models, final List<Matrix> matrix) {
        int num = 0;
        // Uses the same segment loop as updateTransform, so segment i pairs with
        // renderModelMatrixSupport[i]. For example, extensionTop 10 and lowestCorner 3.5 give
        // segments at 10, 7 and 4, then the main model, so the method returns 4.
        if (this.isSupport && this.renderModelMatrixSupport != null) {
            int i = 0;
            for (float ht = this.extensionTop; ht > this.lowestCorner; ht -= 3, ++num, ++i) {
                models.add(this.modelExtension);
                matrix.add(this.renderModelMatrixSupport[i]);
            }
        }
        models.add(this.model);
        matrix.add(this.renderModelMatrix);
        return ++num;
    }

    @Override
    public void render(final Queue queue) {
        this.renderClose(queue, this.renderState, null, ModelRenderMode.RENDER_NORMAL);
    }

    private void renderClose(final Queue queue, final RenderState state, final Color color, final ModelRenderMode mode) {
        this.calculateCurrentLOD(this.model);

        // render support model(s)
        if (this.isSupport && this.renderModelMatrixSupport != null) {
            // Support segments always render at LOD NONE; only the main model uses the computed
            // currentLod.
            for (int i = 0; i < this.renderModelMatrixSupport.length; ++i) {
                this.renderModel(queue, this.modelExtension, this.renderModelMatrixSupport[i],
                        state, color, TriangleMesh.LODLevel.NONE, mode);
            }
        }
        // render main model
        this.calculateCurrentLOD(this.model);
        // The LOD is computed again just before this call, because renderModel ran the same
        // calculation on the extension model for each support segment.
        this.renderModel(queue, this.model, this.renderModelMatrix,
                state, color, this.currentLod, mode);
    }

    private void renderModel(final Queue queue, final ModelResourceWrapper mrw, final Matrix renderMatrix,
                             final RenderState state, final Color color, final TriangleMesh.LODLevel lodLevelToUse, final ModelRenderMode mode) {

        this.calculateCurrentLOD(mrw);

        // Unloaded wrappers are skipped without drawing; drawing resumes once loading completes.
        if (!(mrw.isLoaded())) {
            return;
        }
        mrw.render(queue, renderMatrix, color, null, null, null, state, mode, 0, 0.0f, lodLevelToUse);
    }


    public void renderPaving(final Queue queue) {

        // Road type 0 means no paving.
        if (this.roadType == 0) {
            return;
        }
        final Tiles.Tile roadTileType = Tiles.getTile(this.roadType);

        final Primitive p = queue.reservePrimitive();

        // One quad from the shared buffer, placed by pavingMatrix, with the road tile's terrain
        // texture in slot 0.
        p.vertex = BridgePartData.pavingVbo;
        p.index = null;
        p.texture[0] = TerrainTexture.getTileTexture(this.world, roadTileType);
        p.type = Primitive.Type.QUADS;
        p.num = 1;
        p.depthOffset = -5.0f;
        // Forward queues light the quad with the primary light manager; deferred queues pass none,
        // which also skips the secondary-light count below.
        p.lightManager = queue.isDeferred() ? null : queue.getPrimaryLightManager();
        p.depthtest = Primitive.TestFunc.LESSEQUAL;
        p.alphatest = Primitive.TestFunc.ALWAYS;
        p.blendmode = Primitive.BlendMode.OPAQUE;

        // Either material may be null (see the constructor); in that case the quad is queued with
        // no program, bindings or shadow map.
        final MaterialInstance material = queue.isDeferred() ? this.pavingMaterialDeferred : this.pavingMaterial;
        if (material != null) {
            // The shader path binds the shadow map in slot 1 and, when normal maps are on, the
            // tile normal map in slot 3.
            p.texture[1] = StateUniformManager.get().getShadowMap();

            p.program = material.getProgram();
            p.bindings = material.getProgramBindings(p.program);
            p.materialInstance = material;

            if (GLHelper.useNormalMaps()) {
                p.texture[3] = TerrainTexture.getTileNormalMap(roadTileType);
            }
        } else {
            p.texture[1] = null;
            p.program = null;
            p.bindings = null;
        }

        if (p.lightManager != null) {
            p.numSecondaryLights = LightManager.getMaxSecondaryLights(p.lightManager, 0, p.program);
        }

        queue.queue(p, this.pavingMatrix);
    }

    /**
     * Shear that raises height linearly across the 4-unit tile: for rotation 0 or 180, m12 adds
     * slope/4 per unit of z, otherwise m10 adds it per unit of x. For example, slope 2.0 gives 0.5
     * per unit and 2.0 across the whole tile.
     */
    public Matrix4f getSlopeMatrix() {
        final float dist = 4.0f;
        final Matrix4f mat = new Matrix4f();
        mat.setIdentity();
        if (this.rotation == 0.0f || this.rotation == 180.0f) {
            mat.m12 = this.slope / dist;
        } else {
            mat.m10 = this.slope / dist;
        }
        return mat;
    }

    public float getRotation() {
        return this.rotation;
    }

    public int getDir() {
        return this.dir;
    }

    @Override
    public void touch() {
        // Tiles are 4 world units wide, so tile (x, y) starts at world (4x, 4y).
        this.groundHeight = this.terrainBuffer.getInterpolatedHeight(this.xTile * 4, this.yTile * 4);
        if (this.isSupport) {
            // Minimum over the four tile corners; for example, corners 3.0, 2.5, 4.0 and 2.8 with
            // slope 0.5 give lowestCorner 2.0.
            this.lowestCorner = this.groundHeight;
            float cHeight = this.terrainBuffer.getInterpolatedHeight((this.xTile + 1) * 4, this.yTile * 4);
            if (cHeight < this.lowestCorner) {
                this.lowestCorner = cHeight;
            }
            cHeight = this.terrainBuffer.getInterpolatedHeight((this.xTile + 1) * 4, (this.yTile + 1) * 4);
            if (cHeight < this.lowestCorner) {
                this.lowestCorner = cHeight;
            }
            cHeight = this.terrainBuffer.getInterpolatedHeight(this.xTile * 4, (this.yTile + 1) * 4);
            if (cHeight < this.lowestCorner) {
                this.lowestCorner = cHeight;
            }

            // Extension segments start extensionOffset below the part's height.
            this.extensionTop = this.getHPos() - this.extensionOffset;
            this.lowestCorner -= Math.abs(this.slope);
        }

        // The position is the tile's world origin at height realHeight/10, so realHeight 55 gives
        // 5.5.
        this.setPos(this.xTile * 4, this.realHeight / 10.0f, this.yTile * 4);
        this.setVolumeFromModel();
        // This comes after the height computations above, because updateTransform sizes the
        // support array from extensionTop and lowestCorner.
        this.updateTransform();
    }

    private final void updateTransform() {
        dirty = false;
        // The main model is placed at the part's own height.
        this.updateTransformWithHeight(this.renderModelMatrix, this.getHPos());

        if (this.isSupport) {
            int l = 0;
            float ht = this.extensionTop;
            // Count segments spaced 3 units apart from extensionTop while they stay above
            // lowestCorner; top 6.0 and lowest 1.5 give segments at 6 and 3, then stop at 0, so
            // two segments.
            while (ht > this.lowestCorner) {
                ++l;
                ht -= 3.0f;
            }
            // A new array is allocated each time, so its length matches the count that getModels
            // iterates.
            this.renderModelMatrixSupport = new Matrix[l];
            for (int i = 0; i < l; ++i) {
                ht = this.extensionTop - i * 3.0f;
                this.renderModelMatrixSupport[i] = new Matrix();
                this.updateTransformWithHeight(this.renderModelMatrixSupport[i], ht);
            }
        }
        // The paving matrix is built from renderModelMatrix, so it must follow it.
        if (this.roadType != 0) {
            this.pavingMatrix = createPavingMatrix();
        }
    }

    /**
     * Builds mat for height h: translate to the tile's position relative to the world render
     * origin, turn 180 degrees about Y, shear by the slope, then rotate about the tile centre
     * (half, half) by the part's rotation. Overwrites shearMatrix, rotateMatrix and tempMatrix on
     * every call.
     */
    private final void updateTransformWithHeight(final Matrix mat, final float h) {
        final float dist = 4.0f;
        final float half = 2.0f;
        this.shearMatrix.identity();
        // Buffer index 1 gets -slope/4, so the shear changes height by the slope over the 4-unit
        // tile; clear resets the buffer's position and limit after the absolute put.
        this.shearMatrix.getBuffer().put(1, -this.slope / dist);
        this.shearMatrix.getBuffer().clear();
        this.renderTransform.translation.set(this.getXPos() - this.world.getRenderOriginX(), h, this.getYPos() - this.world.getRenderOriginY());
        this.renderTransform.rotation.fromAngles(0.0f, (float) Math.toRadians(180.0), 0.0f);
        this.tempMatrix.fromTransform(this.renderTransform);
        // For rotation 0 or 180, an extra -90 degree turn about the tile centre is applied here
        // and 90 degrees is added to the later turn, which changes the axis the shear slopes along
        // for these two directions.
        if (this.rotation == 0.0f || this.rotation == 180.0f) {
            this.rotateMatrix.identity();
            this.rotateMatrix.setTranslation(-half, 0.0f, -half);
            Matrix.mult(this.tempMatrix, this.rotateMatrix, mat);
            this.rotateMatrix.fromTranslationRotation(0.0f, 0.0f, 0.0f, 0.0f, (float) Math.toRadians(-90.0), 0.0f);
            Matrix.mult(mat, this.rotateMatrix, this.tempMatrix);
            this.rotateMatrix.identity();
            this.rotateMatrix.setTranslation(half, 0.0f, half);
            Matrix.mult(this.tempMatrix, this.rotateMatrix, mat);
            this.tempMatrix.set(mat);
        }
        Matrix.mult(this.tempMatrix, this.shearMatrix, mat);
        this.rotateMatrix.identity();
        this.rotateMatrix.setTranslation(-half, 0.0f, -half);
        Matrix.mult(mat, this.rotateMatrix, this.tempMatrix);
        if (this.rotation == 0.0f || this.rotation == 180.0f) {
            // The +90 pairs with the -90 turn applied before the shear.
            this.rotateMatrix.fromTranslationRotation(0.0f, 0.0f, 0.0f, 0.0f, (float) Math.toRadians(90.0f + this.rotation), 0.0f);
        } else {
            this.rotateMatrix.fromTranslationRotation(0.0f, 0.0f, 0.0f, 0.0f, (float) Math.toRadians(this.rotation), 0.0f);
        }
        Matrix.mult(this.tempMatrix, this.rotateMatrix, mat);
        this.rotateMatrix.identity();
        this.rotateMatrix.setTranslation(half, 0.0f, half);
        Matrix.mult(mat, this.rotateMatrix, this.tempMatrix);
        // The result lands in mat, and tempMatrix is left holding the same values.
        mat.set(this.tempMatrix);
    }

    @Override
    protected boolean wantsGameTicks() {
        return true;
    }

    @Override
    public void pick(final Queue queue, final boolean rough) {
        // Pick pass: a solid render in the current picking colour.
        this.renderClose(queue, this.renderState, ColorPicker.colorCurrent(), ModelRenderMode.RENDER_SOLID);
    }

    @Override
    public void renderShadow(final Queue queue) {
        this.renderClose(queue, this.renderState, null, ModelRenderMode.RENDER_SHADOW);
    }

    @Override
    public void renderPicked(final Queue queue, final RenderState state, final Color color) {
        this.renderClose(queue, state, color, ModelRenderMode.RENDER_SOLID);
    }

    @Override
    public void getHoverDescription(final PickData pd) {
        // Developer-only model details; the model-name line starts with "Missing: " when the
        // wrapper points at the built-in missing-model resource.
        pd.addDevText(this.model.getResourceUrl().toString(), this.world.getServerConnection().isDev());
        pd.addDevText((this.model.getResourceUrl().toString().equalsIgnoreCase("internal:res/missingmodel/bag.xsi") ? "Missing: "
                : "Model: ") + this.modelName, this.world.getServerConnection().isDev());
        pd.addDevText("Type: " + this.getType().toString().toLowerCase() + " Material: " + this.getMaterial().toString().toLowerCase()
                + " Dam: " + this.damageState);
        // Height is shown in whole units by integer division, so realHeight 55 prints 5.
        pd.addDevText("X,Y = [" + this.xTile + ", " + this.yTile + "] Distant=" + !this.isClose + " Height:" + (this.realHeight / 10));
        pd.addDevText("Id: " + this.getId() + "  Layer: " + this.getLayer());
        pd.addDevText("Rotation: " + this.rotation + " Angle: " + this.angle + " Slope: " + this.slope);
    }

    @Override
    public List<SubPickableUnit> getSubPickableUnitList() {
        return this.subPickableUnitList;
    }

    public float getSlope() {
        return this.slope;
    }

    public float getLowestCorner() {
        return this.lowestCorner;
    }

    public float getMaxCollisionHeight() {
        // The collision ceiling sits 0.2 below the part height and drops further by a negative
        // slope; height 5.0 with slope -1.5 gives 3.3.
        float h = this.getHPos() - 0.2f;
        if (this.slope < 0.0f) {
            h += this.slope;
        }
        return h;
    }

    public byte getTypeCode() {
        return this.type.getCode();
    }

    public BridgeConstants.BridgeType getType() {
        return this.type;
    }

    public BridgeConstants.BridgeMaterial getMaterial() {
        return this.material;
    }

    public BridgeConstants.BridgeState getState() {
        return this.state;
    }

    public long getBridgeId() {
        return this.bridgeId;
    }


    public boolean isOnTileSurface(final int tileX, final int tileY) {
        // Surface means layer 0.
        return this.isOnTile(tileX, tileY, 0);
    }

    public boolean isOnTile(final int tileX, final int tileY, final int layer) {
        return this.getLayer() == layer && this.xTile == tileX && this.yTile == tileY;
    }


    /**
     * Centres the quad with a -2 translation, scales it by 1.001, rotates it by the part's
     * rotation, moves it back by +2, then places it with renderModelMatrix. Directions 2 and 6 get
     * an extra 180 degrees, so dir 2 uses 270.
     */
    private Matrix createPavingMatrix() {
        final Matrix rotated = new Matrix();
        final Matrix center = new Matrix();
        center.fromTranslationRotation(-HALF_TILE_WIDTH, 0.0f, -HALF_TILE_WIDTH, 0.0f, 0.0f, 0.0f);
        center.scale(1.001f);
        final Matrix rot = new Matrix();
        final float pavingRotation = this.rotation + (((this.dir == 2 || this.dir == 6) ? 180 : 0));
        rot.fromRotation(0.0f, (float) Math.toRadians(pavingRotation), 0.0f);
        Matrix.mult(center, rot, rotated);
        final Matrix offset = new Matrix();
        offset.fromTranslationRotation(HALF_TILE_WIDTH, 0.0f, HALF_TILE_WIDTH, 0.0f, 0.0f, 0.0f);
        Matrix.mult(rotated, offset, center);
        Matrix.mult(this.renderModelMatrix, center, rotated);
        return rotated;
    }

    private static void createPavingVbo() {
        // Four vertices are reserved here, and the puts below write 32 floats, eight per vertex.
        BridgePartData.pavingVbo = VertexBuffer.create(VertexBuffer.Usage.STRUCTURE, 4, true, false, true, false, false, 2, 0, false, true);
        final FloatBuffer fb = BridgePartData.pavingVbo.lock();
        // The corners form a 4-by-4 square in the y = 0 plane, spanning x and z from -4 to 0.
        fb.put(0.0f);
        fb.put(0.0f);
        fb.put(0.0f);
        fb.put(0.0f);
        fb.put(1.0f);
        fb.put(0.0f);
        fb.put(0.0f);
        fb.put(0.0f);
        fb.put(0.0f);
        fb.put(0.0f);
        fb.put(-4.0f);
        fb.put(0.0f);
        fb.put(1.0f);
        fb.put(0.0f);
        fb.put(0.0f);
        fb.put(1.0f);
        fb.put(-4.0f);
        fb.put(0.0f);
        fb.put(-4.0f);
        fb.put(0.0f);
        fb.put(1.0f);
        fb.put(0.0f);
        fb.put(1.0f);
        fb.put(1.0f);
        fb.put(-4.0f);
        fb.put(0.0f);
        fb.put(0.0f);
        fb.put(0.0f);
        fb.put(1.0f);
        fb.put(0.0f);
        fb.put(1.0f);
        fb.put(0.0f);
        BridgePartData.pavingVbo.unlock();
    }

    protected final void setVolumeFromModel() {
        // Without a loaded model the previous volume is kept.
        if (this.model.isLoaded()) {
            final Volume v = this.model.getPickingBounds();
            // The corner vectors are allocated once and reset from the bounds on every call, so
            // the rotation below never accumulates.
            if (this.points == null) {
                this.points = new RenderVector[8];
                this.points[0] = new RenderVector(v.getX0(), v.getH0(), v.getY0());
                this.points[1] = new RenderVector(v.getX0(), v.getH1(), v.getY0());
                this.points[2] = new RenderVector(v.getX1(), v.getH1(), v.getY0());
                this.points[3] = new RenderVector(v.getX1(), v.getH0(), v.getY0());
                this.points[4] = new RenderVector(v.getX1(), v.getH1(), v.getY1());
                this.points[5] = new RenderVector(v.getX0(), v.getH1(), v.getY1());
                this.points[6] = new RenderVector(v.getX1(), v.getH0(), v.getY1());
                this.points[7] = new RenderVector(v.getX0(), v.getH0(), v.getY1());
            } else {
                this.points[0].set(v.getX0(), v.getH0(), v.getY0());
                this.points[1].set(v.getX0(), v.getH1(), v.getY0());
                this.points[2].set(v.getX1(), v.getH1(), v.getY0());
                this.points[3].set(v.getX1(), v.getH0(), v.getY0());
                this.points[4].set(v.getX1(), v.getH1(), v.getY1());
                this.points[5].set(v.getX0(), v.getH1(), v.getY1());
                this.points[6].set(v.getX1(), v.getH0(), v.getY1());
                this.points[7].set(v.getX0(), v.getH0(), v.getY1());
            }
            // Negating -180 gives a yaw of +pi, matching the 180-degree turn in the render
            // transform.
            float directionAngle = -180.0f;
            final double yawRadian = -Math.toRadians(directionAngle);
            for (int i = 0; i < 8; ++i) {
                this.points[i].rotateY(yawRadian);
                // Corners move to the tile's world origin at height realHeight/10.
                this.points[i].add(this.xTile * 4, this.realHeight / 10.0f, this.yTile * 4);
            }
            // Axis-aligned box around the turned corners.
            float minX = this.points[0].getX();
            float minY = this.points[0].getY();
            float minZ = this.points[0].getZ();
            float maxX = this.points[0].getX();
            float maxY = this.points[0].getY();
            float maxZ = this.points[0].getZ();
            for (int i = 0; i < 8; ++i) {
                minX = Math.min(this.points[i].getX(), minX);
                minY = Math.min(this.points[i].getY(), minY);
                minZ = Math.min(this.points[i].getZ(), minZ);
                maxX = Math.max(this.points[i].getX(), maxX);
                maxY = Math.max(this.points[i].getY(), maxY);
                maxZ = Math.max(this.points[i].getZ(), maxZ);
            }
            // Supports extend the box down to lowestCorner, so the extension stack lies inside the
            // volume.
            if (this.type.isSupportType()) {
                minY = Math.min(this.lowestCorner, minY);
            }
            // The slope is added to the top, so a negative slope lowers it.
            maxY += this.slope;
            this.getVolume().set(minX, minY, minZ, maxX, maxY, maxZ);
        }
    }

    public boolean isCompleted() {
        return this.state == BridgeConstants.BridgeState.COMPLETED;
    }

    @Override
    protected boolean isLoaded() {
        if (this.model != null) {
            return this.model.isLoaded();
        }
        return false;
    }


    /**
     * Writes the normal of the tilted tile at a world point into norm, with index 2 as the height
     * axis. The tile is split into four triangles meeting at the centre, whose height hM is the
     * corner average. The chosen triangle's two corner vectors, taken relative to the centre, give
     * the normal by cross product.
     */
    public final void getNormal(final float worldX, final float worldY, final float[] norm) {
        final float QUARTER_TILE_WIDTH = 2.0f;
        float preciseTileX = worldX / 4.0f;
        float preciseTileY = worldY / 4.0f;
        final int tileX = (int) Math.floor(preciseTileX);
        final int tileY = (int) Math.floor(preciseTileY);
        final float dx = preciseTileX - tileX;
        final float dy = preciseTileY - tileY;
        float h0 = 0.0f;
        float h1 = 0.0f;
        float h2 = 0.0f;
        float h3 = 0.0f;
        // Corners are h0 (low x, low y), h1 (high x, low y), h2 (low x, high y) and h3 (high x,
        // high y); directions other than 0 and 4 slope along x, while 0 and 4 slope along y.
        if (this.getDir() != 0 && this.getDir() != 4) {
            h0 = this.heightOffset;
            h1 = this.heightOffset + this.slope;
            h2 = this.heightOffset;
            h3 = this.heightOffset + this.slope;
        } else {
            h0 = this.heightOffset;
            h1 = this.heightOffset;
            h2 = this.heightOffset + this.slope;
            h3 = this.heightOffset + this.slope;
        }
        final float hM = 0.25f * (h0 + h1 + h2 + h3);
        float c0x;
        float c0y;
        float c0z;
        float c1x;
        float c1y;
        float c1z;
        // Example: dir 2, slope 2 and heightOffset 0 give h = 0, 2, 0, 2 and hM 1; at dx 0.1, dy
        // 0.5 the first test gives 0.8 - 0.5 > 0, which selects the vectors (-2, 2, -1) and (-2,
        // -2, -1).
        if (dx < 0.5) {
            if (2.0 * (0.5 - dx) - dy > 0.0) {
                c0x = -QUARTER_TILE_WIDTH;
                c0y = QUARTER_TILE_WIDTH;
                c0z = h2 - hM;
                c1x = -QUARTER_TILE_WIDTH;
                c1y = -QUARTER_TILE_WIDTH;
                c1z = h0 - hM;
            } else if (dy < 0.5) {
                c0x = -QUARTER_TILE_WIDTH;
                c0y = -QUARTER_TILE_WIDTH;
                c0z = h0 - hM;
                c1x = QUARTER_TILE_WIDTH;
                c1y = -QUARTER_TILE_WIDTH;
                c1z = h1 - hM;
            } else {
                c0x = QUARTER_TILE_WIDTH;
                c0y = QUARTER_TILE_WIDTH;
                c0z = h3 - hM;
                c1x = -QUARTER_TILE_WIDTH;
                c1y = QUARTER_TILE_WIDTH;
                c1z = h2 - hM;
            }
        } else if (2.0 * (dx - 0.5) - dy > 0.0) {
            c0x = QUARTER_TILE_WIDTH;
            c0y = -QUARTER_TILE_WIDTH;
            c0z = h1 - hM;
            c1x = QUARTER_TILE_WIDTH;
            c1y = QUARTER_TILE_WIDTH;
            c1z = h3 - hM;
        } else if (dy < 0.5) {
            c0x = -QUARTER_TILE_WIDTH;
            c0y = -QUARTER_TILE_WIDTH;
            c0z = h0 - hM;
            c1x = QUARTER_TILE_WIDTH;
            c1y = -QUARTER_TILE_WIDTH;
            c1z = h1 - hM;
        } else {
            c0x = QUARTER_TILE_WIDTH;
            c0y = QUARTER_TILE_WIDTH;
            c0z = h3 - hM;
            c1x = -QUARTER_TILE_WIDTH;
            c1y = QUARTER_TILE_WIDTH;
            c1z = h2 - hM;
        }

        // For that example the cross product is (-4, 0, 8), which normalises to about (-0.447, 0,
        // 0.894), tilted away from the rising high-x side.
        norm[0] = c0y * c1z - c0z * c1y;
        norm[1] = c0z * c1x - c0x * c1z;
        norm[2] = c0x * c1y - c0y * c1x;
        final float sqrlength = norm[0] * norm[0] + norm[1] * norm[1] + norm[2] * norm[2];
        if (Math.abs(sqrlength - 1.0f) > 0.001f) {
            final float invlength = 1.0f / (float) Math.sqrt(sqrlength);
            norm[0] *= invlength;
            norm[1] *= invlength;
            norm[2] *= invlength;
        } else {
            norm[0] = 0.0f;
            norm[1] = 0.0f;
            norm[2] = 1.0f;
        }
    }

    /**
     * Bilinear height over the tile: NW is realHeight/10 and SE adds the slope, with NE and SW
     * copied so the rise runs along x for directions other than 0 and 4 and along y otherwise.
     * Example: realHeight 50, slope 2, dir 2 and xa 0.25 give 5 + 2 * 0.25 = 5.5 for any ya.
     */
    public float getBridgeInterpolatedHeight(final float worldX, final float worldY) {
        float preciseTileX = worldX / 4.0f;
        float preciseTileY = worldY / 4.0f;
        final int tileX = (int) Math.floor(preciseTileX);
        final int tileY = (int) Math.floor(preciseTileY);
        final float xa = preciseTileX - tileX;
        final float ya = preciseTileY - tileY;
        float NW = 0.0f;
        float NE = 0.0f;
        float SW = 0.0f;
        float SE = 0.0f;

        NW = getRealHeight() / 10.0f;
        SE = NW + getSlope();
        if (getDir() != 0 && getDir() != 4) {
            NE = SE;
            SW = NW;
        } else {
            NE = NW;
            SW = SE;
        }

        // Bilinear interpolation.

        final float height = NW * (1.0f - xa) * (1.0f - ya)
                + NE * xa * (1.0f - ya)
                + SW * (1.0f - xa) * ya
                + SE * xa * ya;

        return height;
    }


    @Override
    public Texture getIconTexture() {
        return IconLoader.getIcon(this.getIconId());
    }

    @Override
    public short getIconId() {
        // The icon is chosen by the same type, material and state combination that names the
        // model.
        return (short) BridgeConstants.BridgeType.getIconId(type, material, state);
    }

    @Override
    public ModelResourceWrapper getModel() {
        return this.model;
    }

    public Matrix getRenderMatrix() {
        return this.renderModelMatrix;
    }

}
