/*
 * Wraps a loaded COLLADA model for rendering, picking, attachment points and mesh baking. render
 * and calculateSkins pick what to draw in the same order: the list of baked meshes paired with
 * textures, then a single baked mesh, then (render only) named submeshes, then the whole model at
 * the current LOD. bakeDefaultMesh and bakeFaceMesh find submeshes by name and pass them to
 * bakeMesh. bakeMesh merges them into one indexed mesh with its own GPU buffers. Picking bounds
 * are recomputed from the copy taken at init, shifted by how far the "Root" null has moved.
 */
package com.torrodex.client.renderer.model.collada;

import com.torrodex.client.GameCrashedException;
import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.cell.PlayerFace;
import com.torrodex.client.renderer.model.AbstractModelData;
import com.torrodex.client.renderer.model.AnimationData;
import com.torrodex.client.renderer.model.ModelDataBounds;
import com.torrodex.client.renderer.model.collada.animation.ColladaAnimation;
import com.torrodex.client.renderer.model.collada.animation.Joint;
import com.torrodex.client.renderer.model.collada.importer.ColladaGeometry;
import com.torrodex.client.renderer.model.collada.importer.ColladaModel;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;
import com.torrodex.client.renderer.model.collada.material.ColladaMaterial;
import com.torrodex.client.renderer.model.collada.math.Matrix4f;
import com.torrodex.client.resources.ResourceUrl;
import com.torrodex.client.resources.textures.ResourceTexture;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.BufferUtil;
import com.torrodex.math.Vector;
import com.torrodex.math.Vector3f;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Shared bounds, the model and the loaded-texture map come from AbstractColladaModelData, so the
 * copy constructor and the texture-replacement methods act on state that class holds.
 */
public final class ColladaModelData extends AbstractColladaModelData {
	/**
	 * Untouched copy of the picking box taken in init or from the source model. calcpickingBounds
	 * shifts it afresh on each call, so the offset never builds up across frames.
	 */
	private ModelDataBounds originalPickingBound;
	private boolean shouldBeRendered = true;
	/**
	 * Keys only serve to build fallback names in bakeDefaultMesh. Values are the mesh names that
	 * render and getMesh look up.
	 */
	private Map<String, String> specificMeshesToDraw = null;
	private TriangleMesh bakedMesh = null;
	/**
	 * Reused scratch matrix that calcpickingBounds fills with the Root null's original transform,
	 * so no new matrix is made per call.
	 */
	private Matrix4f pickingBoundsOriginalTransformation = new Matrix4f();
	/**
	 * Parallel to bakedMeshesTexture by index. render and calculateSkins use this list only when
	 * both lists have the same non-zero size.
	 */
	private List<TriangleMesh> bakedMeshes = new ArrayList<>();
	private List<Texture> bakedMeshesTexture = new ArrayList<>();

	public ColladaModelData(final ResourceUrl url, final ColladaModel model) {
		super(url, model);

		// When the animation option is non-zero and the model has an "idle" animation, the model
		// starts hidden until setShouldBeRendered(true) is called.
		if (Options.colladaAnimations.value() != 0) {
			if (this.hasAnimation() == true) {
				if (model.getColladaAnimationList() != null) {
					if (this.getModel().getColladaAnimationList().containsKey("idle")) {
						shouldBeRendered = false;
					}
				}
			}
		}
		final String os = System.getProperty("os.name");
		// When os.name contains "mac" in any case, the model is shown whatever the animation check
		// above decided.
		if (os.toLowerCase().contains("mac")) {
			shouldBeRendered = true;
		}
	}

	/**
	 * Builds an independent copy of the model, but assigns the same ModelDataBounds instances as
	 * the source. Changes to the picking bound made through either object therefore reach both.
	 * Unlike the first constructor, no OS check follows the idle-animation check.
	 */
	public ColladaModelData(final ResourceUrl url, final ColladaModelData modelData) {
		super(url, new ColladaModel(modelData.model));
		this.bounds = modelData.bounds;
		this.pickingBound = modelData.pickingBound;
		this.originalPickingBound = modelData.originalPickingBound;
		this.canRenderSubMeshes = modelData.canRenderSubMeshes;

		// Textures are loaded right away because a copy does not go through init, which is where
		// the first constructor's model gets its materials.
		preloadTextures(false);

		loadTexture(false);

		if (Options.colladaAnimations.value() != 0) {
			if (this.hasAnimation() == true) {
				if (this.getModel().getColladaAnimationList() != null) {
					if (this.getModel().getColladaAnimationList().containsKey("idle")) {
						shouldBeRendered = false;
					}
				}
			}
		}
	}

