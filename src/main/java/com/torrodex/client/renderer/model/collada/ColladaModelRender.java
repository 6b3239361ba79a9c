/*
 * Turns COLLADA model data into draw primitives on a render Queue, plus debug lines for a
 * skeleton's joints. renderModel walks each geometry's triangle meshes and drops invisible meshes,
 * bounding, picking and collision meshes, and meshes of the wrong LOD level. It hands each
 * remaining mesh to renderTriangleList, and renderSpecificMesh does the same for one mesh picked
 * by name. renderTriangleList folds the mesh's bind matrix into the model matrix, then either
 * delegates to renderGPUSkinningTriangleList or fills a reserved Primitive itself. Filling means
 * choosing the material by mode, queue type and rarity, the textures in slots 0 to 3, blending,
 * shader program and lights, then queueing the primitive with its matrix. A static cube vertex
 * buffer is built once when the class loads.
 */
package com.torrodex.client.renderer.model.collada;

import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.ItemPlacer;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.backend.IndexBuffer;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.light.LightManager;
import com.torrodex.client.renderer.model.collada.animation.Joint;
import com.torrodex.client.renderer.model.collada.importer.ColladaGeometry;
import com.torrodex.client.renderer.model.collada.importer.ColladaModel;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;
import com.torrodex.client.renderer.model.collada.material.ColladaMaterial;
import com.torrodex.client.renderer.shaders.StateUniformManager;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.GLHelper;
import com.torrodex.math.Vector3f;

import java.nio.FloatBuffer;
import java.util.Map;

public final class ColladaModelRender {

    /**
     * Package-private, so instances can only be created by code in this package.
     */
    ColladaModelRender() {
    }

    /**
     * Queues one blue line per joint that has a parent, running from the joint's bind-pose
     * position to its parent's. Example: a joint translated to (1,2,0) with a parent at (1,5,0)
     * gives length (0,3,0), so the local line runs (0,0,0) to (0,3,0). The (1,2,0) translation
     * below then moves its start onto the joint.
     */
    public void renderJoints(final Queue queue, final ColladaModel modelData, final Matrix matrix) {
        for (Map.Entry<String, Joint> joint : modelData.getJoints().entrySet()) {
            // Root joints have no parent to draw a bone to, and the parent lookups further down
            // would need one.
            if (joint.getValue().getParent() == null) {
                continue;
            }

            // A new two-vertex buffer is created for every joint on every call; the 2 matches the
            // two three-float vertices written below.
            VertexBuffer vbo = VertexBuffer.create(VertexBuffer.Usage.DEBUG, 2, true, false, false, false, false, 0, 0, false, false);

            //Get current matrix position
            Vector3f translate = new Vector3f();
            joint.getValue().getBindMatrix().toTranslationVector(translate);

            //Get parent matrix position
            Vector3f parent = joint.getValue().getParent().getBindMatrix().toTranslationVector();

            //Vector from the joint to its parent
            Vector3f length = parent.subtract(translate);


            Matrix jointMatrix = new Matrix();
            jointMatrix.fromColladaMatrix(joint.getValue().getBindMatrix());
            Matrix parentMatrix = new Matrix();
            parentMatrix.fromColladaMatrix(joint.getValue().getParent().getBindMatrix());

            // Writes go between lock and unlock. The first vertex sits at the local origin and the
            // second at the offset to the parent, so only a translation is needed to place the
            // line.
            FloatBuffer v = vbo.lock();
            v.put(0.0f);
            v.put(0.0f);
            v.put(0.0f);
            v.put(length.x);
            v.put(length.y);
            v.put(length.z);
            vbo.unlock();
            if (joint.getValue().getParent() != null) {
                Primitive p = queue.reservePrimitive();
                p.vertex = vbo;
                p.type = Primitive.Type.LINES;
                p.num = 1;
                p.nolight = true;

                // With depth testing set to ALWAYS, the bone lines stay visible through the
                // model's surfaces.
                p.depthtest = Primitive.TestFunc.ALWAYS;

                p.texture[0] = null;
                p.setColor(com.torrodex.client.renderer.Color.BLUE);
                p.twosided = true;
                Matrix result = new Matrix();

                Matrix translateMatrix = new Matrix();
                // A unit-scale translation to the joint's bind position, combined with the
                // caller's matrix, moves the line's origin onto the joint in model space.
                translateMatrix.fromTranslationAndNonUniformScale(translate.x, translate.y, translate.z, 1, 1, 1);

                Matrix.mult(matrix, translateMatrix, result);

                queue.queue(p, result);
            }
        }
    }

