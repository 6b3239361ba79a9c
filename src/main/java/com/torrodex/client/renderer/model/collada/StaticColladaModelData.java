/*
 * Model data for a Collada model drawn without animation: getAnimation returns null, and attaching
 * or removing nulls does nothing. init prepares each normal mesh and sub-mesh for rendering and
 * records whether any sub-meshes exist. render hands the whole model to the shared Collada
 * renderer.
 */
package com.torrodex.client.renderer.model.collada;

import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.model.AbstractModelData;
import com.torrodex.client.renderer.model.AnimationData;
import com.torrodex.client.renderer.model.collada.importer.ColladaGeometry;
import com.torrodex.client.renderer.model.collada.importer.ColladaModel;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;
import com.torrodex.client.resources.ResourceUrl;

public final class StaticColladaModelData extends AbstractColladaModelData {
    public StaticColladaModelData(ResourceUrl url, ColladaModel model) {
        super(url, model);
    }

    /**
     * A copy builds a new ColladaModel from the source's model and takes over its bounds, picking
     * bound and sub-mesh flag. It then preloads and loads textures for itself.
     */
    public StaticColladaModelData(ResourceUrl url, StaticColladaModelData modelData) {
        super(url, new ColladaModel(modelData.getModel()));

        this.bounds = modelData.bounds;
        this.pickingBound = modelData.pickingBound;
        this.canRenderSubMeshes = modelData.canRenderSubMeshes;

        preloadTextures(false);
        loadTexture(false);
    }

    @Override
    public StaticColladaModelData getCopy() {
        return new StaticColladaModelData(getUrl(), this);
    }

    @Override
    public void init() {
        super.init();

        // Each Normal or SubMesh mesh is optimized and gets the masked material when the model is
        // masked, otherwise the default material; other mesh types are left as they are.
        boolean isMasked = model.isMasked();
        // The flag is reset before scanning, so it reflects only the meshes present in this call.
        canRenderSubMeshes = false;
        for (ColladaGeometry geometry : getModel().getGeometryArray()) {
            for (TriangleMesh mesh : geometry.getTriangleMeshArray()) {
                if (mesh.getMeshType() == TriangleMesh.MeshType.Normal || mesh.getMeshType() == TriangleMesh.MeshType.SubMesh) {

                    mesh.optimize();
                    mesh.setAllowSlim(true);
                    if (isMasked)
                        mesh.setMaskedMaterial();
                    else
                        mesh.setDefaultMaterial();
                }

                // The flag is set once any sub-mesh is found; the remaining meshes and geometries
                // are still processed.
                if (mesh.getMeshType() == TriangleMesh.MeshType.SubMesh) {
                    canRenderSubMeshes = true;
                }
            }
        }
    }

    @Override
    public void unload() {
    }

    @Override
    public void render(Queue queue, Matrix modelMatrix, Color color, Color emissive, Color secondaryColor, Color materialColor, RenderState state, ModelRenderMode mode, int rarity, float time, TriangleMesh.LODLevel currentLodLevel) {
        // The time argument is not passed on; the renderer receives this data object along with
        // the level of detail and rarity.
        COLLADA_MODEL_RENDER.renderModel(queue, modelMatrix, color, emissive, secondaryColor, materialColor, state, this, mode, currentLodLevel, rarity);
    }

    @Override
    public AnimationData getAnimation(String name) {
        return null;
    }

    @Override
    public void addNull(String nullName, AbstractModelData attachment) {
    }

    @Override
    public void removeNull(String nullName) {
    }

    @Override
    public boolean isCollada() {
        return false;
    }

    @Override
    public boolean getCantBeBaked() {
        return model.getCantBeBaked();
    }
}
