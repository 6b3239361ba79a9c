/*
 * Holds one mesh's per-vertex data (positions, normals, skin weights, bone indices and up to two
 * texture coordinate layers) and its triangle index list in reference-counted shared buffers,
 * together with the material instances used to draw it. Callers fill the buffers through the
 * setters. optimize can then merge near-equal vertices into a compact indexed form, and getVBO and
 * getIBO lazily build interleaved GPU vertex and index buffers from that data, re-uploading
 * whenever a needUpdate flag is set. Skinning runs on the GPU through a dual quaternion bone
 * buffer bound to each material instance when the main material supports it; otherwise
 * calculateSkin skins on the CPU, rewrites positions and normals, and schedules a VBO refresh.
 * Copies made by the copy constructor share buffers by reference count and duplicate their
 * materials, and once the mesh is optimized or slimmed most buffer setters throw.
 */
package com.torrodex.client.renderer.model.collada.importer;

import com.torrodex.client.GameCrashedException;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.DualQuaternionBuffer;
import com.torrodex.client.renderer.Material;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.backend.IndexBuffer;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.model.collada.animation.Joint;
import com.torrodex.client.renderer.model.collada.material.ColladaMaterial;
import com.torrodex.client.renderer.model.collada.math.Matrix4f;
import com.torrodex.client.renderer.model.collada.math.Quaternion;
import com.torrodex.client.renderer.model.collada.util.BufferUtils;
import com.torrodex.client.renderer.shaders.StateUniformManager;
import com.torrodex.client.resources.textures.ResourceTexture;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.BufferUtil;
import com.torrodex.client.util.GLHelper;
import com.torrodex.client.util.SharedFloatBuffer;
import com.torrodex.client.util.SharedIntBuffer;
import com.torrodex.client.util.SharedShortBuffer;
import com.torrodex.math.Vector3f;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * This class holds information about the mesh of an object. Apart from the per
 * vertex data it holds a information about the {@link Material} the Object
 * uses.
 * 
 */
public final class TriangleMesh {
	/**
	 * When true, the constructors and destroy print a line per mesh, which helps match creations
	 * against destructions.
	 */
	private static boolean DEBUG_MEMORY = false;

	/**
	 * Only Normal and SubMesh meshes get GPU buffers: getVBO and getIBO return null for every
	 * other type. The name constructor picks the type.
	 */
	public enum MeshType {
		NoRender,		// this mesh is fully excluded from model
		PickingBox, 
		BoundingBox, 
		SubMesh,			// special type, its visibility fully under game client control
		Normal, 
		Collision
	}

	/**
	 * Set by the name constructor from a "lod1", "lod2" or "lod3" substring. A mesh whose name
	 * also matches an earlier special type keeps NONE.
	 */
	public enum LODLevel {
		NONE,
		LOD1,
		LOD2,
		LOD3;
	}
	
	/**
	 * The different ways a list of positions can be interpreted.
	 */
	enum Mode {
		/**
		 * Changes how getVertexIndex maps a triangle corner to a position in the index buffer, and
		 * how getTriangleCount counts triangles.
		 */
		Triangles,
		Strip,
		Fan
	}

	private String name;
	/**
	 * Positions, three floats per vertex. The wrapper is reference counted so clones can share it;
	 * calculateSkin and optimize replace it instead of writing into a shared copy.
	 */
	private SharedFloatBuffer vertBuffer;
	/**
	 * Unskinned positions. calculateSkin reads them as the source for every frame, and optimize
	 * prefers them over vertBuffer so merging compares rest-pose positions.
	 */
	private float[] originalVertBuffer; // ColladaMesh specific (position)
	private SharedFloatBuffer normalBuffer;
	private float[] originalNormalBuffer; // ColladaMesh specific (normal)
	private SharedFloatBuffer colorBuffer;
	/**
	 * Four weights per vertex, read up to the first weight that is zero or negative; boneBuffer
	 * holds the four matching joint indices into bones.
	 */
	private SharedFloatBuffer weightBuffer;
	private SharedShortBuffer boneBuffer;
	private SharedFloatBuffer textureBuffer0;
	private SharedFloatBuffer textureBuffer1;
	private boolean hasColorBuffer = false;
	private boolean hasWeightBuffer = false;
	private boolean hasNormalBuffer = false;
	/**
	 * Floats per vertex in each texture layer, limited to 1..3 by setTextureCoordBuffer; zero
	 * means the layer is absent from the VBO.
	 */
	private int numTexLayer0 = 0;
	private int numTexLayer1 = 0;
	private ColladaMaterial material;
	private boolean hasMaterial = false;
	private SharedIntBuffer indexBuffer;
	private Mode mode = Mode.Triangles;
	/**
	 * vertexCount sets how many interleaved vertices uploadDataToVBO writes, and indexCount sets
	 * how many ints uploadDataToIBO copies.
	 */
	int vertexCount; // count of distinct vertices
	int indexCount; // count of indexes
	private Joint[] bones;
	private Matrix4f bindMatrix;
	private Matrix4f invertBindMatrix;
	private boolean identityBindMatrix = true;
	private Matrix bindMatrixForRender;

	public boolean shouldRender = true;
	private MeshType meshType = MeshType.Normal;
	public LODLevel lodLevel = LODLevel.NONE;
	 
	/**
	 * The needUpdate flags make the next getIBO/getVBO refill the existing GPU buffer. The cloned
	 * flags mark a buffer taken over from the copied mesh, which freeVBO/freeIBO clear.
	 */
	private IndexBuffer ibo = null;
	private boolean needUpdateIBO = false;
	private boolean clonedIBO = false;
	private VertexBuffer vbo = null;
	private boolean needUpdateVBO = false;
	private boolean clonedVBO = false;
	/**
	 * Set by calculateSkin and consumed by the next getVBO: a cloned mesh then drops the shared
	 * VBO and builds its own, while an owned VBO is only flagged for refill.
	 */
	private boolean delayUpdateCloneVBO = false;
	/**
	 * Each instance here is a private duplicate that this mesh destroys when replaced or in
	 * destroy. updateBoneBuffers binds the bone uniform to all seven that exist.
	 */
	private MaterialInstance materialInstance = null;
	private MaterialInstance materialSolidInstance = null;	// render this geom only at solid pass 
	private MaterialInstance materialRareInstance = null; // rare version of materialInstance (alpha)
	private MaterialInstance materialShadowInstance = null;
	private MaterialInstance materialShadowAlphaTestInstance = null;
	private MaterialInstance materialDeferredInstance = null;
	private MaterialInstance materialDeferredRareInstance = null;
	/**
	 * Mirrors materialInstance.hasGPUSkinning(). It decides whether weights and bone indices go
	 * into the VBO, and whether calculateSkin only refreshes the bone uniforms.
	 */
	private boolean hasGPUSkinning = false;

	// dual quaternion
	private DualQuaternionBuffer boneDQ = null;

	// this mesh optimized for minimal memory use
	private boolean isOptimized = false;

	// this mesh is slimmed (vertex and index buffers freed)
	private boolean allowSlim = false;
	/**
	 * Set only by slim after the CPU-side vertex and index data were freed. From then on, uploads
	 * and most setters throw, and the cached VBO/IBO are the only copy of the geometry.
	 */
	private boolean isSlimmed = false;

	/** For skinning. */
	private final Vector3f resultVertex = new Vector3f();
	/**
	 * Per-instance scratch objects reused for every vertex in calculateSkin, so calculateSkin
	 * allocates nothing per vertex, and two concurrent calls on one mesh would overwrite each
	 * other's values.
	 */
	private final Vector3f resultNormal = new Vector3f();
	private final Vector3f calcVertex = new Vector3f();
	private final Vector3f calcNormal = new Vector3f();
	private final Matrix4f skinningMatrix = new Matrix4f();

	/**
	 * Separate monitors for creating or refilling the IBO and the VBO, so index and vertex uploads
	 * do not block each other.
	 */
	private Object lockIBO = new Object();
	private Object lockVBO = new Object();

	private ResourceTexture overridedTexture = null; // texture (if not null)
													// will override colladaMaterial's
													// texture
	private Texture maskTexture = null; // if not null, will be
												// added to material
												// as mask texture
	private ResourceTexture normalMap = null; // normal bump map

	/**
	 * Leaves every buffer null and counts at zero, so getVBO and getIBO return null until the data
	 * is set.
	 */
	public TriangleMesh() {
		bindMatrix = new Matrix4f();
		invertBindMatrix = new Matrix4f();
		this.shouldRender = true;
		hasGPUSkinning = false;
	}

	/**
	 * Classifies the mesh by case-insensitive substrings of its name, checked in order, and the
	 * first match wins.
	 */
	public TriangleMesh(final String name) {
		this.name = name;
		bindMatrix = new Matrix4f();
		invertBindMatrix = new Matrix4f();
		this.shouldRender = true;

		lodLevel = LODLevel.NONE;

		// Example: "Rock_LOD2_PickingBox" lower-cases to contain "pickingbox" first, so it becomes
		// PickingBox with lodLevel NONE. "Rock_LOD2" becomes Normal with LOD2. A null name throws
		// here.
		if (name.toLowerCase().contains("pickingbox"))
			meshType = MeshType.PickingBox;
		else if (name.toLowerCase().contains("boundingbox"))
			meshType = MeshType.BoundingBox;
		else if (name.toLowerCase().contains("submesh")) 
			meshType = MeshType.SubMesh;
		else if (name.toLowerCase().contains("collisionmesh"))
			meshType = MeshType.Collision;
		else if (name.toLowerCase().contains("lod1")) {
			meshType = MeshType.Normal;
			lodLevel = LODLevel.LOD1;
		} else if (name.toLowerCase().contains("lod2")) {
			meshType = MeshType.Normal;
			lodLevel = LODLevel.LOD2;
		} else if (name.toLowerCase().contains("lod3")) {
			meshType = MeshType.Normal;
			lodLevel = LODLevel.LOD3;
		} else
			meshType = MeshType.Normal;
			
		hasGPUSkinning = false;
		
		if (DEBUG_MEMORY) 
			System.out.println("Created triangle mesh: " + name);
	}