    /**
     * Renders the first mesh, in geometry then mesh order, whose name contains meshName as a
     * substring; "Head" would match "Head_LOD1" as well as "HelmetHead". Unlike renderModel, it
     * applies no visibility, mesh-type or LOD filter and passes no override texture.
     */
    public void renderSpecificMesh(final Queue queue, final Matrix model, Color color, Color emissive, Color secondaryColor, Color materialColor, RenderState state, AbstractColladaModelData currentModel,
                                    ModelRenderMode mode, int rarity, String meshName) {
        TriangleMesh mesh = null;
        for (ColladaGeometry geometry : currentModel.getModel().getGeometryArray()) {

            for (TriangleMesh triangleMesh : geometry.getTriangleMeshArray()) {
                if (triangleMesh.getName().contains(meshName)) {
                    mesh = triangleMesh;
                    break;
                }
            }
          // The inner break only leaves the mesh loop, so this check stops the geometry loop once
          // a match is found.
          if (mesh != null) {
              break;
          }
        }
        // When nothing matches, nothing is queued and the call is a no-op.
        if (mesh == null) {
            return;
        }
        renderTriangleList(queue, model,  color, emissive, secondaryColor, materialColor,  state, currentModel,
                mesh, null, mode,  rarity);
    }

    /**
     * Queues every renderable mesh of the model. The order of the filters below does not change
     * the result, since each one only skips the mesh.
     */
    public void renderModel(final Queue queue, final Matrix model, Color color, Color emissive, Color secondaryColor, Color materialColor, RenderState state, AbstractColladaModelData currentModel,
                            ModelRenderMode mode , TriangleMesh.LODLevel currentLodLevel, int rarity) {
        for (ColladaGeometry geometry : currentModel.getModel().getGeometryArray()) {

            for (TriangleMesh mesh : geometry.getTriangleMeshArray()) {
                //If the geometry is loaded, but is marked as invisible, then lets not render it
                if (!mesh.shouldRender) {
                    continue;
                }
                //Bounding, picking and collision boxes are not rendered
                if (mesh.getMeshType() == TriangleMesh.MeshType.BoundingBox ||
                        mesh.getMeshType() == TriangleMesh.MeshType.PickingBox ||
                        mesh.getMeshType() == TriangleMesh.MeshType.Collision){
                    continue;
                }

                // Keeps plain meshes when no LOD is active and only the matching LOD meshes
                // otherwise; see shouldWeRenderThisLODMesh.
                if (!shouldWeRenderThisLODMesh(currentLodLevel, mesh)) {
                    continue;
                }

                // Each mesh's own override texture, possibly null, takes precedence over its
                // material texture inside renderTriangleList.
                renderTriangleList(queue, model, color, emissive, secondaryColor, materialColor, state, currentModel, mesh,
                        mesh.getOverridedTexture(), mode, rarity);
            }
        }
    }