	@Override
	public void unload() {
		if (bakedMesh != null) {
			bakedMesh.destroy();
		}
		bakedMesh = null;
		if (bakedMeshes != null) {
			for (final TriangleMesh mesh : bakedMeshes) {
				if (mesh != null) {
					mesh.destroy();
				}
			}
		}
		bakedMeshes = null;
		if (model != null) {
			model.unloadBuffers();
		}
	}

	@Override
	public void init() {
		super.init();
		// Snapshot taken after super.init has produced pickingBound, so calcpickingBounds has a
		// base to offset from.
		originalPickingBound = new ModelDataBounds(pickingBound);
		canRenderSubMeshes = true;
		if (model != null) {
			model.setDefaultMaterials();
		}
	}

	@Override
	public void render(final Queue queue, final Matrix modelMatrix, final Color color, final Color emissive,
			final Color secondaryColor, final Color materialColor, final RenderState state, final ModelRenderMode mode, final int rarity,
			final float time, final TriangleMesh.LODLevel currentLodLevel) {
		// The model is updated even when hidden, so its state keeps advancing while nothing is
		// drawn.
		model.update();

		if (getShouldBeRendered() == false) {
			return;
		}

		// Each baked mesh is drawn with the texture at the same index. Null entries are skipped
		// but still advance i, so the pairing stays aligned.
		if (!bakedMeshes.isEmpty() && bakedMeshes.size() == bakedMeshesTexture.size()) {
			int i = 0;
			for (final TriangleMesh mesh : bakedMeshes) {
				if (mesh != null) {
					COLLADA_MODEL_RENDER.renderTriangleList(queue, modelMatrix, color, emissive, secondaryColor, materialColor, state, this, mesh, bakedMeshesTexture.get(i),
							mode, rarity);
				}
				i++;
			}
		} else if (bakedMesh != null) {
			// A single baked mesh is drawn with a null texture, so its look comes from its
			// materials and the loaded-texture map that replaceBakedMeshTexture edits.
			COLLADA_MODEL_RENDER.renderTriangleList(queue, modelMatrix, color, emissive, secondaryColor, materialColor, state, this, bakedMesh, null, mode, rarity);
		} else if (specificMeshesToDraw != null) {
			int i = 0;
			for (final Iterator<Map.Entry<String, String>> it = this.specificMeshesToDraw.entrySet().iterator(); it.hasNext(); ) {
				// Only the map values are used. Each value is passed as a mesh name, and the LOD
				// level is not applied on this path.
				COLLADA_MODEL_RENDER.renderSpecificMesh(queue, modelMatrix, color, emissive, secondaryColor, materialColor, state, this, mode, rarity, it.next().getValue());
			}
		} else {
			COLLADA_MODEL_RENDER.renderModel(queue, modelMatrix, color, emissive, secondaryColor, materialColor, state, this, mode, currentLodLevel, rarity);
		}
	}

	@Override
	public AnimationData getAnimation(final String name) {
		ColladaAnimation returnAnimation = model.getColladaAnimation(name);
		if (returnAnimation == null) {
			returnAnimation = model.getColladaAnimationRemoveBackwards(name);
			if (returnAnimation != null) {
				model.addColladaAnimation(name, returnAnimation);
			}
		}
		return returnAnimation;
	}

	@Override
	public ModelDataBounds getBounds() {
		return bounds;
	}

	@Override
	public ModelDataBounds getPickingBounds() {
		if (pickingBound != null) {
			calcpickingBounds();
		}
		return pickingBound;
	}

	/**
	 * Shifts the original box by the Root null's current attachment offset minus its original
	 * translation. Vector index 1 maps to height and index 2 to Y. Example: an offset of (2,1,0)
	 * and an original translation of (1,1,0) give a shift of (1,0,0), so x0 and x1 grow by 1.
	 * Without a Root null, pickingBound is left as it was.
	 */
	private void calcpickingBounds() {
		if (model.hasNull("Root")) {
			final Vector offset = model.getNullAttachmentOffset("Root", new Vector());
			pickingBoundsOriginalTransformation = model.getNullOriginalTransformation("Root", pickingBoundsOriginalTransformation);
			final Vector3f translation = pickingBoundsOriginalTransformation.toTranslationVector();
			final float newX = offset.vector[0] - translation.x;
			final float newH = offset.vector[1] - translation.y;
			final float newY = offset.vector[2] - translation.z;
			final float x0 = originalPickingBound.getX0() + newX;
			final float h0 = originalPickingBound.getH0() + newH;
			final float y0 = originalPickingBound.getY0() + newY;
			final float x1 = originalPickingBound.getX1() + newX;
			final float h1 = originalPickingBound.getH1() + newH;
			final float y1 = originalPickingBound.getY1() + newY;
			pickingBound.set(x0, h0, y0, x1, h1, y1);
		}
	}

