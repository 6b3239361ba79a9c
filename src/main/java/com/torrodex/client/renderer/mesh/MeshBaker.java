/*
 * Merges many queued triangle meshes into fewer meshes, each with one combined vertex buffer and
 * one index buffer. add appends a mesh, its model matrix, texture and normal map at the same index
 * of four parallel lists. bake then runs passes; each pass picks meshes that share one texture and
 * one bone array, staying under 65535 vertices. It transforms their attributes into staging
 * buffers and recenters positions on the bounding-box middle. It then interleaves them into a
 * vertex buffer and appends a new Mesh to the output. Baking stops at the first pass that collects
 * no mesh.
 */
package com.torrodex.client.renderer.mesh;

import com.torrodex.client.GameCrashedException;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.IndexBuffer;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.model.collada.animation.Joint;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;
import com.torrodex.client.renderer.model.collada.material.ColladaMaterial;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.BufferUtil;
import com.torrodex.math.Vector3f;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Used to bake together multiple meshes, so that they can be rendered as one.
 */

public class MeshBaker {

	private final World world;

	/**
	 * Parallel lists filled by add: entry i of each list belongs to the same mesh, so bake reads
	 * matrices, textures and normal maps with the mesh's index.
	 */
	private List<TriangleMesh> meshes = new ArrayList<>();
	private List<Matrix> matrices = new ArrayList<>();
	private List<Texture> textures = new ArrayList<>();
	private List<Texture> normalmaps = new ArrayList<>();

	private List<TriangleMesh> unmergedMeshes = new ArrayList<>();

	public MeshBaker(World world) {
		this.world = world;
	}

	/**
	 * Adds a mesh to be baked, together with its model matrix and textures.
	 */
	public void add(TriangleMesh mesh, Matrix modelMatrix, Texture texture, Texture normalmap) {
		meshes.add(mesh);
		matrices.add(modelMatrix);
		textures.add(texture);
		normalmaps.add(normalmap);
	}