    /**
     * Builds and queues one Primitive for a mesh. When the bind matrix is non-null and not the
     * identity, the queued matrix is modelMatrix multiplied with the mesh's render bind matrix;
     * otherwise the caller's matrix object itself is queued. Nothing is queued when the mesh has
     * no vertices and no GPU skinning, or when its vertex buffer or a required index buffer is
     * missing.
     */
    public void renderTriangleList(final Queue queue, final Matrix modelMatrix, Color color, Color emissive, Color secondaryColor, Color materialColor, RenderState state, AbstractColladaModelData currentModel,
                                   TriangleMesh triangleMesh, Texture overrideTexture, ModelRenderMode mode, int rarity) {

        Matrix finalModelMatrix;
        // Skipping the multiply for identity or missing bind matrices avoids allocating a new
        // Matrix per mesh per frame.
        if (!triangleMesh.hasIdentityBindMatrix()&& triangleMesh.getBindmatrix() != null) {
            finalModelMatrix = new Matrix();
            Matrix.mult(modelMatrix, triangleMesh.getBindmatrixForRender(), finalModelMatrix);
        } else {
            finalModelMatrix = modelMatrix;
        }

        triangleMesh.slim();

        // The skinned path receives the already combined matrix, so it must not apply the bind
        // matrix again. The vertex-count check below does not apply to skinned meshes.
        if (triangleMesh.hasGPUSkinning()) {
            renderGPUSkinningTriangleList(queue, finalModelMatrix, color, emissive, secondaryColor, materialColor, state, currentModel, triangleMesh,
                    overrideTexture, mode, rarity);
            return;
        } else if (triangleMesh.getVertexCount() <= 0) {
            return;
        }

        final boolean isRare = rarity > 0;
        // Material choice by mode: the two shadow modes use the shadow instance for that mode, and
        // RENDER_SOLID uses the solid instance. Every other mode picks by queue type and rarity;
        // for example, a deferred queue with rarity 2 yields getMaterialDeferredRareInstance, and
        // a forward queue with rarity 0 yields getMaterialInstance.
        final MaterialInstance materialInstance = mode == ModelRenderMode.RENDER_SHADOW ||
                mode == ModelRenderMode.RENDER_SHADOW_ALPHATEST ?
                triangleMesh.getMaterialShadowInstance(mode) :
                (mode == ModelRenderMode.RENDER_SOLID ?
                        triangleMesh.getMaterialSolidInstance() :
                        (queue.isDeferred() ?
                                (isRare ?
                                        triangleMesh.getMaterialDeferredRareInstance() :
                                        triangleMesh.getMaterialDeferredInstance()) :
                                (isRare ?
                                        triangleMesh.getMaterialRareInstance() :
                                        triangleMesh.getMaterialInstance())));
        final ColladaMaterial materialCollada = triangleMesh.hasMaterial() ? triangleMesh.getColladaMaterial() : null;
        final boolean renderDebug = false;


        // This path requests the buffer with true, while the skinned path passes false.
        VertexBuffer vbo = triangleMesh.getVBO(true);
        if (vbo == null) {
            return;
        }
        // Bailing out before reservePrimitive means no primitive is reserved without being queued.
        if (triangleMesh.isOptimized() && triangleMesh.getIBO() == null) {
            return;
        }
        // copyStateFrom runs first, so every field assigned after it overrides what the
        // RenderState supplied.
        final Primitive primitive = queue.reservePrimitive();

        primitive.vertex = vbo;
        primitive.copyStateFrom(state);
        primitive.setColor(color);
        primitive.type = Primitive.Type.TRIANGLES;
        primitive.offset = 0;

        if (mode == ModelRenderMode.RENDER_NORMAL) {


            primitive.materialInstance = materialInstance;
            //No shader, no rare
            primitive.rarity = isRare && materialInstance != null || queue.isDeferred() ? rarity : 0;

            // Slot 0 precedence: the override texture first, then the model's loaded texture
            // looked up by the material object when that material names a texture, else no
            // texture.
            if (overrideTexture != null) {
                primitive.texture[0] = overrideTexture;
            } else {
                if (materialCollada != null) {
                    if (materialCollada.getTextureName() != null) {
                        primitive.texture[0] = (Texture) currentModel.getLoadedTextures().get(materialCollada);
                    } else {
                        primitive.texture[0] = null;
                    }
                } else {
                    primitive.texture[0] = null;
                }
            }
            // On forward queues only, an alpha-carrying texture turns an opaque primitive into
            // alpha blending, discarding fragments at alpha 0.5 or below. Blend modes other than
            // OPAQUE that came from the state are left as they are.
            if (!queue.isDeferred() && primitive.texture[0] != null && primitive.texture[0].hasAlpha() && primitive.blendmode == Primitive.BlendMode.OPAQUE) {
                primitive.blendmode = Primitive.BlendMode.ALPHABLEND;
                primitive.alphatest = Primitive.TestFunc.GREATER;
                primitive.alphaval = 0.5f;
            }

            if (materialCollada != null) {

                if (materialCollada.getEmissive() != null) {
                    primitive.emissive = materialCollada.getEmissive();
                }

                // Specular is applied only when normal maps are enabled and shininess is positive;
                // otherwise the values copied from the state remain.
                if (materialCollada.getSpecular() != null && materialCollada.getShininess() > 0 && GLHelper.useNormalMaps()) {
                    primitive.specular = materialCollada.getSpecular();
                    primitive.shininess = materialCollada.getShininess();
                }
            }

            // The shadow map goes in slot 1 only when a material instance, and so a shader,
            // exists.
            if (materialInstance != null) {
                primitive.texture[1] = StateUniformManager.get().getShadowMap();
            } else {
                primitive.texture[1] = null;
            }


            // Slot 2 takes the mask texture unless GLSL is disabled. Missing tint colors default
            // to Color.ONE, which leaves the texture's colors unscaled.
            if (triangleMesh.getMaskTexture() != null && !Options.useGLSL.disabled()) {
                if (materialColor == null ) {
                    primitive.materialColor = Color.ONE;
                } else {
                    primitive.materialColor = materialColor;
                }
                if (secondaryColor == null ){
                    primitive.secondaryColor = Color.ONE;
                } else {
                    primitive.secondaryColor = secondaryColor;
                }

                primitive.texture[2] = triangleMesh.getMaskTexture();
            }
            if (GLHelper.useNormalMaps() && triangleMesh.getNormalMap() != null) {
                primitive.texture[3] = triangleMesh.getNormalMap();
            }
        } else if (mode == ModelRenderMode.RENDER_SHADOW_ALPHATEST) {
            if (overrideTexture != null) {
                primitive.texture[0] = overrideTexture;
            } else {
                if (materialCollada != null) {
                    if (materialCollada.getTextureName() != null) {
                        primitive.texture[0] = (Texture) currentModel.getLoadedTextures().get(materialCollada);
                    } else {
                        primitive.texture[0] = null;
                    }
                } else {
                    primitive.texture[0] = null;
                }
            }
            if (primitive.texture[0] != null && primitive.texture[0].hasAlpha() && primitive.blendmode == Primitive.BlendMode.OPAQUE) {
                primitive.blendmode = Primitive.BlendMode.ALPHABLEND;
                primitive.alphatest = Primitive.TestFunc.GREATER;
                primitive.alphaval = 0.5f;
            }
            primitive.texture[1] = null;
        } else {
            primitive.texture[0] = null;
            primitive.texture[1] = null;
        }
        primitive.texenv[0] = Primitive.TexEnv.MODULATE;
        primitive.texturematrix = null;

        // num counts triangles. Example: 300 indices give 100 triangles, and an unindexed mesh
        // with 90 vertices gives 30.
        if (triangleMesh.isOptimized()) {
            IndexBuffer ibo = triangleMesh.getIBO();
            if (ibo == null) {
                return;
            }
            primitive.index = ibo;
            primitive.num = triangleMesh.getIndexCount() / 3;
        } else {
            primitive.index = null;
            primitive.num = triangleMesh.getVertexCount() / 3;
        }

        if (mode == ModelRenderMode.RENDER_NORMAL) {
            if (!renderDebug) {
                primitive.lightManager = queue.getPrimaryLightManager();
                primitive.program = materialInstance != null ? materialInstance.getProgram() : null;
                primitive.bindings = materialInstance != null ? materialInstance.getProgramBindings(primitive.program) : null;
            }
        } else if (mode == ModelRenderMode.RENDER_WORLD_NORMALS) {
            primitive.program = ItemPlacer.placingProgram;
            primitive.bindings = null;
        } else {
            // Shadow, solid and similar passes render unlit, and their program comes from the
            // chosen material instance.
            primitive.lightManager = null;
            primitive.program = materialInstance != null ? materialInstance.getProgram() : null;
            primitive.bindings = materialInstance != null ? materialInstance.getProgramBindings(primitive.program) : null;
        }


        if (primitive.lightManager != null) {
            // The secondary light count depends on the program, so it is computed only after the
            // program is chosen.
            primitive.numSecondaryLights = LightManager.getMaxSecondaryLights(primitive.lightManager, 0, primitive.program);
        }

        // A nolight flag, which can come from the copied state, overrides the shader, bindings and
        // material chosen above.
        if (primitive.nolight) {
            primitive.program = null;
            primitive.bindings = null;
            primitive.materialInstance = null;
        }

        queue.queue(primitive, finalModelMatrix);
    }