	/**
	 * Builds a clone that shares the geometry: each shared buffer gets one more reference, the GPU
	 * buffers are reused and marked cloned, and the materials are duplicated so per-instance
	 * uniforms such as bones stay separate.
	 */
	public TriangleMesh(TriangleMesh orig) {
		this.name = orig.name;
				
		// Each reference() here is balanced by the release() in freeVertexBuffers/freeIndexBuffers
		// when this clone is destroyed or replaces the buffer.
		this.vertBuffer = orig.vertBuffer;
		if (this.vertBuffer != null)
			this.vertBuffer.reference();
		this.normalBuffer = orig.normalBuffer;
		if (this.normalBuffer != null)
			this.normalBuffer.reference();
		this.weightBuffer = orig.weightBuffer;
		if (this.weightBuffer != null)
			this.weightBuffer.reference();
		this.boneBuffer = orig.boneBuffer;
		if (this.boneBuffer != null)
			this.boneBuffer.reference();
		this.textureBuffer0 = orig.textureBuffer0;
		if (this.textureBuffer0 != null)
			this.textureBuffer0.reference();
		this.textureBuffer1 = orig.textureBuffer1;
		if (this.textureBuffer1 != null)
			this.textureBuffer1.reference();		
		this.hasWeightBuffer = orig.hasWeightBuffer;

		// We use default vertex buffer format, so don't use colors onto meshes !
		this.hasColorBuffer = false;
		
		this.hasNormalBuffer = orig.hasNormalBuffer;
		this.numTexLayer0 = orig.numTexLayer0;
		this.numTexLayer1 = orig.numTexLayer1;		
		// The index wrapper is shared as well. setIndexBuffer swaps the buffer inside that
		// wrapper, so the swap is visible to every mesh sharing it.
		this.indexBuffer = orig.indexBuffer;	
		if (this.indexBuffer != null)
			this.indexBuffer.reference();		
		// These plain arrays are shared by reference with no count; optimize replaces them with
		// new arrays instead of writing into them.
		this.originalVertBuffer = orig.originalVertBuffer;
		this.originalNormalBuffer = orig.originalNormalBuffer;
		this.mode = orig.mode;
		this.bones = orig.bones;
		this.bindMatrix = new Matrix4f(orig.bindMatrix);
		this.invertBindMatrix = new Matrix4f(orig.invertBindMatrix);
		this.identityBindMatrix = orig.identityBindMatrix;
		// bindMatrixForRender exists only for a non-identity bind matrix, so it is copied only in
		// that case.
		if (!identityBindMatrix) {
			this.bindMatrixForRender = new Matrix().set(orig.bindMatrixForRender);
		}		
		this.shouldRender = true;

		this.meshType = orig.meshType;
		this.lodLevel = orig.lodLevel;

		this.vertexCount = orig.vertexCount;
		this.indexCount = orig.indexCount;
		// The clone reuses the source GPU buffers. The cloned flags let getVBO drop the shared VBO
		// after a CPU skin of this clone instead of overwriting the source's data.
		this.vbo = orig.vbo;
		this.ibo = orig.ibo;
		if (this.vbo != null) {
			this.vbo.reference(); // source vbo
			this.clonedVBO = true;
		}
		if (this.ibo != null) {		
			this.ibo.reference(); // source ibo
			this.clonedIBO = true;			
		}

		this.allowSlim = orig.allowSlim;
		this.isSlimmed = orig.isSlimmed;
		this.isOptimized = orig.isOptimized;		
		// A slimmed source has no CPU data left to upload, so the clone must not be flagged for an
		// upload that would throw.
		if (isSlimmed) {
			this.needUpdateVBO = false;
			this.needUpdateIBO = false;
		} else {
			this.needUpdateVBO = orig.needUpdateVBO;
			this.needUpdateIBO = orig.needUpdateIBO;
		}
		

		if (orig.material != null) 
			this.material = new ColladaMaterial(orig.material); 
		this.hasMaterial = orig.hasMaterial;

		// The skinning mode follows the duplicated main material, as in setMaterialInstance.
		if (orig.materialInstance != null) {
			this.materialInstance = orig.materialInstance.duplicate();
			this.hasGPUSkinning = this.materialInstance.hasGPUSkinning();
		}
		if (orig.materialDeferredInstance != null)
			this.materialDeferredInstance = orig.materialDeferredInstance.duplicate();
		if (orig.materialDeferredRareInstance != null)
			this.materialDeferredRareInstance = orig.materialDeferredRareInstance.duplicate();
		if (orig.materialSolidInstance != null)
			this.materialSolidInstance = orig.materialSolidInstance.duplicate();
		if (orig.materialRareInstance != null)
			this.materialRareInstance = orig.materialRareInstance.duplicate(); 
		if (orig.materialShadowInstance != null)
			this.materialShadowInstance = orig.materialShadowInstance.duplicate();
		if (orig.materialShadowAlphaTestInstance != null)
			this.materialShadowAlphaTestInstance = orig.materialShadowAlphaTestInstance.duplicate();

		this.maskTexture = orig.maskTexture;
		// boneDQ is still null in the clone, so this allocates a bone buffer of its own and binds
		// it to the duplicated materials.
		if (hasGPUSkinning()) 
			updateBoneBuffers();
		
		if (DEBUG_MEMORY) 
			System.out.println("Cloned triangle mesh: " + name);
	}
	
	/**
	 * Returns the raw buffer inside the shared wrapper, or null when absent or freed by slim.
	 */
	public IntBuffer getIndexBuffer() {		
		return indexBuffer != null ? indexBuffer.buffer : null;
	}

	/**
	 * Installs a new triangle list. Passing the buffer already installed is a no-op. Otherwise the
	 * old buffer is deallocated inside the existing wrapper and the IBO is freed, so the next
	 * getIBO rebuilds it.
	 */
	public void setIndexBuffer(IntBuffer indices) {
		if (indexBuffer != null && indexBuffer.buffer == indices) 
			return;
		if (isSlimmed)
			throw GameCrashedException.forFailure("TriangleMesh setIndexBuffer when already slimmed");		
		if (isOptimized)
			throw GameCrashedException.forFailure("TriangleMesh setIndexBuffer when already optimized");		
			
		if (indexBuffer != null) {
			if (indexBuffer.buffer != null)
				BufferUtil.deallocate(indexBuffer.buffer);
			indexBuffer.buffer = indices;
		} else
			indexBuffer = new SharedIntBuffer(indices);
			
		// The capacity is the index count, e.g. 36 ints give indexCount 36 (12 triangles); a
		// capacity of 10 throws below.
		this.indexCount = indices != null ? indices.capacity() : 0;
		
		if (indexCount%3 != 0) {
			throw GameCrashedException.forFailure("TriangleMesh setIndexBuffer with capacity not a multiple of three");
		}		
		freeIBO();
	}

	/**
	 * Example: 12 indices give 4 triangles in Triangles mode and 10 in Strip or Fan mode. No
	 * vertices gives 0 whatever the index count.
	 */
	public int getTriangleCount() {
		if (vertexCount <= 0) {
			return 0;
		}
		switch (mode) {
			case Triangles:
				return indexCount / 3;
			case Strip:
			case Fan:
				return indexCount - 2;
			default:
				return 0;
		}
	}
	
	public void setAllowSlim(boolean allow) {
		allowSlim = false;
	}	
	
	/**
	 * Drops this mesh's reference to every vertex attribute buffer; the shared wrappers handle the
	 * actual freeing once no mesh holds them.
	 */
	public synchronized void freeVertexBuffers() {
		if (vertBuffer != null)
			vertBuffer.release();
		if (normalBuffer != null)
			normalBuffer.release();
		if (colorBuffer != null)
			colorBuffer.release();
		if (weightBuffer != null)
			weightBuffer.release();		
		if (boneBuffer != null)
			boneBuffer.release();
		if (textureBuffer0 != null)
			textureBuffer0.release();
		if (textureBuffer1 != null)
			textureBuffer1.release();
		
		vertBuffer = null;
		normalBuffer = null;
		colorBuffer = null;
		weightBuffer = null;
		boneBuffer = null;
		textureBuffer0 = null;
		textureBuffer1 = null;
		originalVertBuffer = null;
		originalNormalBuffer = null;
	}
	
	/**
	 * Drops this mesh's reference to the index list. An IBO already built stays usable, which
	 * getIBO relies on after slim.
	 */
	public synchronized void freeIndexBuffers() {
		if (indexBuffer != null) {
			indexBuffer.release();
		}
		indexBuffer = null;
	}

	/**
	 * If mesh have everything cached (vbo, ibo), can completely free vertex and index buffers
	 * (for optimal memory use).
	 */
	public final void slim() {

		// quick exit, ignore if no trigger
		if (isSlimmed) 
			return;

		// must have up to date valid vbo/ibo first
		if (!allowSlim) 
			return;
		// Slimming is refused unless both GPU buffers exist, can render and hold the latest data,
		// because after this the CPU copies are gone for good.
		if (needUpdateIBO)
			return;
		if (ibo == null || !ibo.canRender())
			return;		
		if (needUpdateVBO)
			return;
		if (vbo == null || !vbo.canRender())
			return;
		
		freeVertexBuffers();
		freeIndexBuffers();

		isSlimmed = true;		
	}

	/**
	 * Releases CPU buffers, GPU buffers, every material duplicate and the bone buffer. Each field
	 * is nulled after its release, so a second call, for example from finalize, releases nothing
	 * twice.
	 */
	public void destroy() {		
		freeIndexBuffers();
		freeVertexBuffers();
		bones = null; 
		
		freeVBO();
		freeIBO();
		
		if (materialInstance != null)
			materialInstance.destroy();
		materialInstance = null;
		
		if (materialDeferredInstance != null)
			materialDeferredInstance.destroy();
		materialDeferredInstance = null;
		
		if (materialDeferredRareInstance != null)
			materialDeferredRareInstance.destroy();
		materialDeferredRareInstance = null;
		
		if (materialSolidInstance != null)
			materialSolidInstance.destroy();
		materialSolidInstance = null;
		
		if (materialRareInstance != null) 
			materialRareInstance.destroy(); 
		materialRareInstance = null;
		
		if (materialShadowInstance != null)
			materialShadowInstance.destroy();
		materialShadowInstance = null;
		
		if (materialShadowAlphaTestInstance != null)
			materialShadowAlphaTestInstance.destroy();
		materialShadowAlphaTestInstance = null;

		if (boneDQ != null)
			boneDQ.destroy();
		boneDQ = null;
		
		if (DEBUG_MEMORY) 
			System.out.println("Destroyed triangle mesh: " + name);
	}

	/**
	 * Runs destroy when the object is collected, as a backstop for meshes whose owner never
	 * destroyed them.
	 */
	@Override
	public void finalize() throws Throwable {
		destroy();
		super.finalize();
	}

	public final boolean isOptimized() {
		return isOptimized;
	}
	
	public final boolean isSlimmed() {
		return isSlimmed;
	}

	/**
	 * Replaces the joints and discards the old bone buffer, since its size may not fit the new
	 * set; with GPU skinning a fresh one is built and bound right away.
	 */
	public void setBones(Joint[] bones) {
		this.bones = bones;
		if (boneDQ != null)
			boneDQ.destroy();				
		boneDQ = null;
		if (hasGPUSkinning())
			updateBoneBuffers();
	}