	@Override
	public void addNull(final String nullName, final AbstractModelData attachment) {
		// Only COLLADA attachments are linked to the null. Any other model type is ignored without
		// an error.
		if (attachment instanceof ColladaModelData) {
			model.attachToNull(nullName, ((ColladaModelData) attachment).getModel());
		}
	}

	public Vector getNullOffset(final int nullId, final Vector result) {
		return model.getNullAttachmentOffset(nullId, result);
	}

	public Matrix4f getNullTransformation(final String nullName) {
		return model.getNullTransformation(nullName);
	}

	public Matrix4f getNullTransformation(final String nullName, final Matrix4f outMatrix) {
		return model.getNullTransformation(nullName, outMatrix);
	}

	public Matrix4f getNullTransformation(final int nullId, final Matrix4f outMatrix) {
		return model.getNullTransformation(nullId, outMatrix);
	}

	public Matrix4f getNullOriginalTransformation(final String nullName, final Matrix4f outMatrix) {
		return model.getNullOriginalTransformation(nullName, outMatrix);
	}

	public Matrix4f getNullOriginalTransformation(final int nullId, final Matrix4f outMatrix) {
		return model.getNullOriginalTransformation(nullId, outMatrix);
	}

	@Override
	public void removeNull(final String nullName) {
		model.detachFromNull(nullName);
	}

	public int getNullId(final String nullIdentifier) {
		return model.getNullId(nullIdentifier);
	}

	/**
	 * Textures are preloaded and reloaded only when the model reports that a replacement happened.
	 */
	public void replaceTexture(final String meshName, final String newTexture, final boolean contains) {
		if (model.replaceTexture(meshName, newTexture, contains)) {
			preloadTextures(true);
			loadTexture(true);
		}
	}

	/**
	 * Changes only the loaded-texture map entry for the baked mesh's material. The mesh itself is
	 * untouched, and nothing happens if there is no baked mesh or it has no material.
	 */
	public void replaceBakedMeshTexture(final ResourceTexture newTexture) {
		if (bakedMesh != null) {
			final ColladaMaterial material = bakedMesh.getColladaMaterial();
			if (material != null) {
				this.getLoadedTextures().put(material, newTexture);
			}
		}
	}

	/**
	 * Matches by substring, so "Hand" also affects "HandL" and "HandR". Meshes without a material
	 * are skipped.
	 */
	public void replaceTextureContainsMeshName(final String meshName, final ResourceTexture newTexture) {
		for (final ColladaGeometry geometry : model.getGeometryArray()) {
			for (final TriangleMesh mesh : geometry.getTriangleMeshArray()) {
				if (mesh.getName().contains(meshName)) {
					final ColladaMaterial material = mesh.getColladaMaterial();
					if (material != null) {
						this.getLoadedTextures().put(material, newTexture);
					}
				}
			}
		}
	}

	@Override
	public boolean hasAnimation() {
		return model.hasAnimation();
	}

	@Override
	public boolean isShareable() {
		return false;
	}

	@Override
	public ColladaModelData getCopy() {
		return new ColladaModelData(this.getUrl(), this);
	}

	public void setSpecificMeshesToDraw(final Map<String, String> specificMeshesToDraw) {
		this.specificMeshesToDraw = specificMeshesToDraw;
	}

	public Map<String, String> getSpecificMeshesToDraw() {
		return this.specificMeshesToDraw;
	}

	public boolean getShouldBeRendered() {
		return this.shouldBeRendered;
	}

	public void setShouldBeRendered(final boolean shouldBeRendered) {
		this.shouldBeRendered = shouldBeRendered;
	}