    /**
     * Works like renderTriangleList with some differences. It fetches the buffer with false and
     * receives a matrix that already includes the bind matrix. It sets the shadow map whenever the
     * mode is normal and skips alpha blending on deferred queues in both textured modes. An
     * unoptimized mesh still uses an index buffer if it has one.
     */
    public void renderGPUSkinningTriangleList(final Queue queue, final Matrix modelMatrix, Color color, Color emissive, Color secondaryColor, Color materialColor, RenderState state, AbstractColladaModelData currentModel,
                                              TriangleMesh triangleMesh, Texture overrideTexture, ModelRenderMode mode, int rarity) {

        final boolean isRare = rarity > 0;
        final MaterialInstance materialInstance = mode == ModelRenderMode.RENDER_SHADOW ||
                mode == ModelRenderMode.RENDER_SHADOW_ALPHATEST ?
                triangleMesh.getMaterialShadowInstance(mode) :
                (mode == ModelRenderMode.RENDER_SOLID ?
                        triangleMesh.getMaterialSolidInstance() :
                        (queue.isDeferred() ?
                                (isRare ?
                                        triangleMesh.getMaterialDeferredRareInstance() :
                                        triangleMesh.getMaterialDeferredInstance()) :
                                (isRare ?
                                        triangleMesh.getMaterialRareInstance() :
                                        triangleMesh.getMaterialInstance())));
        final ColladaMaterial materialCollada = triangleMesh.hasMaterial() ? triangleMesh.getColladaMaterial() : null;
        final boolean renderDebug = false;


        VertexBuffer vbo = triangleMesh.getVBO(false);
        if (vbo == null) {
            return;
        }
        if (triangleMesh.isOptimized() && triangleMesh.getIBO() == null) {
            return;
        }
        final Primitive primitive = queue.reservePrimitive();

        primitive.copyStateFrom(state);
        primitive.setColor(color);

        primitive.vertex = vbo;
        primitive.type = Primitive.Type.TRIANGLES;
        primitive.offset = 0;

        if (mode == ModelRenderMode.RENDER_NORMAL) {

            primitive.materialInstance = materialInstance;
            //No shader, no rare
            primitive.rarity = isRare && materialInstance != null || queue.isDeferred() ? rarity : 0;

            if (overrideTexture != null) {
                primitive.texture[0] = overrideTexture;
            } else {
                if (materialCollada != null) {
                    if (materialCollada.getTextureName() != null) {
                        primitive.texture[0] = (Texture) currentModel.getLoadedTextures().get(materialCollada);
                    } else {
                        primitive.texture[0] = null;
                    }
                } else {
                    primitive.texture[0] = null;
                }
            }
            if (primitive.texture[0] != null && primitive.texture[0].hasAlpha() && primitive.blendmode == Primitive.BlendMode.OPAQUE && !queue.isDeferred()) {
                primitive.blendmode = Primitive.BlendMode.ALPHABLEND;
                primitive.alphatest = Primitive.TestFunc.GREATER;
                primitive.alphaval = 0.5f;
            }

            if (materialCollada != null) {
                if (materialCollada.getEmissive() != null) {
                    primitive.emissive = materialCollada.getEmissive();
                }

                if (materialCollada.getSpecular() != null && materialCollada.getShininess() > 0 && GLHelper.useNormalMaps()) {
                    primitive.specular = materialCollada.getSpecular();
                    primitive.shininess = materialCollada.getShininess();
                }
            }

            // Unlike the unskinned path, the shadow map is bound even when the material instance
            // is null.
            primitive.texture[1] = StateUniformManager.get().getShadowMap();


            if (triangleMesh.getMaskTexture() != null && !Options.useGLSL.disabled()) {
                if (materialColor == null ) {
                    primitive.materialColor = Color.ONE;
                } else {
                    primitive.materialColor = materialColor;
                }
                if (secondaryColor == null ){
                    primitive.secondaryColor = Color.ONE;
                } else {
                    primitive.secondaryColor = secondaryColor;
                }

                primitive.texture[2] = triangleMesh.getMaskTexture();
            }

            if (GLHelper.useNormalMaps() && triangleMesh.getNormalMap() != null) {
                primitive.texture[3] = triangleMesh.getNormalMap();
            }
        } else if (mode == ModelRenderMode.RENDER_SHADOW_ALPHATEST) {
            if (overrideTexture != null) {
                primitive.texture[0] = overrideTexture;
            } else {
                if (materialCollada != null) {
                    if (materialCollada.getTextureName() != null) {
                        primitive.texture[0] = (Texture) currentModel.getLoadedTextures().get(materialCollada);
                    } else {
                        primitive.texture[0] = null;
                    }
                } else {
                    primitive.texture[0] = null;
                }
            }
            // Unlike the unskinned shadow alpha-test branch, deferred queues keep their blend mode
            // here.
            if (primitive.texture[0] != null && primitive.texture[0].hasAlpha() && primitive.blendmode == Primitive.BlendMode.OPAQUE && !queue.isDeferred()) {
                primitive.blendmode = Primitive.BlendMode.ALPHABLEND;
                primitive.alphatest = Primitive.TestFunc.GREATER;
                primitive.alphaval = 0.5f;
            }
            primitive.texture[1] = null;
        } else {
            primitive.texture[0] = null;
            primitive.texture[1] = null;
        }
        primitive.texenv[0] = Primitive.TexEnv.MODULATE;
        primitive.texturematrix = null;

        if (triangleMesh.isOptimized()) {
            IndexBuffer ibo = triangleMesh.getIBO();
            if (ibo == null) {
                return;
            }
            primitive.index = ibo;
            primitive.num = triangleMesh.getIndexCount() / 3;
        } else {
            // Even unoptimized skinned meshes draw indexed when an index buffer exists. Example:
            // 120 indices give 40 triangles, and with no index buffer 60 vertices give 20.
            primitive.index = triangleMesh.getIBO();
            primitive.num = primitive.index != null ? triangleMesh.getIndexCount() / 3 : triangleMesh.getVertexCount() / 3;
        }

        if (mode == ModelRenderMode.RENDER_NORMAL) {
            if (!renderDebug) {
                primitive.lightManager = queue.getPrimaryLightManager();
                primitive.program = materialInstance != null ? materialInstance.getProgram() : null;
                primitive.bindings = materialInstance != null ? materialInstance.getProgramBindings(primitive.program) : null;
            }
        } else if (mode == ModelRenderMode.RENDER_WORLD_NORMALS) {
            primitive.program = ItemPlacer.placingProgram;
            primitive.bindings = null;
        } else {
            primitive.lightManager = null;
            primitive.program = materialInstance != null ? materialInstance.getProgram() : null;
            primitive.bindings = materialInstance != null ? materialInstance.getProgramBindings(primitive.program) : null;
        }


        if (primitive.lightManager != null) {
            primitive.numSecondaryLights = LightManager.getMaxSecondaryLights(primitive.lightManager, 0, primitive.program);
        }

        if (primitive.nolight) {
            primitive.program = null;
            primitive.bindings = null;
            primitive.materialInstance = null;
        }

        // The matrix is queued unchanged because renderTriangleList has already combined it with
        // the bind matrix.
        queue.queue(primitive, modelMatrix);
    }

