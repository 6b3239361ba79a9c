/*
 * Turns a loaded joxsi Scene into data the renderer can draw. init computes bounds over the model
 * tree, caches a texture per material, and compiles each model's triangle lists into one vertex
 * buffer per material, kept in modelMap. render walks the same tree recursively, combining each
 * animated model's transform with its parent's matrix and queueing one triangle primitive per
 * compiled buffer. preload builds animation data from each top-level model's actions and asks the
 * loader to prepare textures, leaving null placeholders in loadedTextures for cacheTextures to
 * fill. Until init runs, bounds is null and render queues nothing; unload deletes the buffers and
 * drops the texture entries.
 */
package com.torrodex.client.renderer.model.dotxsi;

import com.mojang.joxsi.Action;
import com.mojang.joxsi.Material;
import com.mojang.joxsi.Mesh;
import com.mojang.joxsi.Model;
import com.mojang.joxsi.Scene;
import com.mojang.joxsi.TriangleList;
import com.mojang.joxsi.loader.SI_Transform;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.light.LightManager;
import com.torrodex.client.renderer.model.AbstractModelData;
import com.torrodex.client.renderer.model.AnimationData;
import com.torrodex.client.renderer.model.ModelDataBounds;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;
import com.torrodex.client.resources.ResourceUrl;
import com.torrodex.client.resources.textures.ResourceTexture;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.math.Vector;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public final class DotXSIModelData extends AbstractModelData {
    /**
     * One builder is shared by every instance. cacheBuffers resets it for each material pass and
     * then reads the result back, and calcBoundsTriangleList also uses it.
     */
    private static final DotXSIEnvelopeBuilder envelopeBuilder = new DotXSIEnvelopeBuilder();
    /**
     * A null value means preloadTextures prepared the texture but it has not been fetched yet.
     * cacheTextures treats that entry as not loaded.
     */
    final Map<Material, ResourceTexture> loadedTextures = new HashMap<>(4);
    private final Scene scene;
    private final Map<String, AnimationData> animMap = new HashMap<>(4);
    /**
     * Stays null until init calls calcBounds, so getBounds and getPickingBounds return null before
     * init.
     */
    private ModelDataBounds bounds = null;
    /**
     * Only models with at least one non-skipped triangle list get an entry. For a model without
     * one, renderModel just recurses into its children.
     */
    private final Map<Model, CompiledModel> modelMap = new HashMap<>(4);

    DotXSIModelData(final ResourceUrl url, final Scene scene) {
        super(url);
        this.scene = scene;
    }

    @Override
    public boolean isXSI() {
        return true;
    }

    @Override
    public final void unload() {
        // Only top-level models are visited here; both helpers recurse into sub-models.
        for (final Model model : this.scene.models) {
            this.unloadTextures(model);
            this.unloadBuffers(model);
        }
    }

    @Override
    public void render(final Queue queue, final Matrix modelMatrix, final Color color, final Color emissive, final Color secondaryColor, final Color materialColor, final RenderState state, final ModelRenderMode mode, final int rarity, final float time, final TriangleMesh.LODLevel currentLodLevel) {
        // secondaryColor, materialColor, rarity and currentLodLevel are not passed on and have no
        // effect.
        for (final Model model : this.scene.models) {
            this.renderModel(model, queue, modelMatrix, color, emissive, state, mode, time);
        }
    }

    private void renderModel(final Model model, final Queue queue, final Matrix modelMatrix, final Color color, final Color emissive, final RenderState state, final ModelRenderMode mode, final float time) {
        // Shadow passes draw nothing for this model tree, because the return comes before any
        // recursion into children.
        if (mode == ModelRenderMode.RENDER_SHADOW) {
            return;
        }
        CompiledModel compiled = this.modelMap.get(model);
        // A model with no geometry adds no transform of its own. Its children receive the parent's
        // matrix unchanged.
        if (compiled == null) {
            for (final Model subModel : model.models) {
                this.renderModel(subModel, queue, modelMatrix, color, emissive, state, mode, time);
            }
            return;
        }
        Matrix localMatrix = modelMatrix;
        if (model.animated != null) {
            // Locks the per-model compiled data because animMatrix and matrix are reused across
            // every render call of this model.
            synchronized (compiled) {
                if (compiled.animMatrix == null) {
                    compiled.animMatrix = Matrix.createIdentity();
                }
                // The matrix is rebuilt on every call from the current animated values. The
                // rotations are stored in degrees and converted to radians here.
                compiled.animMatrix.fromTranslationRotationAndNonUniformScale(model.animated.transX, model.animated.transY, model.animated.transZ, (float)Math.toRadians(model.animated.rotX), (float)Math.toRadians(model.animated.rotY), (float)Math.toRadians(model.animated.rotZ), model.animated.scalX, model.animated.scalY, model.animated.scalZ);
                if (modelMatrix == null) {
                    compiled.matrix.set(compiled.animMatrix);
                }
                else {
                    // Parent times local, so a vertex is first moved by this model's own transform
                    // and then by the parent's.
                    Matrix.mult(modelMatrix, compiled.animMatrix, compiled.matrix);
                }
                // A fresh copy is queued so that a later render of the same model, which
                // overwrites compiled.matrix, does not change what was already queued.
                localMatrix = new Matrix();
                localMatrix.set(compiled.matrix);
            }
        }
        for (final CompiledPrimitive compprim : compiled.primitives) {
            final Primitive p = queue.reservePrimitive();
            p.copyStateFrom(state);
            p.vertex = compprim.vertex;
            p.index = null;
            p.type = Primitive.Type.TRIANGLES;
            // The buffer is drawn without indices, three vertices per triangle. For example, 36
            // vertices give num = 12 triangles.
            p.num = compprim.vertex.getNumVertex() / 3;
            // With a null color, the colour copied from state is kept.
            if (color != null) {
                p.r = color.r;
                p.g = color.g;
                p.b = color.b;
                p.a = color.a;
            }
            // Only normal mode gets the material texture, emissive colour and secondary lights.
            // Any other non-shadow mode draws untextured with no light manager.
            if (mode == ModelRenderMode.RENDER_NORMAL) {
                p.emissive = emissive;
                p.texture[0] = compprim.texture;
                p.lightManager = queue.getSecondaryLightManager();
                p.numSecondaryLights = LightManager.getMaxSecondaryLights(p.lightManager, 0, null);
            }
            else {
                p.texture[0] = null;
                p.lightManager = null;
            }
            p.program = null;
            queue.queue(p, localMatrix);
        }
        // Children receive the composed matrix for an animated model, and the incoming modelMatrix
        // otherwise.
        for (final Model subModel : model.models) {
            this.renderModel(subModel, queue, localMatrix, color, emissive, state, mode, time);
        }
    }

    @Override
    public void init() {
        this.calcBounds();
        for (final Model model : this.scene.models) {
            this.cacheTextures(model);
            this.cacheBuffers(model);
        }
    }

    private void calcBounds() {
        this.bounds = new ModelDataBounds();
        for (final Model model : this.scene.models) {
            // Each top-level model starts from an identity matrix.
            this.addBoundsModel(model, Matrix.createIdentity());
        }
    }

    private void addBoundsModel(final Model model, final Matrix matrix) {
        // A model without an animated transform uses the matrix passed down from its parent.
        Matrix curmatrix = matrix;
        if (model.animated != null) {
            final SI_Transform tform = model.animated;
            curmatrix = Matrix.createIdentity();
            curmatrix.fromTranslationRotationAndNonUniformScale(tform.transX, tform.transY, tform.transZ, (float)Math.toRadians(tform.rotX), (float)Math.toRadians(tform.rotY), (float)Math.toRadians(tform.rotZ), tform.scalX, tform.scalY, tform.scalZ);
        }
        final float[] matrixArr = new float[16];
        curmatrix.get(matrixArr);
        for (int i = 0; i < model.meshes.length; ++i) {
            for (int j = 0; j < model.meshes[i].triangleLists.length; ++j) {
                // Empty triangle lists are skipped so they cannot stretch the bounds.
                if (model.meshes[i].triangleLists[j].vertices > 0) {
                    // Builds the list's box in model space, rotates it by this model's matrix,
                    // then merges it into the overall bounds.
                    this.bounds.growToFit(this.calcBoundsTriangleList(model.meshes[i].triangleLists[j]).rotate(matrixArr));
                }
            }
        }
        for (int i = 0; i < model.models.length; ++i) {
            this.addBoundsModel(model.models[i], curmatrix);
        }
    }

    private ModelDataBounds calcBoundsTriangleList(final TriangleList triangleList) {
        final ModelDataBounds localbounds = new ModelDataBounds();
        localbounds.growToFit(DotXSIModelData.envelopeBuilder.calcBounds(triangleList));
        return localbounds;
    }

    private final void cacheTextures(final Model model) {
        for (final Mesh mesh : model.meshes) {
            for (final TriangleList triangleList : mesh.triangleLists) {
                final Material material = model.scene.getMaterial(triangleList.material);
                // Skips materials with no image and materials already holding a texture. Null
                // placeholders from preload pass this check and get fetched here.
                if (material.imageName != null && this.loadedTextures.get(material) == null) {
                    final ResourceUrl url = this.getUrl().derive(material.imageName);
                    try {
                        final ResourceTexture texture = ResourceTextureLoader.getPreparedTexture(url, material);
                        this.loadedTextures.put(material, texture);
                    }
                    catch (Exception e) {
                        System.out.println("Failed to load " + url);
                        e.printStackTrace();
                        material.imageName = null;
                        this.loadedTextures.remove(material);
                    }
                }
            }
        }
        for (final Model subModel : model.models) {
            this.cacheTextures(subModel);
        }
    }

    private final void cacheBuffers(final Model model) {

        // Groups triangle lists by material. Each pass takes the first material not yet processed
        // and feeds every list using it into the builder, and the loop ends when a pass finds
        // none. For example, with lists using A, B, A: pass 1 builds A from lists 1 and 3, pass 2
        // builds B, and pass 3 finds nothing and stops.
        final List<Material> processed = new ArrayList<>();
        int numLists = 0;
        Material currentMaterial = null;
        do {
            // Reset at the start of each pass so one material's vertices never leak into the next
            // buffer.
            DotXSIModelData.envelopeBuilder.reset();
            numLists = 0;
            currentMaterial = null;
            for (int i = 0; i < model.meshes.length; ++i) {
                for (int j = 0; j < model.meshes[i].triangleLists.length; ++j) {
                    final TriangleList triangleList = model.meshes[i].triangleLists[j];
                    final Material material = triangleList.scene.getMaterial(triangleList.material);
                    if (!processed.contains(material) && (material == currentMaterial || currentMaterial == null)) {
                        currentMaterial = material;
                        DotXSIModelData.envelopeBuilder.buildBuffers(triangleList);
                        ++numLists;
                    }
                }
            }
            if (numLists > 0) {
                final CompiledPrimitive prim = new CompiledPrimitive();
                // Null when the material has no image or its texture failed to load.
                prim.texture = this.loadedTextures.get(currentMaterial);
                prim.vertex = VertexBuffer.create(VertexBuffer.Usage.MODEL, DotXSIModelData.envelopeBuilder.getNumVertex(), true, false, true, false, false, 2, 0, false, true);
                final FloatBuffer vertex = prim.vertex.lock();
                // Copies 8 floats per vertex. For example, 36 vertices give 288 floats.
                vertex.put(DotXSIModelData.envelopeBuilder.getVertexBuffer(), 0, DotXSIModelData.envelopeBuilder.getNumVertex() * 8);
                prim.vertex.unlock();
                // The compiled entry is created on the first material found, so models with no
                // geometry never get one.
                CompiledModel compiled = this.modelMap.get(model);
                if (compiled == null) {
                    compiled = new CompiledModel();
                    compiled.matrix = Matrix.createIdentity();
                    compiled.primitives = new ArrayList<>();
                    this.modelMap.put(model, compiled);
                }
                compiled.primitives.add(prim);
                // Marking the material as processed makes the next pass move on to a different
                // material.
                processed.add(currentMaterial);
            }
        }
        while (numLists > 0);
        for (final Model subModel : model.models) {
            this.cacheBuffers(subModel);
        }
    }

    private final void unloadTextures(final Model model) {
        for (final Mesh mesh : model.meshes) {
            for (final TriangleList triangleList : mesh.triangleLists) {
                final Material material = model.scene.getMaterial(triangleList.material);
                // Only the map entries are dropped here; nothing in this method releases the
                // texture objects.
                this.loadedTextures.remove(material);
            }
        }
        for (final Model subModel : model.models) {
            this.unloadTextures(subModel);
        }
    }

    private final void unloadBuffers(final Model model) {
        // Removing the entry means a later init call will recompile this model from scratch.
        final CompiledModel compiled = this.modelMap.remove(model);
        if (compiled != null) {
            for (final CompiledPrimitive compprim : compiled.primitives) {
                compprim.vertex.delete();
            }
        }
        for (final Model subModel : model.models) {
            this.unloadBuffers(subModel);
        }
    }

    public final void preload() {
        for (final Model model : this.scene.models) {
            // Animations are keyed by name, so a later action with the same name replaces an
            // earlier one. Only top-level models' actions are read.
            for (final Action action : model.actions) {
                final DotXSIDataAnimation loadAnim = new DotXSIDataAnimation(action);
                this.animMap.put(loadAnim.getName(), loadAnim);
            }
        }
        this.preloadTextures();
    }

    @Override
    public ModelDataBounds getBounds() {
        return this.bounds;
    }

    @Override
    public ModelDataBounds getPickingBounds() {
        return this.bounds;
    }

    @Override
    public AnimationData getAnimation(final String name) {
        return this.animMap.get(name);
    }

    @Override
    public Scene getScene() {
        return this.scene;
    }

    @Override
    public String toString() {
        if (Options.USE_DEV_DEBUG) {
            return "DotXSIModelData [URL: " + this.getUrl() + ", #Animations: " + this.animMap.size() + ", Bounds: " + this.bounds + ", Scene: " + this.scene + ' ' + this.scene.hashCode() + ']';
        }
        return super.toString();
    }

    @Override
    public boolean hasNull(final String nullName) {
        // Always false while the attachEquipment option is off. Otherwise each top-level model's
        // tree is searched for the name.
        return Options.attachEquipment.value() && Arrays.stream(this.scene.models).anyMatch(model -> model.getModel(nullName) != null);
    }

    @Override
    public Vector getNullOffset(final String nullName, final Vector result) {
        for (final Model model : this.scene.models) {
            // The first top-level model containing the null wins, and its static transform (not
            // the animated one) is used. If none matches, result comes back untouched.
            if (model.getModel(nullName) != null) {
                result.vector[0] = model.getModel(nullName).transform.transX;
                result.vector[1] = model.getModel(nullName).transform.transY;
                result.vector[2] = model.getModel(nullName).transform.transZ;
                return result;
            }
        }
        return result;
    }

    @Override
    public Vector getNullScale(final String nullName) {
        // A unit scale is returned when no model contains the null.
        final Vector nullScale = new Vector(1.0f, 1.0f, 1.0f);
        for (final Model model : this.scene.models) {
            if (model.getModel(nullName) != null) {
                nullScale.vector[0] = model.getModel(nullName).transform.scalX;
                nullScale.vector[1] = model.getModel(nullName).transform.scalY;
                nullScale.vector[2] = model.getModel(nullName).transform.scalZ;
                return nullScale;
            }
        }
        return nullScale;
    }

    @Override
    public void addNull(final String nullName, final AbstractModelData attachment) {
    }

    @Override
    public void removeNull(final String nullName) {
    }

    private void preloadTextures() {
        for (int i = 0; i < this.scene.models.length; ++i) {
            this.preloadTextures(this.scene.models[i]);
        }
    }

    private void preloadTextures(final Model model) {
        for (final Mesh mesh : model.meshes) {
            for (final TriangleList triangleList : mesh.triangleLists) {
                final Material material = model.scene.getMaterial(triangleList.material);
                // containsKey makes null placeholders count as handled, so a material shared by
                // several lists is prepared only once.
                if (!this.loadedTextures.containsKey(material)) {
                    // A per-material override from the resource URL replaces imageName on the
                    // Material itself, so cacheTextures later loads the overridden image.
                    final String override = this.getUrl().getOverrides().get(material.name);
                    if (override != null) {
                        material.imageName = override;
                    }
                    if (material.imageName == null) {
                        continue;
                    }
                    final ResourceUrl url = this.getUrl().derive(material.imageName);
                    ResourceTextureLoader.prepareTexture(url, material, true);
                    // The null placeholder lets cacheTextures fetch the prepared texture during
                    // init.
                    this.loadedTextures.put(material, null);
                }
            }
        }
        for (final Model subModel : model.models) {
            this.preloadTextures(subModel);
        }
    }

    @Override
    public DotXSIModelData getCopy() {
        return null;
    }

    /**
     * Compiled data for one model: one primitive per material, plus matrices that are reused
     * across frames. animMatrix is created lazily on the first animated render.
     */
    private class CompiledModel {
        public List<CompiledPrimitive> primitives;
        public Matrix matrix;
        public Matrix animMatrix;
    }

    /**
     * One material's non-indexed triangle vertices together with that material's texture.
     */
    private class CompiledPrimitive {
        public VertexBuffer vertex;
        public ResourceTexture texture;
    }
}