	/**
	 * Skins the same meshes that render would draw, except that a specific-mesh selection falls
	 * through to the whole model. In the whole-model case, bounding, picking and collision meshes
	 * are skipped, as are meshes hidden by shouldRender or not on the current LOD.
	 */
	public void calculateSkins(final TriangleMesh.LODLevel currentLod) {
		if (!bakedMeshes.isEmpty() && bakedMeshes.size() == bakedMeshesTexture.size()) {
			for (final TriangleMesh mesh : bakedMeshes) {
				if (mesh != null) {
					mesh.calculateSkin();
				}
			}
		} else if (bakedMesh != null) {
			bakedMesh.calculateSkin();
		} else {
			for (final ColladaGeometry geometry : this.getModel().getGeometryArray()) {
				for (final TriangleMesh mesh : geometry.getTriangleMeshArray()) {
					if (mesh.shouldRender == true
							&& mesh.getMeshType() != TriangleMesh.MeshType.BoundingBox
							&& mesh.getMeshType() != TriangleMesh.MeshType.PickingBox
							&& mesh.getMeshType() != TriangleMesh.MeshType.Collision) {

						if (shouldWeRenderThisLODMesh(currentLod, mesh)) {
							mesh.calculateSkin();
						}
					}
				}
			}
		}

	}