	public final Joint[] getBones() {
		return bones;
	}

	/**
	 * Writes the three vertex indices of triangle index into storage. Out-of-range triangles and
	 * arrays shorter than 3 are ignored silently, leaving storage unchanged.
	 */
	public void getTriangle(int index, int[] storage) {
		if (isSlimmed)
			throw GameCrashedException.forFailure("Trying to getTriangle from slimmed TriangleMesh");		
		if (getIndexBuffer() == null) {
			return;
		}
		if (index < getTriangleCount() && storage.length >= 3) {
			IntBuffer indices = getIndexBuffer();
			// getVertexIndex gives a position in the index list, and the value stored there is the
			// vertex index.
			storage[0] = indices.get(getVertexIndex(index, 0));
			storage[1] = indices.get(getVertexIndex(index, 1));
			storage[2] = indices.get(getVertexIndex(index, 2));
		}
	}
	
	/**
	 * Fills vertices with the three corner positions of triangle i, creating missing Vector3f
	 * entries. Negative or out-of-range i leaves the array untouched.
	 */
	public void getTriangle(int i, Vector3f[] vertices) {
		if (isSlimmed)
			throw GameCrashedException.forFailure("Trying to getTriangle from slimmed TriangleMesh");				
		if (getVertexBuffer() == null || getIndexBuffer() == null) {
			return;
		}
		if (vertices == null) {
			vertices = new Vector3f[3];
		}
		if (i < getTriangleCount() && i >= 0) {
			for (int x = 0; x < 3; x++) {
				if (vertices[x] == null) {
					vertices[x] = new Vector3f();
				}
				BufferUtils.populateFromBuffer(vertices[x], getVertexBuffer(), getIndexBuffer().get(getVertexIndex(i, x)));
			}
		}
	}
	
	/**
	 * Expands the indexed mesh into three positions per triangle. The given array is reused only
	 * if its length is exactly triangles × 3; otherwise a new one is returned.
	 */
	public Vector3f[] getMeshAsTrianglesVertices(Vector3f[] verts) {
		if (isSlimmed)
			throw GameCrashedException.forFailure("Trying to getMeshAsTrianglesVertices from slimmed TriangleMesh");				
		if (getVertexBuffer() == null || getIndexBuffer() == null) {
			return null;
		}
		int maxCount = getTriangleCount() * 3;
		if (verts == null || verts.length != maxCount) {
			verts = new Vector3f[maxCount];
		}		
		// Each read below uses an absolute index, so the rewind only leaves the buffer position at
		// 0 for other readers.
		getIndexBuffer().rewind();
		for (int i = 0; i < maxCount; i++) {
			if (verts[i] == null) 
				verts[i] = new Vector3f();
			int index = getVertexIndex(i / 3, i % 3);
			BufferUtils.populateFromBuffer(verts[i], getVertexBuffer(), getIndexBuffer().get(index));
		}
		return verts;
	}
	
	/**
	 * Maps corner point (0..2) of a triangle to a slot in the index list. The result depends on
	 * mode.
	 */
	protected int getVertexIndex(final int triangle, final int point) {
		int i = triangle * 3 + point;
		int index;
		switch (mode) {
			case Triangles:
				index = i;
				break;
			// Example: in Strip mode triangle 2 uses slots 2, 3 and 4, since i = 6, 7, 8 gives i/3
			// + i%3 = 2+0, 2+1, 2+2.
			case Strip: {
				// every new point is a new triangle, so just add the
				// triangles number to get the index
				index = (i / 3 + i % 3);
				break;
			}
			case Fan:
				if (i % 3 == 0) {
					// the first point is always the hub
					index = 0;
				} else {
					// quite tricky:
					// we use the fact that each new point is a new triangle
					// and that
					// a triangle consists of the hub(index 0) the last and the
					// first
					// point of the triangle
					index = (i % 3);
					// Example: in Fan mode triangle 2 gives i = 7 → 1 + 2 = 3 and i = 8 → 2 + 2 =
					// 4, so the triangle is slots (0, 3, 4).
					index = index + ((i - index) / 3);
				}
				break;
			default:
				index = 0;
		}
		return index;
	}
	
		
	/**
	 * Writes vertexCount interleaved vertices into target in this order: position, weights,
	 * normal, color, bone indices, texture layer 0, texture layer 1. Each attribute is written
	 * under the same conditions getVBO used to create the buffer format, so the two must change
	 * together.
	 */
	private void uploadDataToVBO(FloatBuffer target) {
		if (isSlimmed)
			throw GameCrashedException.forFailure("Upload TriangleMesh VBO when already slimmed");		
			
		int numVerts = vertexCount;

		// hold the vertex buffer lock while uploading
		synchronized(vertBuffer) {

			// cache very frequently accessed objects
			FloatBuffer vertBufferReal = vertBuffer.buffer;
			FloatBuffer weightBufferReal = weightBuffer != null ? weightBuffer.buffer : null;
			FloatBuffer normalBufferReal = normalBuffer != null ? normalBuffer.buffer : null;
			FloatBuffer colorBufferReal = colorBuffer != null ? colorBuffer.buffer : null;
			ShortBuffer boneBufferReal = boneBuffer != null ? boneBuffer.buffer : null;
			FloatBuffer textureBuffer0Real = textureBuffer0 != null ? textureBuffer0.buffer : null;
			FloatBuffer textureBuffer1Real = textureBuffer1 != null ? textureBuffer1.buffer : null;

			// Reads use absolute indices, so the source buffers' positions are not changed; only
			// target advances.
			for (int ivert = 0; ivert < numVerts; ivert++) {
				target.put(vertBufferReal.get(ivert * 3));
				target.put(vertBufferReal.get(ivert * 3 + 1));
				target.put(vertBufferReal.get(ivert * 3 + 2));

				// Weights and bone indices go in only for GPU skinning; a CPU-skinned mesh uploads
				// already skinned positions instead.
				if (this.hasWeightBuffer && this.hasGPUSkinning && weightBufferReal != null) {
					target.put(weightBufferReal.get(ivert * 4));
					target.put(weightBufferReal.get(ivert * 4 + 1));
					target.put(weightBufferReal.get(ivert * 4 + 2));
					target.put(weightBufferReal.get(ivert * 4 + 3));
				}
				if (this.hasNormalBuffer && normalBufferReal != null) {
					target.put(normalBufferReal.get(ivert * 3));
					target.put(normalBufferReal.get(ivert * 3 + 1));
					target.put(normalBufferReal.get(ivert * 3 + 2));
				}
				if (this.hasColorBuffer && colorBufferReal != null) {
					target.put(colorBufferReal.get(ivert * 3));
					target.put(colorBufferReal.get(ivert * 3 + 1));
					target.put(colorBufferReal.get(ivert * 3 + 2));
				}
				// Bone indices are widened from short to float to fit the float vertex stream.
				if (this.hasWeightBuffer && this.hasGPUSkinning && boneBufferReal != null) {
					target.put(boneBufferReal.get(ivert * 4));
					target.put(boneBufferReal.get(ivert * 4 + 1));
					target.put(boneBufferReal.get(ivert * 4 + 2));
					target.put(boneBufferReal.get(ivert * 4 + 3));
				}

				// Example: with numTexLayer0 = 2, vertex 5 takes floats 10 and 11 of layer 0.
				if (numTexLayer0 > 0 && textureBuffer0Real != null) {
					for (int ic=0; ic<numTexLayer0; ic++) {
						target.put(textureBuffer0Real.get(ivert * numTexLayer0 + ic));
					}
				}
				if (numTexLayer1 > 0 && textureBuffer1Real != null) {
					for (int ic=0; ic<numTexLayer1; ic++) {
						target.put(textureBuffer1Real.get(ivert * numTexLayer1 + ic));
					}
				}
			} // for vertices
		} // synchronized(vertBuffer)
		// Cleared only after a full upload, so a throw above leaves the refill pending.
		needUpdateVBO = false;

	}

	/**
	 * Returns the VBO, building it on first use or refilling it when flagged. It returns null for
	 * non-render mesh types, for empty meshes, and while shouldRender is false unless force is
	 * set.
	 */
	public VertexBuffer getVBO(boolean force) {

		// apply the update scheduled by calculateSkin: a cloned mesh drops the shared vbo,
		// otherwise the existing vbo is refilled
		if (delayUpdateCloneVBO) {
			// Clears the flag before acting so a delayed update is applied once even if several
			// getVBO calls follow.
			delayUpdateCloneVBO = false;
			if (clonedVBO)
				freeVBO();
			else
				updateVBO();
		}

		if (vbo != null) {
			// Double-checked: the flag is tested again under the lock, so two render threads do
			// not both refill the buffer.
			if (needUpdateVBO) {
				synchronized(lockVBO) {
					if (needUpdateVBO) {
						FloatBuffer vbuffer = vbo.lock();
						uploadDataToVBO(vbuffer);						
						vbo.unlock();						
					}
				}
			}
			return vbo;
		}

		// otherwise need create new vbo
		synchronized(lockVBO) {
			// Another thread may have built the VBO while this one waited for the lock.
			if (vbo != null)
				return vbo;
			
			// shouldRender is also lowered by this method and by uploadDataToNewIBO while they
			// build buffers, so a non-forced call made then gets null.
			if (!shouldRender && !force)
				return null;
			if (vertexCount == 0)
				return null;
			if (!(meshType == MeshType.Normal || meshType == MeshType.SubMesh))
				return null;
					 
			// Hides the mesh while the buffer is filled. It is restored to true afterwards, even
			// if it was false and force was set.
			shouldRender = false;
			int numVerts = vertexCount;

			// The weight and bone flags are both hasWeightBuffer && hasGPUSkinning, matching the
			// attributes uploadDataToVBO writes.
			VertexBuffer newvbo = VertexBuffer.create(VertexBuffer.Usage.MODEL, numVerts, true, 
						hasWeightBuffer && hasGPUSkinning, hasNormalBuffer, hasColorBuffer, hasWeightBuffer && hasGPUSkinning, numTexLayer0, numTexLayer1, false, true);
			if (newvbo != null) {
				FloatBuffer vbuffer = newvbo.lock();
				uploadDataToVBO(vbuffer);
				newvbo.unlock();
			}
			
			// by now vbo is ready
			vbo = newvbo;
			shouldRender = true;		
		}
		
		return vbo;		
	}
	
	/**
	 * After this, vbo is null, so the next getVBO creates a fresh buffer with the current layout.
	 * Calling it after a layout change keeps a buffer with the old format from being refilled.
	 */
	public void freeVBO() {
		synchronized(lockVBO) {
			if (vbo != null)
				vbo.delete();
			vbo = null;
			needUpdateVBO = true;
			clonedVBO = false;
		}
	}
	