	/**
	 * Bakes the meshes together into one or more Mesh objects and outputs them.
	 * If the meshes don't fit into a single mesh, multiple will be created.
	 */
	public void bake(List<Mesh> output) {

		// With nothing queued the output list is left untouched.
		if (meshes.size() == 0) return;

		List<TriangleMesh> currentMeshes = new ArrayList<>();
		List<Matrix> currentMatrices = new ArrayList<>();

		boolean setTexture = true;
		Texture currentTexture = null;
		Texture normalmapTexture = null;

		do {

			// Per-pass state is reset here; meshes already merged were nulled out of the list and
			// are skipped by the null check below.
			currentMeshes.clear();
			currentMatrices.clear();
			currentTexture = null;
			setTexture = true;

			MaterialInstance resultMaterial = null;
			MaterialInstance resultMaterialDeferred = null;
			MaterialInstance resultMaterialSolid = null;
			MaterialInstance resultMaterialRare = null;
			ColladaMaterial resultColladaMaterial = null;

			boolean hasWeightBuffer = false;
			boolean hasNormalBuffer = false;
			boolean hasColorBuffer = false;

			int numTextureCoords0 = 0;
			int numTextureCoords1 = 0;

			Joint[] bones = null;

			float minX = Float.MAX_VALUE; float minY = Float.MAX_VALUE; float minZ = Float.MAX_VALUE;
			float maxX = -Float.MAX_VALUE; float maxY = -Float.MAX_VALUE; float maxZ = -Float.MAX_VALUE;

			int vertexBufferSize = 0;
			int indexBufferSize = 0;

			for (int i = 0; i < meshes.size(); i++) {
				TriangleMesh triangleMesh = meshes.get(i);
				if (triangleMesh == null) continue;

				// Meshes without original arrays cannot be baked and must not fix the pass texture.
				if (triangleMesh.isSlimmed()
						|| triangleMesh.getOriginalVertexBuffer() == null
						|| (triangleMesh.hasNormalBuffer() && triangleMesh.getOriginalNormalBuffer() == null)) continue;

				// The first bakeable mesh visited in a pass fixes the texture and normal map for
				// the whole pass, even if that mesh is skipped further down.
				if (setTexture) {
					currentTexture = textures.get(i);
					normalmapTexture = normalmaps.get(i);
					setTexture = false;
				}

				// Textures are compared by reference, so a mesh with another texture object waits
				// for a later pass, which may fix that texture.
				if (currentTexture != textures.get(i)) continue;

				// Materials come from the first accepted mesh that has a material instance; later
				// meshes in the pass are merged under it regardless of their own materials.
				if (resultMaterial == null && triangleMesh.getMaterialInstance() != null) {
					resultMaterial = triangleMesh.getMaterialInstance();
					resultMaterialDeferred = triangleMesh.getMaterialDeferredInstance();
					resultMaterialSolid = triangleMesh.getMaterialSolidInstance();
					resultMaterialRare = triangleMesh.getMaterialRareInstance();
					resultColladaMaterial = triangleMesh.getColladaMaterial();
				}

				// The first mesh reaching this point fixes the bone array, and the check below
				// drops meshes whose bone array is a different reference.
				if (bones == null) bones = triangleMesh.getBones();

				if (triangleMesh.isSlimmed()
						|| triangleMesh.getOriginalVertexBuffer() == null
						|| (triangleMesh.hasNormalBuffer() && triangleMesh.getOriginalNormalBuffer() == null)
						|| triangleMesh.getBones() != bones) continue;

				// Optimize mesh for baking into vbo
				triangleMesh.optimize();

				// Keeps the merged vertex count at 65535 or below. For meshes of 40000 and 30000
				// vertices, the second would make 70000, so the pass stops and that mesh stays
				// queued for the next pass. Any meshes after it in the list are not examined in
				// this pass.
				if (vertexBufferSize + triangleMesh.getVertexCount() > 65535) break;
				vertexBufferSize += triangleMesh.getVertexCount();

				if (triangleMesh.hasWeightBuffer()) hasWeightBuffer = true;
				if (triangleMesh.hasNormalBuffer()) hasNormalBuffer = true;
				if (triangleMesh.hasColorBuffer()) hasColorBuffer = true;

				if (triangleMesh.getNumTextureCoords(0) > numTextureCoords0) numTextureCoords0 = triangleMesh.getNumTextureCoords(0);
				if (triangleMesh.getNumTextureCoords(1) > numTextureCoords1) numTextureCoords1 = triangleMesh.getNumTextureCoords(1);

				// A mesh without an index buffer contributes one sequential index per vertex, so
				// the index total grows by its vertex count.
				if (triangleMesh.getIndexBuffer() != null)
					indexBufferSize += triangleMesh.getIndexCount();
				else
					indexBufferSize += triangleMesh.getVertexCount();

				currentMeshes.add(triangleMesh);
				currentMatrices.add(matrices.get(i));

				// Nulling the slot marks the mesh as consumed so no later pass merges it twice.
				meshes.set(i, null);
			}


			// Inside the do-while, continue jumps to the loop condition, which is false here, so a
			// pass that collects nothing ends the whole bake.
			if (currentMeshes.size() == 0) continue;

			// Staging buffers hold 3 floats per vertex for positions, normals and colors, 4 for
			// weights and bone indices, and the largest per-mesh component count for each texture
			// coordinate set.
			FloatBuffer resultVertextBuffer = BufferUtil.newFloatBuffer(vertexBufferSize * 3);
			FloatBuffer resultWeightBuffer = hasWeightBuffer ? BufferUtil.newFloatBuffer(vertexBufferSize * 4) : null;
			FloatBuffer resultNormalBuffer = hasNormalBuffer ? BufferUtil.newFloatBuffer(vertexBufferSize * 3) : null;
			FloatBuffer resultColorBuffer = hasColorBuffer ? BufferUtil.newFloatBuffer(vertexBufferSize * 3) : null;
			ShortBuffer resultBoneBuffer = hasWeightBuffer ? BufferUtil.newShortBuffer(vertexBufferSize * 4) : null;
			FloatBuffer resultTextureBuffer0 = (numTextureCoords0 > 0) ? BufferUtil.newFloatBuffer(vertexBufferSize * numTextureCoords0) : null;
			FloatBuffer resultTextureBuffer1 = (numTextureCoords1 > 0) ? BufferUtil.newFloatBuffer(vertexBufferSize * numTextureCoords1) : null;
			IntBuffer resultIndexBuffer = BufferUtil.newIntBuffer(indexBufferSize);

			int vertexCount = 0;
			int indexCount = 0;

			Vector3f trn = new Vector3f();
			for (int i = 0; i < currentMeshes.size(); i++) {
				TriangleMesh triangleMesh = currentMeshes.get(i);
				Matrix matrix = currentMatrices.get(i);

				int thisVertexCount = triangleMesh.getVertexCount();


				// Guard that the second walk over the meshes never writes past the size counted in
				// the first.
				if (vertexCount + thisVertexCount > vertexBufferSize)
					throw GameCrashedException.forCrash("Triangle mesh bake failure, vertex count overflow");

				if (triangleMesh.getIndexBuffer() != null) {
					int thisIndexCount = triangleMesh.getIndexCount();

					IntBuffer meshIndexBuffer = triangleMesh.getIndexBuffer();
					// Rewinding makes the copy start at the first index whatever the buffer's
					// previous position was.
					meshIndexBuffer.rewind();
					for (int iin = 0; iin < thisIndexCount; iin++) {
						// Indices are shifted by the vertices already written. If the first mesh
						// had 100 vertices, index 0 of the second mesh becomes 100.
						resultIndexBuffer.put(vertexCount + meshIndexBuffer.get());
					}
					indexCount += thisIndexCount;
				}
				else {
					for (int iv = 0; iv < thisVertexCount; iv++) {
						resultIndexBuffer.put(vertexCount + iv);
					}
					indexCount += thisVertexCount;
				}


				// Each attribute buffer is positioned explicitly at this mesh's first vertex, so
				// meshes lacking an attribute leave their slice unwritten without shifting later
				// meshes.
				resultVertextBuffer.position(vertexCount * 3);
				for (int v = 0; v < thisVertexCount; v++) {
					trn.x = triangleMesh.getOriginalVertexBuffer()[v * 3];
					trn.y = triangleMesh.getOriginalVertexBuffer()[v * 3 + 1];
					trn.z = triangleMesh.getOriginalVertexBuffer()[v * 3 + 2];
					// A null matrix leaves positions as stored; the transformed positions also
					// feed the bounding box below.
					if (matrix != null) matrix.transformInPlace(trn);
					resultVertextBuffer.put(trn.x);
					resultVertextBuffer.put(trn.y);
					resultVertextBuffer.put(trn.z);

					minX = Math.min(trn.x, minX); minY = Math.min(trn.y, minY); minZ = Math.min(trn.z, minZ);
					maxX = Math.max(trn.x, maxX); maxY = Math.max(trn.y, maxY); maxZ = Math.max(trn.z, maxZ);
				}


				// The position and limit set on the source restrict the bulk put to exactly this
				// mesh's weights, four per vertex.
				if (resultWeightBuffer != null && triangleMesh.getWeightBuffer() != null) {
					resultWeightBuffer.position(vertexCount * 4);
					triangleMesh.getWeightBuffer().position(0);
					triangleMesh.getWeightBuffer().limit(thisVertexCount * 4);
					resultWeightBuffer.put(triangleMesh.getWeightBuffer());
				}

				if (resultNormalBuffer != null && triangleMesh.getOriginalNormalBuffer() != null) {
					resultNormalBuffer.position(vertexCount * 3);
					for (int v = 0; v < thisVertexCount; v++) {
						trn.x = triangleMesh.getOriginalNormalBuffer()[v * 3];
						trn.y = triangleMesh.getOriginalNormalBuffer()[v * 3 + 1];
						trn.z = triangleMesh.getOriginalNormalBuffer()[v * 3 + 2];
						// Normals are only rotated, not translated, since they are directions.
						if (matrix != null) matrix.rotateInPlace(trn);
						resultNormalBuffer.put(trn.x);
						resultNormalBuffer.put(trn.y);
						resultNormalBuffer.put(trn.z);
					}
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
					for (int v = 0; v < thisVertexCount; v++) {
						// The position is reset per vertex because a mesh may have fewer
						// components than the merged stride. For example, with a stride of 3 and a
						// mesh of 2 components, the third slot of each vertex is skipped.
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

			if (vertexCount != vertexBufferSize)
				throw GameCrashedException.forCrash("Triangle mesh bake failure, vertex count mismatch");

			// Reached only when all merged meshes had zero vertices; this returns from bake
			// entirely, not just from the pass.
			if (vertexCount == 0) return;

			// Middle of the bounding box. For example, minX -2 and maxX 6 give midX 2, and every
			// vertex is stored relative to it.
			float midX = minX + (maxX - minX) / 2;
			float midY = minY + (maxY - minY) / 2;
			float midZ = minZ + (maxZ - minZ) / 2;

			// The attribute flags mirror what was gathered. The weight flag is passed twice
			// because weights and bone indices are always present together.
			VertexBuffer vbo = VertexBuffer.create(VertexBuffer.Usage.STRUCTURE, vertexCount,
					true, hasWeightBuffer, hasNormalBuffer, hasColorBuffer, hasWeightBuffer,
					numTextureCoords0, numTextureCoords1, false, true);

			IndexBuffer ibo = IndexBuffer.create(indexCount, false, true);

			// Fill vertex buffer and index buffer
			FloatBuffer vboBuffer = vbo.lock();
			for (int ivert = 0; ivert < vertexCount; ivert++) {
				// The interleaved order written here is position, weights, normal, color, bone
				// indices, then both texture sets. It must match the layout requested from
				// VertexBuffer.create.
				vboBuffer.put(resultVertextBuffer.get(ivert * 3) - midX);
				vboBuffer.put(resultVertextBuffer.get(ivert * 3 + 1) - midY);
				vboBuffer.put(resultVertextBuffer.get(ivert * 3 + 2) - midZ);

				if (hasWeightBuffer && resultWeightBuffer != null) {
					vboBuffer.put(resultWeightBuffer.get(ivert * 4));
					vboBuffer.put(resultWeightBuffer.get(ivert * 4 + 1));
					vboBuffer.put(resultWeightBuffer.get(ivert * 4 + 2));
					vboBuffer.put(resultWeightBuffer.get(ivert * 4 + 3));
				}
				if (hasNormalBuffer && resultNormalBuffer != null) {
					vboBuffer.put(resultNormalBuffer.get(ivert * 3));
					vboBuffer.put(resultNormalBuffer.get(ivert * 3 + 1));
					vboBuffer.put(resultNormalBuffer.get(ivert * 3 + 2));
				}
				if (hasColorBuffer && resultColorBuffer != null) {
					vboBuffer.put(resultColorBuffer.get(ivert * 3));
					vboBuffer.put(resultColorBuffer.get(ivert * 3 + 1));
					vboBuffer.put(resultColorBuffer.get(ivert * 3 + 2));
				}
				if (hasWeightBuffer && resultBoneBuffer != null) {
					// Bone indices are read as shorts and widened to floats to fit the float
					// vertex buffer.
					vboBuffer.put(resultBoneBuffer.get(ivert * 4));
					vboBuffer.put(resultBoneBuffer.get(ivert * 4 + 1));
					vboBuffer.put(resultBoneBuffer.get(ivert * 4 + 2));
					vboBuffer.put(resultBoneBuffer.get(ivert * 4 + 3));
				}
				if (numTextureCoords0 > 0 && resultTextureBuffer0 != null) {
					for (int ic = 0; ic < numTextureCoords0; ic++) {
						vboBuffer.put(resultTextureBuffer0.get(ivert * numTextureCoords0 + ic));
					}
				}
				if (numTextureCoords1 > 0 && resultTextureBuffer1 != null) {
					for (int ic = 0; ic < numTextureCoords1; ic++) {
						vboBuffer.put(resultTextureBuffer1.get(ivert * numTextureCoords1 + ic));
					}
				}
			}
			vbo.unlock();

			IntBuffer iboBuffer = ibo.lock();

			// Clear resets the position to 0 and the limit to capacity; limiting to indexCount
			// then makes the bulk put copy exactly the indices written.
			resultIndexBuffer.clear();
			resultIndexBuffer.limit(indexCount);
			iboBuffer.put(resultIndexBuffer);
			ibo.unlock();


			// Create the Mesh
			Mesh mesh = new Mesh(world);
			mesh.setVertexBuffer(vbo);
			mesh.setIndexBuffer(ibo);

			mesh.setMaterial(resultMaterial != null ? resultMaterial.getMaterial() : null,
					resultMaterialDeferred != null ? resultMaterialDeferred.getMaterial() : null,
					resultMaterialSolid != null ? resultMaterialSolid.getMaterial() : null,
					resultMaterialRare != null ? resultMaterialRare.getMaterial() : null);

			mesh.setColladaMaterial(resultColladaMaterial);
			mesh.setTexture(currentTexture);
			mesh.setNormalmap(normalmapTexture);

			// The translation puts back the mid offset removed from every vertex, so the merged
			// mesh lands where its source meshes were.
			mesh.setMatrix(Matrix.createIdentity().setTranslation(midX, midY, midZ));
			// The bounding volume adds the world render origin's X to the x bounds and its Y to
			// the z bounds, leaving y unchanged.
			mesh.getVolume().set(minX + world.getRenderOriginX(), minY, minZ + world.getRenderOriginY(),
					maxX + world.getRenderOriginX(), maxY, maxZ + world.getRenderOriginY());

			output.add(mesh);

			// Cleanup
			vbo.delete();
			ibo.delete();

			// The staging buffers live only for one pass and are released before the next pass
			// allocates new ones.
			BufferUtil.deallocate(resultVertextBuffer);
			if (resultWeightBuffer != null) BufferUtil.deallocate(resultWeightBuffer);
			if (resultNormalBuffer != null) BufferUtil.deallocate(resultNormalBuffer);
			if (resultColorBuffer != null) BufferUtil.deallocate(resultColorBuffer);
			if (resultBoneBuffer != null) BufferUtil.deallocate(resultBoneBuffer);
			if (resultTextureBuffer0 != null) BufferUtil.deallocate(resultTextureBuffer0);
			if (resultTextureBuffer1 != null) BufferUtil.deallocate(resultTextureBuffer1);
			BufferUtil.deallocate(resultIndexBuffer);


		} while (currentMeshes.size() > 0);
	}

	public List<TriangleMesh> getUnmergedMeshes() {
		return unmergedMeshes;
	}

}