	/**
	 * Checks whether the mesh belongs to the requested LOD level.
	 */
	private boolean shouldWeRenderThisLODMesh(final TriangleMesh.LODLevel currentLod, final TriangleMesh mesh) {
		// Meshes of any other LOD level are discarded
		if (currentLod == TriangleMesh.LODLevel.NONE) {
			// With no LOD requested, a mesh passes unless it is tagged LOD1, LOD2 or LOD3.
			if (mesh.lodLevel == TriangleMesh.LODLevel.LOD1) {
				return false;
			} else if (mesh.lodLevel == TriangleMesh.LODLevel.LOD2) {
				return false;
			} else if (mesh.lodLevel == TriangleMesh.LODLevel.LOD3) {
				return false;
			}
		} else {
			if (mesh.lodLevel == TriangleMesh.LODLevel.NONE) {
				return false;
			}

			// LOD1 to LOD3 need an exact match. For any other requested level, every mesh not
			// tagged NONE passes.
			if (currentLod == TriangleMesh.LODLevel.LOD1) {
				if (mesh.lodLevel != TriangleMesh.LODLevel.LOD1) {
					return false;
				}
			} else if (currentLod == TriangleMesh.LODLevel.LOD2) {
				if (mesh.lodLevel != TriangleMesh.LODLevel.LOD2) {
					return false;
				}
			} else if (currentLod == TriangleMesh.LODLevel.LOD3) {
				if (mesh.lodLevel != TriangleMesh.LODLevel.LOD3) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * For each map value, the mesh is looked up by substring. If that fails, a name is built from
	 * the key: when the value ends in L or R, "00" goes before the key's last character ("HandL"
	 * becomes "Hand00L"); otherwise "00" is added to the end of the key. Entries still not found
	 * are skipped. additionalMesh is appended last, and null is returned when nothing was
	 * collected.
	 */
	public TriangleMesh bakeDefaultMesh(final TriangleMesh additionalMesh) {

		final List<TriangleMesh> meshes = new ArrayList<>();

		if (specificMeshesToDraw != null) {
			for (final Map.Entry<String, String> entry : specificMeshesToDraw.entrySet()) {
				final String tempString = entry.getValue();
				TriangleMesh mesh = getMesh(tempString);
				if (mesh == null) {
					String meshName = null;
					if (tempString.endsWith("L") || tempString.endsWith("R")) {
						meshName = entry.getKey().substring(0, entry.getKey().length() - 1);
						meshName += "00";
						meshName += entry.getKey().substring(entry.getKey().length() - 1);
					} else {
						meshName = entry.getKey() + "00";
					}

					mesh = getMesh(meshName);
				}
				if (mesh == null) {
					continue;
				}

				meshes.add(mesh);
			}
		}

		if (additionalMesh != null) {
			meshes.add(additionalMesh);
		}

		return bakeMesh(meshes);
	}

	public TriangleMesh bakeFaceMesh(final PlayerFace playerface) {
		final List<TriangleMesh> meshes = new ArrayList<>();

		final String[] meshTypes = playerface.getMeshTypes();

		for (int i = 0; i < meshTypes.length; i++) {
			String meshName = meshTypes[i];
			TriangleMesh mesh = getMesh(meshName);
			if (mesh == null) {

				// Fall back to the variant whose last character is replaced by 0
				meshName = meshName.substring(0, meshName.length() - 1) + 0;

				mesh = getMesh(meshName);

				if (mesh == null) {
					continue;
				}
			}

			meshes.add(mesh);
		}

		return bakeMesh(meshes);
	}

	/**
	 * Synchronized on this model so two bakes do not interleave. With zero meshes it returns null.
	 * With one mesh it returns a copy that keeps the input's materials, or default materials when
	 * the input has none. With two or more, a first pass checks the inputs and totals the buffer
	 * sizes, and a second pass copies the data.
	 */
	private synchronized TriangleMesh bakeMesh(final List<TriangleMesh> meshes) {
		if (meshes == null || meshes.size() < 1) {
			return null;
		}

		if (meshes.size() == 1) {
			final TriangleMesh inputMesh = meshes.get(0);
			if (inputMesh == null) {
				return null;
			}
			final TriangleMesh outputMesh = new TriangleMesh(inputMesh);
			if (outputMesh.getMaterialInstance() == null) {
				if (inputMesh.getMaterialInstance() != null) {
					outputMesh.setMaterialInstance(inputMesh.getMaterialInstance());
					outputMesh.setMaterialSolidInstance(inputMesh.getMaterialSolidInstance());
					outputMesh.setMaterialRareInstance(inputMesh.getMaterialRareInstance());
					outputMesh.setMaterialDeferredInstance(inputMesh.getMaterialDeferredInstance());
					outputMesh.setMaterialDeferredRareInstance(inputMesh.getMaterialDeferredRareInstance());
				} else {
					outputMesh.setDefaultMaterial();
				}
			}
			return outputMesh;
		}

		MaterialInstance resultMaterial = null;
		MaterialInstance resultMaterialDeferred = null;
		MaterialInstance resultMaterialDeferredRare = null;
		MaterialInstance resultMaterialSolid = null;
		MaterialInstance resultMaterialRare = null;
		boolean hasWeightBuffer = false;
		boolean hasNormalBuffer = false;
		boolean hasColorBuffer = false;
		int numTextureCoords0 = 0;
		int numTextureCoords1 = 0;
		Joint[] bones = null;
		int vertexBufferSize = 0;
		int indexBufferSize = 0;

		for (final TriangleMesh triangleMesh : meshes) {
			// The result takes all five material instances from the first mesh that has a main
			// material instance. Later meshes' materials are ignored.
			if (resultMaterial == null && triangleMesh.getMaterialInstance() != null) {
				resultMaterial = triangleMesh.getMaterialInstance();
				resultMaterialDeferred = triangleMesh.getMaterialDeferredInstance();
				resultMaterialDeferredRare = triangleMesh.getMaterialDeferredRareInstance();
				resultMaterialSolid = triangleMesh.getMaterialSolidInstance();
				resultMaterialRare = triangleMesh.getMaterialRareInstance();
			}
			// The first mesh's bones array is the reference. Every later mesh must hold the very
			// same array object, or the bake crashes.
			if (bones == null) {
				bones = triangleMesh.getBones();
			}

			// Slimmed meshes, and meshes without original vertex data (or, when they have normals,
			// without original normals), cannot be baked and throw GameCrashedException.
			if (triangleMesh.isSlimmed()) {
				throw GameCrashedException.forCrash("Unable to bake slimmed mesh: " + triangleMesh.getName() + " (" + meshes.size() + " input meshes)");
			}

			if (triangleMesh.getOriginalVertexBuffer() == null) {
				throw GameCrashedException.forCrash("Unable to bake mesh with no original vertex buffer: " + triangleMesh.getName() + " (" + meshes.size() + " input meshes)");
			}

			if (triangleMesh.hasNormalBuffer() && triangleMesh.getOriginalNormalBuffer() == null) {
				throw GameCrashedException
						.forCrash("Unable to bake mesh that has normal buffer with no original normal buffer: " + triangleMesh.getName() + " (" + meshes.size() + " input meshes)");
			}

			if (triangleMesh.getBones() != bones) {
				throw GameCrashedException.forCrash("Unable to bake mesh that has separate bones array: " + triangleMesh.getName() + " (" + meshes.size() + " input meshes)");
			}

			vertexBufferSize += triangleMesh.getVertexCount();

			if (triangleMesh.hasWeightBuffer()) {
				hasWeightBuffer = true;
			}
			if (triangleMesh.hasNormalBuffer()) {
				hasNormalBuffer = true;
			}
			if (triangleMesh.hasColorBuffer()) {
				hasColorBuffer = true;
			}

			// Texture coordinate width is the largest found for each set. Narrower meshes fill
			// only the first components of each vertex's slot.
			if (triangleMesh.getNumTextureCoords(0) > numTextureCoords0) {
				numTextureCoords0 = triangleMesh.getNumTextureCoords(0);
			}
			if (triangleMesh.getNumTextureCoords(1) > numTextureCoords1) {
				numTextureCoords1 = triangleMesh.getNumTextureCoords(1);
			}

			// A mesh without an index buffer adds one index per vertex. Example: meshes of 100 and
			// 50 vertices, the first with 120 indices, give 150 vertices, 450 position floats and
			// 170 indices.
			if (triangleMesh.getIndexBuffer() != null) {
				indexBufferSize += triangleMesh.getIndexCount();
			} else {
				indexBufferSize += triangleMesh.getVertexCount();
			}
		}

		// Positions, normals and colours use 3 floats per vertex, and weights and bone ids use 4.
		// The weight and bone buffers exist only if some mesh has weights.
		final FloatBuffer resultVertextBuffer = BufferUtil.newFloatBuffer(vertexBufferSize * 3);
		final FloatBuffer resultWeightBuffer = hasWeightBuffer ? BufferUtil.newFloatBuffer(vertexBufferSize * 4) : null;
		final FloatBuffer resultNormalBuffer = hasNormalBuffer ? BufferUtil.newFloatBuffer(vertexBufferSize * 3) : null;
		final FloatBuffer resultColorBuffer = hasColorBuffer ? BufferUtil.newFloatBuffer(vertexBufferSize * 3) : null;
		final ShortBuffer resultBoneBuffer = hasWeightBuffer ? BufferUtil.newShortBuffer(vertexBufferSize * 4) : null;
		final FloatBuffer resultTextureBuffer0 = numTextureCoords0 > 0 ? BufferUtil.newFloatBuffer(vertexBufferSize * numTextureCoords0) : null;
		final FloatBuffer resultTextureBuffer1 = numTextureCoords1 > 0 ? BufferUtil.newFloatBuffer(vertexBufferSize * numTextureCoords1) : null;
		final float[] originalVertexBuffer = new float[vertexBufferSize * 3];
		final float[] originalNormalBuffer = hasNormalBuffer ? new float[vertexBufferSize * 3] : null;
		final IntBuffer resultIndexBuffer = BufferUtil.newIntBuffer(indexBufferSize);

		int vertexCount = 0;
		int indexCount = 0;

		for (final TriangleMesh triangleMesh : meshes) {
			// Each mesh is locked while its buffers are read, because their positions and limits
			// are moved during the copy.
			synchronized (triangleMesh) {
				final int thisVertexCount = triangleMesh.getVertexCount();
				// Guards against a mesh reporting more vertices now than in the sizing pass.
				if (vertexCount + thisVertexCount > vertexBufferSize) {
					throw GameCrashedException.forCrash("Triangle mesh bake failure, vertex count overflow");
				}

				if (triangleMesh.getIndexBuffer() != null) {
					final IntBuffer meshIndexBuffer = triangleMesh.getIndexBuffer();
					meshIndexBuffer.rewind();
					for (int iin = 0; iin < triangleMesh.getIndexCount(); ++iin) {
						// Indices are offset by the number of vertices already copied. If the
						// first mesh has 4 vertices, the second mesh's index 0 becomes 4.
						resultIndexBuffer.put(meshIndexBuffer.get() + vertexCount);
					}
					indexCount += triangleMesh.getIndexCount();
				} else {
					// Non-indexed meshes get sequential indices, so with 4 vertices already copied
					// a 3-vertex mesh gets 4, 5, 6.
					for (int iv = 0; iv < thisVertexCount; ++iv) {
						resultIndexBuffer.put(vertexCount + iv);
						++indexCount;
					}
				}
				resultVertextBuffer.position(vertexCount * 3);
				resultVertextBuffer.put(triangleMesh.getOriginalVertexBuffer(), 0, thisVertexCount * 3);
				System.arraycopy(triangleMesh.getOriginalVertexBuffer(), 0, originalVertexBuffer, vertexCount * 3, thisVertexCount * 3);
				if (resultWeightBuffer != null && triangleMesh.getWeightBuffer() != null) {
					resultWeightBuffer.position(vertexCount * 4);
					// Sets the source buffer's position and limit before the bulk put. The
					// source's limit stays at thisVertexCount*4 afterwards.
					triangleMesh.getWeightBuffer().position(0);
					triangleMesh.getWeightBuffer().limit(thisVertexCount * 4);
					resultWeightBuffer.put(triangleMesh.getWeightBuffer());
				}
				if (resultNormalBuffer != null && triangleMesh.getOriginalNormalBuffer() != null) {
					resultNormalBuffer.position(vertexCount * 3);
					resultNormalBuffer.put(triangleMesh.getOriginalNormalBuffer(), 0, thisVertexCount * 3);
					System.arraycopy(triangleMesh.getOriginalNormalBuffer(), 0, originalNormalBuffer, vertexCount * 3, thisVertexCount * 3);
				}
				if (resultColorBuffer != null && triangleMesh.getColorBuffer() != null) {
					resultColorBuffer.position(vertexCount * 3);
					triangleMesh.getColorBuffer().position(0);
					triangleMesh.getColorBuffer().limit(thisVertexCount * 3);
					resultColorBuffer.put(triangleMesh.getColorBuffer());
				}
				if (resultBoneBuffer != null && triangleMesh.getBoneBuffer() != null) {
					resultBoneBuffer.position(vertexCount * 4);
					triangleMesh.getBoneBuffer().position(0);
					triangleMesh.getBoneBuffer().limit(thisVertexCount * 4);
					resultBoneBuffer.put(triangleMesh.getBoneBuffer());
				}
				if (resultTextureBuffer0 != null && triangleMesh.getTextureCoordBuffer(0) != null) {
					resultTextureBuffer0.position(vertexCount * numTextureCoords0);
					int meshTextureCoords0 = triangleMesh.getNumTextureCoords(0);
					triangleMesh.getTextureCoordBuffer(0).position(0);
					triangleMesh.getTextureCoordBuffer(0).limit(thisVertexCount * meshTextureCoords0);
					// Each vertex starts at its own stride of numTextureCoords0. Example: with a
					// stride of 4 and a 2-component mesh, vertex v writes to 4v and 4v+1.
					for (int v = 0; v < thisVertexCount; v++) {
						resultTextureBuffer0.position((vertexCount + v) * numTextureCoords0);
						for (int c = 0; c < meshTextureCoords0; c++) resultTextureBuffer0.put(triangleMesh.getTextureCoordBuffer(0).get());
					}
				}
				if (resultTextureBuffer1 != null && triangleMesh.getTextureCoordBuffer(1) != null) {
					resultTextureBuffer1.position(vertexCount * numTextureCoords1);
					int meshTextureCoords1 = triangleMesh.getNumTextureCoords(1);
					triangleMesh.getTextureCoordBuffer(1).position(0);
					triangleMesh.getTextureCoordBuffer(1).limit(thisVertexCount * meshTextureCoords1);
					for (int v = 0; v < thisVertexCount; v++) {
						resultTextureBuffer1.position((vertexCount + v) * numTextureCoords1);
						for (int c = 0; c < meshTextureCoords1; c++) resultTextureBuffer1.put(triangleMesh.getTextureCoordBuffer(1).get());
					}
				}
				vertexCount += thisVertexCount;
			}
		}

		// All vertices must have been copied. A lower total means a mesh reported fewer vertices
		// than in the sizing pass.
		if (vertexCount != vertexBufferSize) {
			throw GameCrashedException.forCrash("Triangle mesh bake failure, vertex count mismatch");
		}

		// The merged mesh gets a placeholder COLLADA material, so it can serve as a key in the
		// loaded-texture map, as replaceBakedMeshTexture does.
		final TriangleMesh resultMesh = new TriangleMesh("__bakedMesh__");
		resultMesh.setColladaMaterial(
				new ColladaMaterial("__bakedMeshMaterial__", "none", null, null, null, null, null, null, null, null, 0.0f,
						false));
		resultMesh.setHasMaterial(true);
		resultVertextBuffer.rewind();
		resultMesh.setOriginalVertexBuffer(originalVertexBuffer);
		resultMesh.setVertexBuffer(resultVertextBuffer);
		if (resultWeightBuffer != null) {
			resultWeightBuffer.rewind();
			resultMesh.setWeightBuffer(resultWeightBuffer);
			resultMesh.setHasWeightBuffer(true);
		}
		if (resultNormalBuffer != null) {
			resultNormalBuffer.rewind();
			resultMesh.setOriginalNormalBuffer(originalNormalBuffer);
			resultMesh.setNormalBuffer(resultNormalBuffer);
			resultMesh.setHasNormalBuffer(true);
		}
		if (resultColorBuffer != null) {
			resultColorBuffer.rewind();
			resultMesh.setColorBuffer(resultColorBuffer);
			resultMesh.setHasColorBuffer(true);
		}
		if (resultBoneBuffer != null) {
			resultBoneBuffer.rewind();
			resultMesh.setBoneBuffer(resultBoneBuffer);
		}
		if (resultTextureBuffer0 != null) {
			resultTextureBuffer0.rewind();
			resultMesh.setTextureCoordBuffer(resultTextureBuffer0, 0, numTextureCoords0);
		}
		if (resultTextureBuffer1 != null) {
			resultTextureBuffer1.rewind();
			resultMesh.setTextureCoordBuffer(resultTextureBuffer1, 1, numTextureCoords1);
		}
		if (resultMaterial == null) {
			resultMesh.setDefaultMaterial();
		} else {
			resultMesh.setMaterialInstance(resultMaterial);
			resultMesh.setMaterialDeferredInstance(resultMaterialDeferred);
			resultMesh.setMaterialDeferredRareInstance(resultMaterialDeferredRare);
			resultMesh.setMaterialSolidInstance(resultMaterialSolid);
			resultMesh.setMaterialRareInstance(resultMaterialRare);
		}
		// Index data must be set before optimize and the GPU upload.
		resultMesh.setIndexBuffer(resultIndexBuffer);
		resultMesh.optimize();
		resultMesh.setAllowSlim(true);
		resultMesh.setBones(bones);
		// Create the GPU buffers before the mesh is slimmed
		resultMesh.getVBO(false);
		resultMesh.getIBO();
		// Once slimmed, the direct staging buffers are deallocated. The float arrays passed as
		// original data are not among those freed.
		resultMesh.slim();
		BufferUtil.deallocate(resultVertextBuffer);
		if (resultWeightBuffer != null) {
			BufferUtil.deallocate(resultWeightBuffer);
		}
		if (resultNormalBuffer != null) {
			BufferUtil.deallocate(resultNormalBuffer);
		}
		if (resultColorBuffer != null) {
			BufferUtil.deallocate(resultColorBuffer);
		}
		if (resultBoneBuffer != null) {
			BufferUtil.deallocate(resultBoneBuffer);
		}
		if (resultTextureBuffer0 != null) {
			BufferUtil.deallocate(resultTextureBuffer0);
		}
		if (resultTextureBuffer1 != null) {
			BufferUtil.deallocate(resultTextureBuffer1);
		}
		BufferUtil.deallocate(resultIndexBuffer);
		return resultMesh;
	}

	/**
	 * Returns the first mesh, in geometry order, whose name contains the given text, or null if
	 * none does.
	 */
	private TriangleMesh getMesh(final String meshName) {
		for (final ColladaGeometry geometry : this.getModel().getGeometryArray()) {
			for (final TriangleMesh triangleMesh : geometry.getTriangleMeshArray()) {
				if (triangleMesh.getName().contains(meshName)) {
					return triangleMesh;
				}
			}
		}
		return null;
	}

	/**
	 * Poses the model with its idle animation: forward kinematics is run at time 0.0001, then bone
	 * transforms are updated from the root joint, then the meshes are skinned as with no LOD.
	 * Models without an "idle" animation are left unchanged.
	 */
	public void initializeModel(final World world) {
		if (this.getModel() != null) {
			final ColladaAnimation idle = this.getModel().getColladaAnimation("idle");
			if (idle != null) {
				world.getForwardKinematics().calculateForwardKinematics(0.0001f, idle, false, false, false);
				world.getForwardKinematics().updateBoneTransformations(this.getModel(), this.getModel().getJoint(this.getModel().getRootJointName()), null, false);
				this.calculateSkins(TriangleMesh.LODLevel.NONE);
			}
		}
	}

	/**
	 * Empties both parallel lists together, so render and calculateSkins fall back to the single
	 * baked mesh or the model.
	 */
	public void destroyBakedMeshes() {
		if (bakedMeshes != null) {
			for (final TriangleMesh mesh : bakedMeshes) {
				if (mesh != null) {
					mesh.destroy();
				}
			}
		}
		bakedMeshes.clear();
		bakedMeshesTexture.clear();
	}

	/**
	 * Adding the mesh and its texture together keeps the two lists the same length, which render
	 * and calculateSkins require.
	 */
	public void addBakedMeshToList(final TriangleMesh mesh, final Texture texture) {
		bakedMeshes.add(mesh);
		bakedMeshesTexture.add(texture);
	}

	/**
	 * Returns the live list itself, so changes by the caller change which texture each baked mesh
	 * is drawn with.
	 */
	public List<Texture> getBakedMeshTextures() {
		return bakedMeshesTexture;
	}

	@Override
	public boolean getCantBeBaked() {
		return model.getCantBeBaked();
	}
}