	/**
	 * Flags the existing VBO for a refill on the next getVBO; the data is read then, not now.
	 */
	public void updateVBO() {
		if (isSlimmed)
			throw GameCrashedException.forFailure("Trigger TriangleMesh VBO update when slimmed");		
		needUpdateVBO = true;		
	}

	/**
	 * Copies indexCount indices from the shared index list into target, and returns without a
	 * change when there is no index data.
	 */
	private void uploadDataToIBO(IntBuffer target) {
		if (isSlimmed)
			throw GameCrashedException.forFailure("Upload TriangleMesh IBO when already slimmed");
		
		if (indexBuffer == null || indexBuffer.buffer == null)
			return;

		int numIndex = indexCount;
		
		synchronized(indexBuffer) {
			// Reads are relative, so the position is reset before and after; a later upload, or
			// another mesh sharing the wrapper, then starts at index 0.
			indexBuffer.buffer.rewind();

			for (int ii = 0; ii < numIndex; ii++) {
				target.put(indexBuffer.buffer.get());
			}

			// rewind after use
			indexBuffer.buffer.rewind();
		}
				
		needUpdateIBO = false;		
	}
	
	/**
	 * Creates and fills a new IBO, and is called under lockIBO by getIBO. shouldRender is held
	 * false while the buffer is filled, and a call made while it is already false creates nothing.
	 */
	private void uploadDataToNewIBO() {

		if (!shouldRender)
			return;
		shouldRender = false;		
		int numIndex = indexCount;
						
		IndexBuffer newibo = IndexBuffer.create(numIndex, false, true);
		if (newibo != null) {
			IntBuffer ibuffer = newibo.lock();
			uploadDataToIBO(ibuffer);						
			newibo.unlock();
		}

		// by now ibo is ready
		ibo = newibo;
		shouldRender = true;		
	}
	
	/**
	 * Returns the IBO, building it on first use or refilling it when flagged. It returns null for
	 * non-render mesh types, empty index lists and while shouldRender is false.
	 */
	public IndexBuffer getIBO() {
		// With no CPU index data, as after slim, whatever IBO already exists is returned
		// unchanged.
		if (indexBuffer == null)
			return ibo;	
		if (ibo != null) {
			if (needUpdateIBO) {
				synchronized(lockIBO) {
					if (needUpdateIBO) {
						IntBuffer ibuffer = ibo.lock();
						uploadDataToIBO(ibuffer);						
						ibo.unlock();						
					}
				}
			}
			return ibo;
		}
		if (!shouldRender)
			return null;
		if (indexCount == 0)
			return null;
		if (!(meshType == MeshType.Normal || meshType == MeshType.SubMesh))
			return null;
		synchronized(lockIBO) {
			uploadDataToNewIBO();
		}
		return ibo;
	}
	
	/**
	 * Deletes the IBO and clears the cloned state, so the next getIBO uploads a new buffer from
	 * the CPU index list.
	 */
	public void freeIBO() {
		synchronized(lockIBO) {
			if (ibo != null) {
				ibo.delete();
			}
			ibo = null;
			needUpdateIBO = true;
			clonedIBO = false;
		}
	}
	
	/**
	 * Flags the existing IBO for a refill from the CPU index list on the next getIBO.
	 */
	public void updateIBO() {
		if (isSlimmed)
			throw GameCrashedException.forFailure("Trigger TriangleMesh IBO update when slimmed");
		
		needUpdateIBO = true;
	}

	// normalize bone weights (prevent scaling when sum of offsets is less than 1)
	public void normalizeBoneWeights() {
		// Makes each vertex's leading positive weights sum to 1 and clears the unused slots. It
		// expects boneBuffer and vertBuffer to be set whenever weights exist, and is a no-op
		// without weights.
		if (weightBuffer == null || weightBuffer.buffer == null)
			return;

		// cache very frequently accessed objects
		FloatBuffer weightBufferReal = weightBuffer.buffer;
		ShortBuffer boneBufferReal = boneBuffer.buffer;
		weightBufferReal.rewind();
		boneBufferReal.rewind();

		// The vertex count comes from the position buffer capacity rather than vertexCount, e.g.
		// 300 floats give 100 vertices.
		int numInVertex = vertBuffer.buffer.capacity() / 3;
		for (int iInVertex = 0; iInVertex < numInVertex; iInVertex++) {

			// find number of bones influencing the vertex
			int numInfluence = 0;
			float sum = 0.0f;
			// Counts weights only up to the first one that is zero or negative, so a weight after
			// a zero is ignored and then cleared.
			for (; numInfluence<4; numInfluence++) {
				float weight = weightBufferReal.get(iInVertex * 4 + numInfluence);
				if (weight<=0.0f)
					break;
				sum+=weight;
			}

			// orphan vertex, clear all influences
			if (numInfluence==0) {
				// A vertex with no positive weight gets all weights and bone indices zeroed.
				for (int iInf = 0; iInf < 4; iInf++) {
					weightBufferReal.put(iInVertex * 4 + iInf, 0);
					boneBufferReal.put(iInVertex * 4 + iInf, (short)0);
				}
			} else if (numInfluence == 1) {
				weightBufferReal.put(iInVertex * 4, 1); // set absolute weight for single influence
				for (int iInf = 1; iInf < 4; iInf++) {
					weightBufferReal.put(iInVertex * 4 + iInf, 0);
					boneBufferReal.put(iInVertex * 4 + iInf, (short)0);
				}
			} else  {
				// Example: weights 0.2, 0.3, 0, 0.5 give two influences with sum 0.5, so they
				// become 0.4, 0.6, 0, 0; the trailing 0.5 and its bone index are cleared.
				float oosum = 1.0f/sum;
				for (int iInf = 0; iInf<numInfluence; iInf++) {
					float weight = weightBufferReal.get(iInVertex * 4 + iInf);
					weightBufferReal.put(iInVertex * 4 + iInf, weight*oosum); // recompute weights to be exactly <=1
				}
				for (int iInf = numInfluence; iInf < 4; iInf++) { // clear any unused influences
					weightBufferReal.put(iInVertex * 4 + iInf, 0);
					boneBufferReal.put(iInVertex * 4 + iInf, (short)0);
				}
			}
		}

		weightBufferReal.rewind();
		boneBufferReal.rewind();
	}