    /**
     * Thirty-six vertices form 12 triangles, two per face, of an axis-aligned cube spanning -1 to
     * 1 on every axis. It is filled once in the static block below when the class loads.
     */
    static VertexBuffer vboDebugBox = VertexBuffer.create(VertexBuffer.Usage.DEBUG, 36, true, false, false, false, false, 0, 0, false, true);
    static {
        // The faces are written in the order +Z, +X, -Z, -X, +Y, -Y, six vertices each.
        FloatBuffer vdata = vboDebugBox.lock();
        vdata.put(new float[]{-1.0f, 1.0f, 1.0f});
        vdata.put(new float[]{-1.0f, -1.0f, 1.0f});
        vdata.put(new float[]{1.0f, -1.0f, 1.0f});
        vdata.put(new float[]{-1.0f, 1.0f, 1.0f});
        vdata.put(new float[]{1.0f, -1.0f, 1.0f});
        vdata.put(new float[]{1.0f, 1.0f, 1.0f});
        vdata.put(new float[]{1.0f, 1.0f, 1.0f});
        vdata.put(new float[]{1.0f, -1.0f, 1.0f});
        vdata.put(new float[]{1.0f, -1.0f, -1.0f});
        vdata.put(new float[]{1.0f, 1.0f, 1.0f});
        vdata.put(new float[]{1.0f, -1.0f, -1.0f});
        vdata.put(new float[]{1.0f, 1.0f, -1.0f});
        vdata.put(new float[]{1.0f, 1.0f, -1.0f});
        vdata.put(new float[]{1.0f, -1.0f, -1.0f});
        vdata.put(new float[]{-1.0f, -1.0f, -1.0f});
        vdata.put(new float[]{1.0f, 1.0f, -1.0f});
        vdata.put(new float[]{-1.0f, -1.0f, -1.0f});
        vdata.put(new float[]{-1.0f, 1.0f, -1.0f});
        vdata.put(new float[]{-1.0f, 1.0f, -1.0f});
        vdata.put(new float[]{-1.0f, -1.0f, -1.0f});
        vdata.put(new float[]{-1.0f, -1.0f, 1.0f});
        vdata.put(new float[]{-1.0f, 1.0f, -1.0f});
        vdata.put(new float[]{-1.0f, -1.0f, 1.0f});
        vdata.put(new float[]{-1.0f, 1.0f, 1.0f});
        vdata.put(new float[]{-1.0f, 1.0f, -1.0f});
        vdata.put(new float[]{-1.0f, 1.0f, 1.0f});
        vdata.put(new float[]{1.0f, 1.0f, 1.0f});
        vdata.put(new float[]{-1.0f, 1.0f, -1.0f});
        vdata.put(new float[]{1.0f, 1.0f, 1.0f});
        vdata.put(new float[]{1.0f, 1.0f, -1.0f});
        vdata.put(new float[]{-1.0f, -1.0f, 1.0f});
        vdata.put(new float[]{-1.0f, -1.0f, -1.0f});
        vdata.put(new float[]{1.0f, -1.0f, -1.0f});
        vdata.put(new float[]{-1.0f, -1.0f, 1.0f});
        vdata.put(new float[]{1.0f, -1.0f, -1.0f});
        vdata.put(new float[]{1.0f, -1.0f, 1.0f});
        vboDebugBox.unlock();
    }

