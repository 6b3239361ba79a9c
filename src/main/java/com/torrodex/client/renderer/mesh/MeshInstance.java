/*
 * Pairs a mesh with the manager that created it and hands every render call straight to that mesh
 * with the same arguments.
 */
package com.torrodex.client.renderer.mesh;

import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;

public class MeshInstance {

	private final MeshInstanceManager manager;
	/**
	 * The shared mesh that does the drawing; several instances may wrap one mesh.
	 */
	private final Mesh mesh;

	public MeshInstance(MeshInstanceManager manager, Mesh mesh) {
		this.manager = manager;
		this.mesh = mesh;
	}

	public final MeshInstanceManager getManager() { return manager; }

	public final void render(Queue queue, Matrix modelMatrix,
							 Color color, Color emissive, RenderState renderState,
							 ModelRenderMode mode, int rarity, float fraction, Mesh.LODLevel lodLevel) {
		mesh.render(queue, modelMatrix, color, emissive, renderState, mode, rarity, fraction, lodLevel);
	}
}