	/**
	 * Attempt to reduce mesh memory usage.
	 */
	public void optimize() {
		// Rebuilds the mesh as a deduplicated indexed triangle list: every referenced vertex is
		// gathered with all its attributes, near-equal ones are merged by per-attribute
		// tolerances, and new buffers replace the old. It runs once; afterwards isOptimized blocks
		// the buffer setters.
		if (vertBuffer == null || vertBuffer.buffer == null)
			return;

		if (isOptimized()) 
			return;
		
		// A shared buffer is still optimized, but this mesh then gets its own new buffers while
		// the clones keep theirs, so memory is not saved.
		if (vertBuffer.getRefCount()>1) {
			System.out.println("Memory waste, optimizing already shared mesh: " + name);
		}

		// cache very frequently accessed objects
		FloatBuffer vertBufferReal = vertBuffer.buffer;
		FloatBuffer weightBufferReal = weightBuffer != null ? weightBuffer.buffer : null;
		FloatBuffer normalBufferReal = normalBuffer != null ? normalBuffer.buffer : null;
		FloatBuffer colorBufferReal = colorBuffer != null ? colorBuffer.buffer : null;
		ShortBuffer boneBufferReal = boneBuffer != null ? boneBuffer.buffer : null;
		FloatBuffer textureBuffer0Real = textureBuffer0 != null ? textureBuffer0.buffer : null;
		FloatBuffer textureBuffer1Real = textureBuffer1 != null ? textureBuffer1.buffer : null;
		int numInVertex = vertexCount;
		if (numInVertex==0)
			return;

		// we can work either with index buffer or direct vertex array
		IntBuffer indexBufferReal = indexBuffer != null ? indexBuffer.buffer : null;
		// With an index list, each index is one input vertex; e.g. 36 indices over 24 vertices
		// give 36 inputs. Without one, vertices are read in order.
		if (indexBufferReal != null)
			numInVertex = indexCount;

		// assert this is a triangle mesh, otherwise our process will break
		if (numInVertex%3 != 0) {
			// The input must be whole triangles, since the output index list is built one input
			// vertex per slot.
			throw GameCrashedException.forFailure("TriangleMesh vertex count is not even multiple of 3 (" + numInVertex +")");
		}

		// search for equal vertices in all existing buffers,
		//  - if an equal vertex is found, reuse it
		//  - otherwise, keep current vertex
		final int VCOUNT = 3 + 4 + 3 + 3 + 4 + 3 + 3; // pos + bone weight + normal + color + bone + tex0 + tex1
		// Each gathered vertex has 23 floats: 0-2 position, 3-6 weights, 7-9 normal, 10-12 color,
		// 13-16 bone indices, 17-19 layer 0 and 20-22 layer 1. Missing data stays 0, so absent
		// attributes always compare equal.
		float[] outVertex = new float[VCOUNT*numInVertex]; 
		int[] outIndex = new int[numInVertex];
		float[] curVertex = new float[VCOUNT];
		int numOutVertex = 0;
		int numOutIndex = 0;

		// The search is linear over the vertices kept so far, so the cost grows with the square of
		// the input count.
		for (int iInVertex=0; iInVertex<numInVertex; iInVertex++) {

			// gather current vertex
			for (int ic=0; ic<VCOUNT; ic++)
				curVertex[ic] = 0;

			// Position (always)
			int iVert = iInVertex;
			// Input slots outside a source buffer's capacity leave that attribute at 0 rather than
			// throwing.
			if (indexBufferReal != null) 
				iVert = indexBufferReal.get(iInVertex);

			// Get raw vertex data first
			
			if (originalVertBuffer != null && originalVertBuffer.length>=(iVert+1)*3) { 
				// Rest-pose positions are preferred, so a mesh that was already CPU-skinned still
				// merges by its original shape.
				curVertex[0] = originalVertBuffer[iVert * 3];
				curVertex[1] = originalVertBuffer[iVert * 3 + 1];
				curVertex[2] = originalVertBuffer[iVert * 3 + 2];
			} else if (vertBufferReal.capacity() >= (iVert+1)*3 ) {
				curVertex[0] = vertBufferReal.get(iVert * 3);
				curVertex[1] = vertBufferReal.get(iVert * 3 + 1);
				curVertex[2] = vertBufferReal.get(iVert * 3 + 2);
			}

			if (this.hasWeightBuffer && weightBufferReal != null && weightBufferReal.capacity() >= (iVert+1)*4) {
				curVertex[3] = weightBufferReal.get(iVert * 4);
				curVertex[4] = weightBufferReal.get(iVert * 4 + 1);
				curVertex[5] = weightBufferReal.get(iVert * 4 + 2);
				curVertex[6] = weightBufferReal.get(iVert * 4 + 3);
			}

			// prefer the original normals when available
			if (hasNormalBuffer && originalNormalBuffer != null && originalNormalBuffer.length >= (iVert+1)*3) { 
				curVertex[7] = originalNormalBuffer[iVert * 3];
				curVertex[8] = originalNormalBuffer[iVert * 3 + 1];
				curVertex[9] = originalNormalBuffer[iVert * 3 + 2];
			} else if (normalBufferReal != null && normalBufferReal.capacity() >= (iVert+1)*3) {
				curVertex[7] = normalBufferReal.get(iVert * 3);
				curVertex[8] = normalBufferReal.get(iVert * 3 + 1);
				curVertex[9] = normalBufferReal.get(iVert * 3 + 2);
			}

			if (this.hasColorBuffer && colorBufferReal != null && colorBufferReal.capacity() >= (iVert+1)*3) {
				curVertex[10] = colorBufferReal.get(iVert * 3);
				curVertex[11] = colorBufferReal.get(iVert * 3 + 1);
				curVertex[12] = colorBufferReal.get(iVert * 3 + 2);
			}

			if (this.hasWeightBuffer && boneBufferReal != null && boneBufferReal.capacity() >= (iVert+1)*4) {
				curVertex[13] = boneBufferReal.get(iVert * 4);
				curVertex[14] = boneBufferReal.get(iVert * 4 + 1);
				curVertex[15] = boneBufferReal.get(iVert * 4 + 2);
				curVertex[16] = boneBufferReal.get(iVert * 4 + 3);
			}

			if (numTexLayer0 > 0 && textureBuffer0Real != null && textureBuffer0Real.capacity() >= (iVert+1)*numTexLayer0) {
				for (int ic=0; ic<numTexLayer0; ic++)
					curVertex[17 + ic] = textureBuffer0Real.get(iVert * numTexLayer0 + ic);
			}

			if (numTexLayer1 > 0 && textureBuffer1Real != null && textureBuffer1Real.capacity() >= (iVert+1)*numTexLayer1) {
				for (int ic=0; ic<numTexLayer1; ic++)
					curVertex[20 + ic] = textureBuffer1Real.get(iVert * numTexLayer1 + ic);
			}

			// now start search whether we already have equal vertex
			boolean isEqual = false;
			// Stops at the first kept vertex that matches; that vertex's index is then recorded
			// for this input.
			for (int iOutVertex = 0; !isEqual && iOutVertex<numOutVertex; iOutVertex++) {
				int outOffset = iOutVertex * VCOUNT;

				// test vertex equality, assume equal (unless mismatch is found below)
				isEqual = true;

				// check whether position coordinates are the same, we assume vertexes are merged if distance < EPS
				for (int i = 0; i<3 && isEqual; i++) {
					// Tolerances are absolute per component: 0.0025 for position and normal, 0.005
					// for weights and color, 0.002 for texture coordinates. Positions 1.000 and
					// 1.002 merge, while 1.000 and 1.003 do not.
					if (Math.abs(curVertex[ i + 0 ] - outVertex[outOffset + i + 0])> 0.0025f )
						isEqual = false;
				}

				// check whether weight buffers are the same
				for (int i = 3; i<7 && isEqual; i++) {
					if (Math.abs(curVertex[ i + 0 ] - outVertex[outOffset + i + 0])> 0.0050f )
						isEqual = false;
				}

				// check whether normal buffers are the same
				for (int i = 7; i<10 && isEqual; i++) {
					if (Math.abs(curVertex[ i + 0 ] - outVertex[outOffset + i + 0])> 0.0025f )
						isEqual = false;
				}

				// check whether color buffers are the same
				for (int i = 10; i<13 && isEqual; i++) {
					if (Math.abs(curVertex[ i + 0 ] - outVertex[outOffset + i + 0])> 0.0050f )
						isEqual = false;
				}
				
				// check whether bone buffers are the same
				for (int i = 13; i<17 && isEqual; i++) {
					// Bone indices are whole numbers, so a tolerance of 0.1 demands exact
					// equality.
					if (Math.abs(curVertex[ i + 0 ] - outVertex[outOffset + i + 0])> 0.1f )
						isEqual = false;
				}

				// check whether texture coords buffers are the same
				for (int i = 17; i<23 && isEqual; i++) {
					if (Math.abs(curVertex[ i + 0 ] - outVertex[outOffset + i + 0])> 0.0020f )
						isEqual = false;
				}

				// Recording here and leaving the loop through the !isEqual test gives each input
				// exactly one output index.
				if (isEqual) {
					outIndex[numOutIndex] = iOutVertex;
					numOutIndex++;
				}
			}

			// Record buffer
			if (!isEqual) {

				// No match was found, so the vertex is appended and the new slot is its index.
				int outOffset = numOutVertex*VCOUNT;
				for (int ic=0; ic<VCOUNT; ic++)
					outVertex[ outOffset + ic ] = curVertex[ic];
								
				outIndex[numOutIndex] = numOutVertex;
				numOutVertex++;
				numOutIndex++;

				// Output indices must fit the 16-bit range the check enforces, so more than 65535
				// distinct vertices throws.
				if (numOutVertex>65535)
					throw GameCrashedException.forFailure("TriangleMesh optimize 16-bit index overflow"); // need to split this mesh
			}

		} // for vertices

		// start re-creating buffers
		if (numOutIndex != numInVertex)
			throw GameCrashedException.forFailure("TriangleMesh optimize internal failure");
		// Each input produced one index, so the count must equal the input count and stay a
		// multiple of 3.
		if (numOutIndex%3 != 0)
			throw GameCrashedException.forFailure("TriangleMesh optimize internal failure");

		// New buffers are allocated only for the attributes the mesh declares, sized by the merged
		// vertex count.
		FloatBuffer newVerts = BufferUtil.newFloatBuffer(numOutVertex * 3);
		FloatBuffer newWeight = hasWeightBuffer ? BufferUtil.newFloatBuffer(numOutVertex * 4) : null;
		FloatBuffer newNormal = hasNormalBuffer ? BufferUtil.newFloatBuffer(numOutVertex * 3) : null;
		FloatBuffer newColor = hasColorBuffer ? BufferUtil.newFloatBuffer(numOutVertex * 3) : null;
		ShortBuffer newBone = hasWeightBuffer ? BufferUtil.newShortBuffer(numOutVertex * 4) : null;
		FloatBuffer newTex0 = numTexLayer0 > 0 ? BufferUtil.newFloatBuffer(numOutVertex * numTexLayer0) : null;
		FloatBuffer newTex1 = numTexLayer1 > 0 ? BufferUtil.newFloatBuffer(numOutVertex * numTexLayer1) : null;
		IntBuffer newIndexBuffer = BufferUtil.newIntBuffer(numOutIndex);
		float[] newOriginalVertBuffer = new float[numOutVertex * 3];
		float[] newOriginalNormalBuffer = hasNormalBuffer ? new float[numOutVertex * 3] : null;

		// copy over new buffers
		for (int iOutVertex=0; iOutVertex<numOutVertex; iOutVertex++) {
			int offset = iOutVertex*VCOUNT;
			newVerts.put(outVertex[offset + 0]);
			newVerts.put(outVertex[offset + 1]);
			newVerts.put(outVertex[offset + 2]);
			newOriginalVertBuffer[iOutVertex*3 + 0] = outVertex[offset + 0];
			newOriginalVertBuffer[iOutVertex*3 + 1] = outVertex[offset + 1];
			newOriginalVertBuffer[iOutVertex*3 + 2] = outVertex[offset + 2];

			// weights
			if (newWeight != null) {			
				newWeight.put(outVertex[offset + 3]);
				newWeight.put(outVertex[offset + 4]);
				newWeight.put(outVertex[offset + 5]);
				newWeight.put(outVertex[offset + 6]);
			}

			// normal
			if (newNormal != null) {
				newNormal.put(outVertex[offset + 7]);
				newNormal.put(outVertex[offset + 8]);
				newNormal.put(outVertex[offset + 9]);
				if (newOriginalNormalBuffer != null) {
					newOriginalNormalBuffer[iOutVertex*3 + 0] = outVertex[offset + 7];
					newOriginalNormalBuffer[iOutVertex*3 + 1] = outVertex[offset + 8];
					newOriginalNormalBuffer[iOutVertex*3 + 2] = outVertex[offset + 9];
				}
			}

			// color
			if (newColor != null) {
				newColor.put(outVertex[offset + 10]);
				newColor.put(outVertex[offset + 11]);
				newColor.put(outVertex[offset + 12]);	
			}

			// bones
			if (newBone != null) {
				// Bone indices were carried as floats during merging and are cast back to short
				// here.
				newBone.put((short)outVertex[offset + 13]);
				newBone.put((short)outVertex[offset + 14]);
				newBone.put((short)outVertex[offset + 15]);
				newBone.put((short)outVertex[offset + 16]);
			}

			// texture coords
			if (newTex0 != null) {
				for (int ic=0; ic<numTexLayer0; ic++)
					newTex0.put(outVertex[offset + 17 + ic]);
			}
			if (newTex1 != null) {
				for (int ic=0; ic<numTexLayer1; ic++)
					newTex1.put(outVertex[offset + 20 + ic]);
			}
		}

		// set new index buffer
		for (int iOutIndex=0; iOutIndex<numOutIndex; iOutIndex++)  {
			newIndexBuffer.put(outIndex[iOutIndex]);
		}

		// and commit buffers to mesh

		if (newVerts != null) newVerts.rewind();
		if (newWeight != null) newWeight.rewind();
		if (newNormal != null) newNormal.rewind();
		if (newColor != null) newColor.rewind();
		if (newBone != null) newBone.rewind();
		if (newTex0 != null) newTex0.rewind();
		if (newTex1 != null) newTex1.rewind();

		// Drops this mesh's reference to each old buffer and installs new wrappers, so clones
		// still holding the old data keep it.
		vertBuffer.release();
		vertBuffer = new SharedFloatBuffer(newVerts);
		if (hasWeightBuffer) {
			if (weightBuffer != null) weightBuffer.release();
			weightBuffer = new SharedFloatBuffer(newWeight);
		}
		if (hasNormalBuffer) {
			if (normalBuffer != null) normalBuffer.release();
			normalBuffer = new SharedFloatBuffer(newNormal);
		}
		if (hasColorBuffer) {
			if (colorBuffer != null) colorBuffer.release();
			colorBuffer = new SharedFloatBuffer(newColor);
		}
		if (hasWeightBuffer) {
			if (boneBuffer != null) boneBuffer.release();
			boneBuffer = new SharedShortBuffer(newBone);
		}
		if (numTexLayer0 > 0) {
			if (textureBuffer0 != null) textureBuffer0.release();
			textureBuffer0 = new SharedFloatBuffer(newTex0);
		}
		if (numTexLayer1 > 0) {
			if (textureBuffer1 != null) textureBuffer1.release();
			textureBuffer1 = new SharedFloatBuffer(newTex1);
		}
		this.originalVertBuffer = newOriginalVertBuffer;
		this.originalNormalBuffer = newOriginalNormalBuffer;
		if (newIndexBuffer != null) newIndexBuffer.rewind();
		if (indexBuffer != null) indexBuffer.release();
		// The mesh now always has an index list, even if it had none before.
		indexBuffer = new SharedIntBuffer(newIndexBuffer);
		
		this.indexCount = numOutIndex;
		this.vertexCount = numOutVertex;
		
		// Both GPU buffers are freed so they are rebuilt from the merged data with the new counts.
		freeVBO();
		freeIBO();
		
		this.isOptimized = true;
	}

