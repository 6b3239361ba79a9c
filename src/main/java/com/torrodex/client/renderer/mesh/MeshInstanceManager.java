/*
 * Creates mesh instances that keep a reference back to this manager.
 */
package com.torrodex.client.renderer.mesh;

public class MeshInstanceManager {

	public final MeshInstance createInstance(Mesh mesh) {
		return new MeshInstance(this, mesh);
	}

	public final void destroyInstance(MeshInstance instance) {
		if (instance == null) return;
	}

}