    /**
     * Decides whether a mesh belongs to the active LOD. With NONE active, only meshes whose level
     * is not LOD1, LOD2 or LOD3 pass. With LOD2 active, only LOD2 meshes pass, and both NONE
     * meshes and other LOD levels are skipped.
     */
    private boolean shouldWeRenderThisLODMesh(TriangleMesh.LODLevel currentLod, TriangleMesh mesh) {
        if (currentLod == TriangleMesh.LODLevel.NONE){
            //If we are NONE we cant render meshes with LODLevels but do render meshes without
            if (mesh.lodLevel == TriangleMesh.LODLevel.LOD1){
                return false;
            } else if (mesh.lodLevel == TriangleMesh.LODLevel.LOD2){
                return false;
            } else if (mesh.lodLevel == TriangleMesh.LODLevel.LOD3){
                return false;
            }
        }else{
            //If we are LOD, we dont render meshes without LODLevel
            if (mesh.lodLevel == TriangleMesh.LODLevel.NONE) {
                return false;
            }
            //Only render our LOD level
            if (currentLod == TriangleMesh.LODLevel.LOD1 &&
                    mesh.lodLevel != TriangleMesh.LODLevel.LOD1) {
                return false;
            }
            else if (currentLod == TriangleMesh.LODLevel.LOD2 &&
                    mesh.lodLevel != TriangleMesh.LODLevel.LOD2){
                return false;
            }
            else if (currentLod == TriangleMesh.LODLevel.LOD3 &&
                    mesh.lodLevel != TriangleMesh.LODLevel.LOD3){
                return false;
            }
        }
        // Reaching here means no rule above excluded the mesh.
        return true;
    }

}