	public int getVertexCount() {
		return vertexCount;
	}

	public int getIndexCount() {
		return indexCount;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setColladaMaterial(ColladaMaterial material) {
		this.material = material;
	}

	public ColladaMaterial getColladaMaterial() {
		return this.material;
	}

	public void setOverridedTexture(ResourceTexture overridedTexture) {
		this.overridedTexture = overridedTexture;
	}

	public ResourceTexture getOverridedTexture() {
		return this.overridedTexture;
	}
	
	public void setMaskTexture(Texture maskTexture) {
		this.maskTexture = maskTexture;
	}
	
	public Texture getMaskTexture() {
		return this.maskTexture;
	}
	
	public void setNormalMap(ResourceTexture normalMap) {
		this.normalMap = normalMap;
	}
	
	public ResourceTexture getNormalMap() {
		return normalMap;
	}

	public final float[] getOriginalVertexBuffer() {
		return originalVertBuffer;
	}

	/**
	 * This a <b>read only</b> buffer that keep the original vertex buffer. This
	 * vertex buffer should not be modified during real world coordinate
	 * transform of this mesh.
	 * 
	 * @param vertBuf
	 */
	public void setOriginalVertexBuffer(float[] vertBuf) {
		originalVertBuffer = vertBuf;
	}

	public final float[] getOriginalNormalBuffer() {
		return originalNormalBuffer;
	}

	/**
	 * This a <b>read only</b> buffer that keep the original normal buffer. This
	 * normal buffer should not be modified during real world coordinate
	 * transform of this mesh.
	 * 
	 * @param originalNormalBuffer
	 */
	public void setOriginalNormalBuffer(float[] originalNormalBuffer) {
		this.originalNormalBuffer = originalNormalBuffer;
	}
	
	public final FloatBuffer getVertexBuffer() {
		return vertBuffer != null ? vertBuffer.buffer : null;
	}

	/**
	 * Installs new positions, or does nothing if the same buffer is already installed. The old
	 * buffer is deallocated inside the shared wrapper, so every mesh sharing the wrapper sees the
	 * new one.
	 */
	public void setVertexBuffer(FloatBuffer vertBuf) {
		if (vertBuffer != null && vertBuffer.buffer == vertBuf) return;
		if (isSlimmed)
			throw GameCrashedException.forFailure("TriangleMesh setVertexBuffer when already slimmed");		
		if (isOptimized)
			throw GameCrashedException.forFailure("TriangleMesh setVertexBuffer when already optimized");		
		
		if (vertBuffer != null) {
			if (vertBuffer.buffer != null) 
				BufferUtil.deallocate(vertBuffer.buffer); // must deallocate existing (we do not know who used this)
			vertBuffer.buffer=  vertBuf;
		} else
			vertBuffer = new SharedFloatBuffer(vertBuf);
		// The vertex count is derived from the capacity, e.g. 30 floats give 10 vertices; a null
		// buffer gives 0, which makes getVBO return null.
		this.vertexCount = vertBuf != null ? vertBuf.capacity() / 3 : 0;		
		freeVBO();
	}

	public final FloatBuffer getWeightBuffer() {
		return weightBuffer!=null ? weightBuffer.buffer : null;
	}

	/**
	 * Same swap rule as setVertexBuffer. The buffer must hold four weights per vertex to match the
	 * reads in upload, normalization and skinning.
	 */
	public void setWeightBuffer(FloatBuffer aWeightBuffer) {
		if (weightBuffer != null && weightBuffer.buffer == aWeightBuffer) return;
		if (isSlimmed)
			throw GameCrashedException.forFailure("TriangleMesh setWeightBuffer when already slimmed");
		if (isOptimized)
			throw GameCrashedException.forFailure("TriangleMesh setWeightBuffer when already optimized");		
		
		if (weightBuffer != null) {
			if (weightBuffer.buffer != null) 
				BufferUtil.deallocate(weightBuffer.buffer); // must deallocate existing (we do not know who used this)
			weightBuffer.buffer=  aWeightBuffer;
		} else
			weightBuffer = new SharedFloatBuffer(aWeightBuffer);
		freeVBO();
	}

	public final FloatBuffer getNormalBuffer() {
		return normalBuffer!=null ? normalBuffer.buffer : null;
	}

	public void setNormalBuffer(FloatBuffer normalBuffer) {
		if (this.normalBuffer != null && this.normalBuffer.buffer == normalBuffer) return;
		if (isSlimmed)
			throw GameCrashedException.forFailure("TriangleMesh setNormalBuffer when already slimmed");
		if (isOptimized)
			throw GameCrashedException.forFailure("TriangleMesh setNormalBuffer when already optimized");		
		
		if (this.normalBuffer != null) {
			if (this.normalBuffer.buffer != null) 
				BufferUtil.deallocate(this.normalBuffer.buffer); // must deallocate existing (we do not know who used this)
			this.normalBuffer.buffer = normalBuffer;
		} else
			this.normalBuffer = new SharedFloatBuffer(normalBuffer);
		freeVBO();
	}

	public final FloatBuffer getColorBuffer() {
		return this.colorBuffer!=null ? this.colorBuffer.buffer : null;
	}

	/**
	 * Colors are not stored: the given buffer is deallocated and hasColorBuffer stays false.
	 */
	public void setColorBuffer(FloatBuffer aColorBuffer) {		
		// colors are not processed, the given buffer is only released
		BufferUtil.deallocate(aColorBuffer);
	}

	public final ShortBuffer getBoneBuffer() {
		return boneBuffer!=null ? boneBuffer.buffer : null;
	}

	public void setBoneBuffer(ShortBuffer aBoneBuffer) {
		if (boneBuffer != null && boneBuffer.buffer== aBoneBuffer) return;
		if (isSlimmed)
			throw GameCrashedException.forFailure("TriangleMesh setBoneBuffer when already slimmed");
		if (isOptimized)
			throw GameCrashedException.forFailure("TriangleMesh setBoneBuffer when already optimized");		
		
		if (boneBuffer != null) {
			if (boneBuffer.buffer != null) 
				BufferUtil.deallocate(boneBuffer.buffer); // must deallocate existing (we do not know who used this)
			boneBuffer.buffer = aBoneBuffer;
		} else
			boneBuffer = new SharedShortBuffer(aBoneBuffer);
		freeVBO();
	}

	public final FloatBuffer getTextureCoordBuffer(int unit) {
		if (unit==0) return textureBuffer0!=null ? textureBuffer0.buffer : null;
		if (unit==1) return textureBuffer1!=null ? textureBuffer1.buffer : null;
		return null;
	}

	/**
	 * Installs texture coordinates for unit 0 or 1 with 1 to 3 floats per vertex; other units or
	 * counts throw. Three is the room optimize reserves per layer.
	 */
	public final void setTextureCoordBuffer(FloatBuffer texCoords,
			int unit, int numCoords) {
		if (isSlimmed)
			throw GameCrashedException.forFailure("TriangleMesh setTextureCoordBuffer when already slimmed");
		if (isOptimized)
			throw GameCrashedException.forFailure("TriangleMesh setTextureCoordBuffer when already optimized");		
		
		if (unit>1||unit<0) 
			throw GameCrashedException.forFailure("TriangleMesh setTextureCoordBuffer invalid unit");
		// Example: a layer of 2D coordinates for 10 vertices has numCoords 2 and a capacity of 20.
		if (numCoords>3||numCoords<1) 
			throw GameCrashedException.forFailure("TriangleMesh setTextureCoordBuffer invalid number of coords");
		if (unit==0) {
			if (textureBuffer0 != null && textureBuffer0.buffer==texCoords) return;
			if (textureBuffer0 != null) {
				if (textureBuffer0.buffer != null) 
					BufferUtil.deallocate(textureBuffer0.buffer); // must deallocate existing (we do not know who used this)
				textureBuffer0.buffer = texCoords;
			} else
				textureBuffer0 = new SharedFloatBuffer(texCoords); 
			numTexLayer0 = numCoords;
		} else if (unit==1) {
			if (textureBuffer1 != null && textureBuffer1.buffer == texCoords) return;
			if (textureBuffer1 != null) {
				if (textureBuffer1.buffer != null) 
					BufferUtil.deallocate(textureBuffer1.buffer); // must deallocate existing (we do not know who used this)
				textureBuffer1.buffer = texCoords;
			} else
				textureBuffer1 = new SharedFloatBuffer(texCoords);
			numTexLayer1 = numCoords;
		}
		freeVBO();
	}

	public final int getNumTextureCoords(int unit) {
		if (unit==0) return numTexLayer0;
		if (unit==1) return numTexLayer1;
		return 0;
	}

	public boolean hasColorBuffer() {
		return hasColorBuffer;
	}

	public void setHasColorBuffer(boolean aHasColorBuffer) {
		// provide this for compatibility, but override to false, because we do not support colors at all...
		hasColorBuffer = false;
	}

	public boolean hasWeightBuffer() {
		return hasWeightBuffer;
	}

	/**
	 * Changing the flag changes the interleaved VBO layout, so the old VBO is dropped rather than
	 * refilled.
	 */
	public void setHasWeightBuffer(boolean aHasWeightBuffer) {
		if (isSlimmed)
			throw GameCrashedException.forFailure("TriangleMesh setHasWeightBuffer when already slimmed");
		if (isOptimized)
			throw GameCrashedException.forFailure("TriangleMesh setHasWeightBuffer when already optimized");		
		if (hasWeightBuffer != aHasWeightBuffer) 
			freeVBO(); // schedule vbo rebuild, source weight buffers have changed 		
		hasWeightBuffer = aHasWeightBuffer;
	}

	public boolean hasNormalBuffer() {
		return hasNormalBuffer;
	}

	public void setHasNormalBuffer(boolean aHasNormalBuffer) {
		if (isSlimmed)
			throw GameCrashedException.forFailure("TriangleMesh setHasNormals when already slimmed");
		if (isOptimized)
			throw GameCrashedException.forFailure("TriangleMesh setHasNormals when already optimized");		
		if (hasNormalBuffer != aHasNormalBuffer) 
			freeVBO(); // schedule vbo rebuild, source normal buffer have changed 	
		hasNormalBuffer = aHasNormalBuffer;
	}

	public boolean hasMaterial() {
		return hasMaterial;
	}

	public void setHasMaterial(boolean aHasMaterial) {
		hasMaterial = aHasMaterial;
	}

	public Matrix4f getBindmatrix() {
		return bindMatrix;
	}
	public Matrix getBindmatrixForRender() {
		return bindMatrixForRender;
	}
	
	/**
	 * Caches whether the bind matrix is identity and, if not, its render-side form; calculateSkin
	 * applies bindMatrix before skinning.
	 */
	void setBindMatrix(Matrix4f bindMatrix) {
		this.bindMatrix = bindMatrix;
		identityBindMatrix = this.bindMatrix.isIdentity();
		if (!identityBindMatrix) {
			bindMatrixForRender = new Matrix().fromColladaMatrix(bindMatrix);
		}
	}

	/**
	 * A missing bind matrix counts as identity as well.
	 */
	public final boolean hasIdentityBindMatrix() {
		return (bindMatrix == null || identityBindMatrix);
	}
	
	public Matrix4f getInvertBindmatrix() {
		return invertBindMatrix;
	}

	void setInvertBindMatrix(Matrix4f invertBindMatrix) {
		this.invertBindMatrix = invertBindMatrix;
	}

	public MeshType getMeshType() {
		return meshType;
	}
	
	/**
	 * Installs a duplicate of instance as the main material and derives GPU skinning from it. The
	 * shadow materials are then chosen to match, the VBO is dropped if the skinning mode flipped,
	 * and bones are rebound.
	 */
	public void setMaterialInstance(MaterialInstance instance) {
		
		// remember the skinning mode the current vbo was built with
		boolean hadGPUSkinning = hasGPUSkinning;
		
		// destroy any previous material
		if (materialInstance != null) 
			materialInstance.destroy();
				
		// make new material
		if (instance !=null) {
			materialInstance = instance.duplicate();
			hasGPUSkinning = this.materialInstance.hasGPUSkinning();
		} else {
			materialInstance = null;
			hasGPUSkinning = false;
		}		

		// destroy previous shadow materials
		if (materialShadowInstance != null)
			materialShadowInstance.destroy();		
		if (materialShadowAlphaTestInstance != null)
			materialShadowAlphaTestInstance.destroy();
		
		// create new shadow materials
		if (hasGPUSkinning) {
			// Skinned meshes get skinning shadow shaders; static meshes use the alpha-test variant
			// for both shadow slots.
			materialShadowInstance = (Material.load("material.vsm_skin")).instance();
			materialShadowAlphaTestInstance = (Material.load("material.vsm_skin_alphatest")).instance();
		} else {
			materialShadowInstance = (Material.load("material.vsm_alphatest")).instance();
			materialShadowAlphaTestInstance = (Material.load("material.vsm_alphatest")).instance();
		}

		// if we changed skinning behaviour from initial vbo data, should updated vbo
		if (hadGPUSkinning != hasGPUSkinning) {
			// The VBO layout carries weights and bone indices only with GPU skinning, so a switch
			// in either direction needs a new layout.
			freeVBO(); // need to free existing VBO, new one will be recreated when needed
		}
		
		if (hasGPUSkinning && bones != null) 
			updateBoneBuffers();		
	}
	
	/**
	 * Each secondary material setter duplicates its argument, destroys the previous one, and
	 * rebinds bones so the new duplicate gets the bone uniform.
	 */
	public void setMaterialDeferredInstance(MaterialInstance instance) {		
		if (materialDeferredInstance != null) 
			materialDeferredInstance.destroy();			
		if (instance !=null) 
			materialDeferredInstance = instance.duplicate();
		else 
			materialDeferredInstance = null;
		if (hasGPUSkinning && bones != null) 
			updateBoneBuffers();
	}

	public void setMaterialDeferredRareInstance(MaterialInstance instance) {		
		if (materialDeferredRareInstance != null) 
			materialDeferredRareInstance.destroy();			
		if (instance != null) 
			materialDeferredRareInstance = instance.duplicate();
		else 
			materialDeferredRareInstance = null;
		if (hasGPUSkinning && bones != null) 
			updateBoneBuffers();
	}

	public void setMaterialSolidInstance(MaterialInstance instanceSolid) {

		// destroy any previous material
		if (materialSolidInstance != null)
			materialSolidInstance.destroy();

		// make new material
		if (instanceSolid !=null)
			materialSolidInstance = instanceSolid.duplicate();
		else 
			materialSolidInstance = null;

		if (hasGPUSkinning && bones != null)
			updateBoneBuffers();
	}
	
	public void setMaterialRareInstance(MaterialInstance instanceRare) {
		
		// destroy any previous material
		if (materialRareInstance != null)
			materialRareInstance.destroy();
		
		// make new material
		if (instanceRare !=null)
			materialRareInstance = instanceRare.duplicate();
		else 
			materialRareInstance = null;
				
		if (hasGPUSkinning && bones != null) 
			updateBoneBuffers();
	}
		
	public final MaterialInstance getMaterialInstance() {
		return materialInstance;
	}
	
	public final MaterialInstance getMaterialDeferredInstance() {
		return materialDeferredInstance;
	}
	
	public final MaterialInstance getMaterialDeferredRareInstance() {
		return materialDeferredRareInstance;
	}
	
	public final MaterialInstance getMaterialSolidInstance() {
		return materialSolidInstance;
	}

	/**
	 * Falls back to the main material when no rare variant is set, as after setVegetationMaterial.
	 */
	public final MaterialInstance getMaterialRareInstance() {
		return materialRareInstance != null ? materialRareInstance : materialInstance;
	}
	
	/**
	 * RENDER_SHADOW selects the plain shadow material; every other mode selects the alpha-test
	 * one.
	 */
	public final MaterialInstance getMaterialShadowInstance(ModelRenderMode mode) {
		return mode == ModelRenderMode.RENDER_SHADOW ? materialShadowInstance : materialShadowAlphaTestInstance;
	}
	
	/**
	 * Assigns the standard shader set once, and only if no main material exists and GLSL is
	 * enabled. A weighted mesh without GPU skinning support gets no material at all, so
	 * hasGPUSkinning stays false and calculateSkin skins it on the CPU.
	 */
	public void setDefaultMaterial() {				
		
		// do not set material if we already have
		if (materialInstance != null)
			return;

		// do not set material if we have no glsl
		if (Options.useGLSL.disabled()) {
			return;
		}
		
		// shader form is defined per mesh; once we have set shaders to specific mesh, we stay with that
		
		if (hasWeightBuffer && Material.gpuSkinningSupported()) {
			
			// mesh with skinning weights
			setMaterialInstance(Material.load("material.mesh.skin").instance());
			setMaterialSolidInstance(Material.load("material.mesh.skin_solid").instance());
			setMaterialRareInstance(Material.load("material.mesh.skin_rare").instance());	
			if (GLHelper.useDeferredShading()) {
				setMaterialDeferredInstance(Material.load("material.gbuffer.skin").instance());		
				// The rare deferred variant reuses the same shader with an extra define.
				setMaterialDeferredRareInstance(Material.load("material.gbuffer.skin", "#define USE_RARITY").instance()); 
			}
					
		} else if (!hasWeightBuffer) {
			
			// plain old mesh
			setMaterialInstance(Material.load("material.mesh.static").instance());
			setMaterialSolidInstance(Material.load("material.mesh.static_solid").instance());
			setMaterialRareInstance(Material.load("material.mesh.static_rare").instance());	
			if (GLHelper.useDeferredShading()) {
				setMaterialDeferredInstance(Material.load("material.gbuffer.static").instance());
				setMaterialDeferredRareInstance(Material.load("material.gbuffer.static", "#define USE_RARITY").instance());
			}
					
		}
	}	
	
	/**
	 * Same selection rules as setDefaultMaterial, using the masked shader variants for the main,
	 * rare and deferred slots.
	 */
	public void setMaskedMaterial() {	
		
		// do not set material if we already have
		if (materialInstance != null)
			return;

		// do not set material if we already know our hardware do not support shaders
		if (Options.useGLSL.disabled()) {
			return;
		}
		
		// shader form is defined per mesh; once we have set shaders to specific mesh, we stay with that
		
		if (hasWeightBuffer && Material.gpuSkinningSupported()) {
			setMaterialInstance(Material.load("material.mesh.masked.skin").instance());
			setMaterialSolidInstance(Material.load("material.mesh.skin_solid").instance());
			setMaterialRareInstance(Material.load("material.mesh.masked.skin_rare").instance());
			if (GLHelper.useDeferredShading()) {
				setMaterialDeferredInstance(Material.load("material.gbuffer.skin_mask").instance());
				setMaterialDeferredRareInstance(Material.load("material.gbuffer.skin_mask", "#define USE_RARITY").instance());
			}
		} else if (!hasWeightBuffer) {
			setMaterialInstance(Material.load("material.mesh.masked.static").instance());
			setMaterialSolidInstance(Material.load("material.mesh.static_solid").instance());
			setMaterialRareInstance(Material.load("material.mesh.masked_rare").instance());	
			if (GLHelper.useDeferredShading()) {
				setMaterialDeferredInstance(Material.load("material.gbuffer.mask").instance());
				setMaterialDeferredRareInstance(Material.load("material.gbuffer.mask", "#define USE_RARITY").instance());
			}
		}
	}	
	
	/**
	 * Unlike the other presets, this replaces any existing main material, and it clears the rare
	 * material so getMaterialRareInstance falls back to the main one.
	 */
	public void setVegetationMaterial() {	
		// do not set material if we already know our hardware do not support shaders
		if (Options.useGLSL.disabled()) 
			return;	
		setMaterialInstance(Material.load("material.mesh.vegetation").instance());
		setMaterialSolidInstance(Material.load("material.mesh.static_solid").instance());
		setMaterialRareInstance(null);
	}
	
	/**
	 * Sets the flag directly without merging anything, so a caller can mark prepared data as final
	 * and lock the buffer setters.
	 */
	public void setOptimized(boolean optimized) {
		this.isOptimized = optimized;
	}

	/**
	 * @return whether this is a gpu skinned mesh.
	 */
	public final boolean hasGPUSkinning() {
		return hasGPUSkinning;
	}

	/**
	 * Update bone buffers required for skinning.
	 */
	public final void updateBoneBuffers() {
		// Without a main material the bone uniform size is unknown, so nothing is built or bound.
		if (materialInstance==null) 
			return;

		// Each bone takes 8 floats as a dual quaternion, e.g. a uniform of 480 floats holds 60
		// bones.
		int numBoneParams = materialInstance.getUniformDimension(StateUniformManager.UNIFORM_NAME_BONES)/8; // Note we are using dual quaternions here
		if (numBoneParams == 0) {
			// With no size reported, the buffer is sized for at least 100 bones, or more if there
			// are more joints; bones must be non-null here.
			numBoneParams = (bones.length > 100) ? bones.length : 100;
		}
		
		final Joint[] bonesArray = bones;
		DualQuaternionBuffer boneBuffer = boneDQ;
		// The buffer is created once and reused on later calls; setBones discards it when the
		// joint set changes.
		if (boneBuffer == null) 
			boneDQ = boneBuffer = new DualQuaternionBuffer(numBoneParams);		
		boneBuffer.setNumNodes(numBoneParams);
		
		Quaternion curRotation = new Quaternion();
		Quaternion invBindRotation = new Quaternion();
		Vector3f translation = new Vector3f();
		
		if (bonesArray != null) {
			for (final Joint joint : bonesArray) {
				// Joints whose index does not fit in the uniform are skipped, so their vertices
				// get no transform from this buffer.
				if (joint.getBoneIndex()<numBoneParams) {
					
					// decompose bone matrix into skinning matrix			
					Matrix4f curMatrix = joint.getBindMatrix();
					Matrix4f invbindMatrix = joint.getOriginalInvertBindMatrix();
							
					// rotate invbind matrix into world space
					curRotation.fromRotationMatrix(
							curMatrix.m00, 
							curMatrix.m01, 
							curMatrix.m02,
							curMatrix.m10, 
							curMatrix.m11, 
							curMatrix.m12, 
							curMatrix.m20, 
							curMatrix.m21, 
							curMatrix.m22);
					
					invBindRotation.fromRotationMatrix(
							invbindMatrix.m00, 
							invbindMatrix.m01, 
							invbindMatrix.m02,
							invbindMatrix.m10, 
							invbindMatrix.m11, 
							invbindMatrix.m12, 
							invbindMatrix.m20, 
							invbindMatrix.m21, 
							invbindMatrix.m22);
					
					// rotate invbind into world space
					translation.set(
						invbindMatrix.m03, 							
						invbindMatrix.m13, 
						invbindMatrix.m23); 
					// The translation of bind × inverse bind is the bind rotation applied to the
					// inverse-bind translation plus the bind translation; scale in either matrix
					// is not carried into the dual quaternion.
					curRotation.mult(translation, translation);					
					
					// note we take current world position as well, so that we can effectively move matching bones without updating node hierarchy
					translation.x += curMatrix.m03;
					translation.y += curMatrix.m13;
					translation.z += curMatrix.m23;
					
					// compose resultant rotation
					curRotation.mult(invBindRotation, invBindRotation);
					
					// add to buffer
					boneBuffer.setNodeTransform(joint.getBoneIndex(), invBindRotation.x, invBindRotation.y, invBindRotation.z, invBindRotation.w, translation.x, translation.y, translation.z);
				}
			}
		}
		
		// Resets position to 0 and limit to capacity so the whole buffer is visible to the
		// materials.
		boneBuffer.buffer.clear();
				
		// bind buffers onto currently allocated materials
		if (materialInstance != null) materialInstance.bindUniformFloat(StateUniformManager.UNIFORM_NAME_BONES, boneBuffer.buffer);
		if (materialDeferredInstance != null) materialDeferredInstance.bindUniformFloat(StateUniformManager.UNIFORM_NAME_BONES, boneBuffer.buffer);
		if (materialDeferredRareInstance != null) materialDeferredRareInstance.bindUniformFloat(StateUniformManager.UNIFORM_NAME_BONES, boneBuffer.buffer);
		if (materialSolidInstance != null) materialSolidInstance.bindUniformFloat(StateUniformManager.UNIFORM_NAME_BONES, boneBuffer.buffer);
		if (materialRareInstance != null) materialRareInstance.bindUniformFloat(StateUniformManager.UNIFORM_NAME_BONES, boneBuffer.buffer);
		if (materialShadowInstance != null) materialShadowInstance.bindUniformFloat(StateUniformManager.UNIFORM_NAME_BONES, boneBuffer.buffer);
		if (materialShadowAlphaTestInstance != null) materialShadowAlphaTestInstance.bindUniformFloat(StateUniformManager.UNIFORM_NAME_BONES, boneBuffer.buffer);
	}
		
	/**
	 * Skins on the CPU: each vertex's rest position is transformed by the mesh bind matrix,
	 * blended over up to four joints (joint bind × original inverse bind), mapped back by the
	 * inverse bind matrix and written into vertBuffer. With GPU skinning it only refreshes the
	 * bone uniforms.
	 */
	public void calculateSkin() {
		
		// The GPU path leaves the vertex data alone; the shaders apply the bone buffer.
		if (hasGPUSkinning()) {
			updateBoneBuffers();		
			return;
		}
		
		if (vertBuffer == null || vertBuffer.buffer == null || bones == null)
			return;
				
		if (weightBuffer == null || weightBuffer.buffer == null) {
				return;
		}				

		// if this mesh is shared (ie. through clones), need to allocate fresh vertex/normal buffer
		if (vertBuffer.getRefCount()>1) {
			// Copy on write: a buffer still shared with clones is cloned before writing, so
			// skinning one instance does not move the others.
			SharedFloatBuffer oldBuffer = vertBuffer;
			vertBuffer = new SharedFloatBuffer(BufferUtil.clone(oldBuffer.buffer));
			oldBuffer.release();
		}		
		// doNormals becomes true whenever a normal buffer and the raw normals exist; a shared
		// normal buffer is copied first. In every other case the normals are left as they are.
		boolean doNormals = false;
		if (hasNormalBuffer && normalBuffer!=null) {
			if (normalBuffer.getRefCount()>1) {
				SharedFloatBuffer oldBuffer = normalBuffer;
				normalBuffer = new SharedFloatBuffer(BufferUtil.clone(oldBuffer.buffer));
				oldBuffer.release();
			}
			doNormals = originalNormalBuffer != null;
		}
		
		final FloatBuffer vertBufferReal = vertBuffer.buffer;
		final FloatBuffer normalBufferReal = doNormals ? normalBuffer.buffer : null;					
		
		// do simple skinning here

		int numVertex = this.getVertexCount();
		// The rest pose comes from originalVertBuffer, so each call starts from unskinned data and
		// the results never accumulate.
		for (int i = 0; i < numVertex; i++) {
			resultVertex.x = 0;
			resultVertex.y = 0;
			resultVertex.z = 0;
			calcVertex.x = originalVertBuffer[i * 3 + 0];
			calcVertex.y = originalVertBuffer[i * 3 + 1];
			calcVertex.z = originalVertBuffer[i * 3 + 2];
			// Normals skip the bind matrix and use only the 3x3 part of each skinning matrix
			// below.
			this.getBindmatrix().mult(calcVertex, calcVertex);

			if (doNormals) {
				calcNormal.x = originalNormalBuffer[i * 3 + 0]; 
				calcNormal.y = originalNormalBuffer[i * 3 + 1];
				calcNormal.z = originalNormalBuffer[i * 3 + 2];
			}
			resultNormal.x = resultNormal.y = resultNormal.z = 0;

			// Stops at the first zero or negative weight, the same rule normalizeBoneWeights uses
			// for counting influences.
			for (int x = 0; x < 4; x++) {
				float jointWeight = weightBuffer.buffer.get(i * 4 + x);
				if (jointWeight <= 0)
					break;
				short jointIdx = boneBuffer.buffer.get(i * 4 + x);
				// The stored bone index selects the joint directly, so it must be a valid index
				// into bones.
				Joint joint = bones[jointIdx];

				joint.getBindMatrix().mult(joint.getOriginalInvertBindMatrix(),
						skinningMatrix);

				resultVertex.x += (skinningMatrix.m00 * calcVertex.x
						+ skinningMatrix.m01 * calcVertex.y
						+ skinningMatrix.m02 * calcVertex.z + skinningMatrix.m03)
						* jointWeight;
				resultVertex.y += (skinningMatrix.m10 * calcVertex.x
						+ skinningMatrix.m11 * calcVertex.y
						+ skinningMatrix.m12 * calcVertex.z + skinningMatrix.m13)
						* jointWeight;
				resultVertex.z += (skinningMatrix.m20 * calcVertex.x
						+ skinningMatrix.m21 * calcVertex.y
						+ skinningMatrix.m22 * calcVertex.z + skinningMatrix.m23)
						* jointWeight;
				
				if (doNormals) {
					resultNormal.x += (skinningMatrix.m00 * calcNormal.x
							+ skinningMatrix.m01 * calcNormal.y
							+ skinningMatrix.m02 * calcNormal.z) * jointWeight;
					resultNormal.y += (skinningMatrix.m10 * calcNormal.x
							+ skinningMatrix.m11 * calcNormal.y
							+ skinningMatrix.m12 * calcNormal.z) * jointWeight;
					resultNormal.z += (skinningMatrix.m20 * calcNormal.x
							+ skinningMatrix.m21 * calcNormal.y
							+ skinningMatrix.m22 * calcNormal.z) * jointWeight;
				}
				
				// Example: weights 0.5 and 0.5 on joints that move +2 and +4 along x give +3; a
				// single weight of 1.0 ends the loop after one joint.
				if (jointWeight >= 1.0f) {
					// no need doing skinning for more than one bone, so we
					// may as well quit
					break;
				}
			}
			// Brings the blended position back into mesh space before it is stored.
			getInvertBindmatrix().mult(resultVertex, resultVertex);
			vertBufferReal.put(i * 3 + 0, resultVertex.x);
			vertBufferReal.put(i * 3 + 1, resultVertex.y);
			vertBufferReal.put(i * 3 + 2, resultVertex.z);
			
			if (doNormals) {
				// Blending can shorten the summed normal, so it is rescaled to unit length.
				resultNormal.normalizeLocal();				
				normalBufferReal.put(i * 3 + 0, resultNormal.x);
				normalBufferReal.put(i * 3 + 1, resultNormal.y);
				normalBufferReal.put(i * 3 + 2, resultNormal.z);
			}
		}

		// Writes used absolute indices; the rewinds leave the positions at 0 for the later VBO
		// upload.
		vertBufferReal.rewind();
		if (doNormals)
			normalBufferReal.rewind();

		// since we modified source, schedule the vbo update for the next getVBO call
		delayUpdateCloneVBO = true;
	}


}
