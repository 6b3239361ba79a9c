/*
 * Tracks the tree and bush tiles of one 16 by 16 tile block of the world, keeping one TreePosition
 * per such tile and drawing them either as full models (close cells with the pretty-trees option)
 * or as textured billboards in a vertex buffer owned by the cell. Work is driven by dirty flags:
 * setDirty asks for a tile rescan, the rescan marks the volume and vertices stale, and updateTrees
 * rebuilds volume, buffer and billboard vertices in that order. Rendering and shadow passes only
 * read what updateTrees left behind, while tick re-sorts the tree array and animates model trees.
 */
package com.torrodex.client.renderer.cell;

import com.torrodex.client.game.NearTerrainDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.Material;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.RenderVector;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;
import com.torrodex.client.util.GLHelper;
import com.torrodex.mesh.Tiles;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SurfaceCell extends Cell {
	/**
	 * Set when billboard vertices must be rewritten; cleared only by prepareUglyTrees.
	 */
	private boolean treeVertexDirty;
	/**
	 * Set when the tile block must be rescanned to add or drop TreePosition entries.
	 */
	private boolean treeDataDirty;

	private final Volume treeVolume = new Volume();
	private boolean treeVolumeDirty;
	/**
	 * Keyed by packed tile coordinates; insertion order fixes the order of the snapshot array.
	 */
	private final Map<Long, TreePosition> trees = new LinkedHashMap<>();
	/**
	 * Snapshot of the map values used for rendering and ticking, sorted in tick after the player
	 * moves.
	 */
	private TreePosition[] treesSorted = new TreePosition[0];
	private boolean treesSortedDirty = false;
	private boolean distanceChanged = false;
	/**
	 * Starts as a zero vector, so the first dot product is 0 and the first far-view check always
	 * rebuilds billboards.
	 */
	private RenderVector lastBillboardViewDir = new RenderVector(0, 0, 0);
	private RenderVector newBillboardViewDir = new RenderVector(0, 0, 0);
	private VertexBuffer vbo = null;
	private boolean initialized = false;
	/**
	 * Vertex counts: tree billboards occupy the buffer from 0, bush billboards follow from
	 * usedTreeVertex.
	 */
	private int requiredVertex = 0;
	private int allocatedVertex = 0;
	private int usedTreeVertex = 0;
	private int usedBushVertex = 0;
	private final RenderState billboardState = new RenderState();
	private boolean usePrettyTrees;

	/**
	 * Loaded only under deferred shading; stays null otherwise, which turns off the deferred
	 * material branch when rendering.
	 */
	private static MaterialInstance materialTreeDeferred = null;

	static {
		if (GLHelper.useDeferredShading()) {
			materialTreeDeferred = Material.load("material.gbuffer.static").instance();
		}
	}

	SurfaceCell(final World world) {
		super(world, 0);
		// Alpha test drops texels below 0.7 so cut-out leaves can write depth like solid geometry.
		this.billboardState.alphatest = Primitive.TestFunc.GREATEREQUAL;
		this.billboardState.alphaval = 0.7f;
		this.billboardState.depthwrite = true;
		this.billboardState.depthtest = Primitive.TestFunc.LESSEQUAL;

		if (GLHelper.useDeferredShading()) {
			this.billboardState.blendmode = Primitive.BlendMode.OPAQUE;
		} else {
			this.billboardState.blendmode = Primitive.BlendMode.ALPHABLEND;
		}

		// Starts in model mode, so no buffer exists until updateTrees switches a cell to
		// billboards.
		this.usePrettyTrees = true;
	}

	/**
	 * Frees the buffer when there is nothing to draw or models are used; otherwise sizes it at 36
	 * vertices per tree. With 10 trees 360 vertices are needed; if an earlier buffer held 360 and
	 * the count drops to 4 (144), 288 < 360 forces reallocation.
	 */
	private void prepareTreeBuffers() {
		int treeCount = trees.values().size();
		if (treeCount == 0 || usePrettyTrees) {
			clearBuffers();
			return;
		}
		requiredVertex = treeCount * 6 * 6;
		// Reallocate when the buffer is too small or more than twice the needed size
		if (initialized & (requiredVertex > allocatedVertex || 2 * requiredVertex < allocatedVertex)) {
			clearBuffers();
		}

		if (!initialized) {
			vbo = VertexBuffer.create(VertexBuffer.Usage.VEGETATION, requiredVertex, true, false, true, true, false, 2, 0, false, true);
			allocatedVertex = requiredVertex;
			usedTreeVertex = 0;
			usedBushVertex = 0;
			usedBushVertex = 0;
			initialized = true;
			// A fresh buffer has no content, so its vertices must be filled.
			treeVertexDirty = true;
		}
	}

	/**
	 * Walks every tile of the block, creating entries for new tree or bush tiles and dropping
	 * those whose tile no longer holds one; force is passed through to TreePosition.init.
	 */
	private void rebuildTreeArray(boolean force) {
		final int x0 = xPos * 16;
		final int y0 = yPos * 16;
		final NearTerrainDataBuffer nearTerrainBuffer = world.getNearTerrainBuffer();

		treeVolume.setEmpty();

		for (int x = x0, i = 0; i < 16; ++i, ++x) {
			for (int y = y0, j = 0; j < 16; ++j, ++y) {
				// Tile key: x in the high 32 bits, y in the low bits
				Long key = ((long) x << 32) | y;
				TreePosition tree = trees.get(key);

				final Tiles.Tile type = nearTerrainBuffer.getTileType(x, y);
				if (type.isTree() || type.isBush()) {
					if (tree == null) {
						tree = new TreePosition(world, this);
						trees.put(key, tree);
						treeVertexDirty = true;
					}
					// Reseeding per tile makes the random sequence depend only on that tile's
					// seed, not on scan order.
					random.setSeed(nearTerrainBuffer.getRandomSeed(x, y));
					if (tree.init(random, x, y, force))
						treeVertexDirty = true;
				} else if (tree != null) {
					// Dropped trees are removed from collision handling before leaving the map.
					world.getCollisionManager().removeTree(tree);
					trees.remove(key);
					treeVertexDirty = true;
				}
			}
		}
		int treeCount = trees.values().size();
		// The new snapshot is in map order, not sorted order, until the next sort in tick.
		treesSorted = new TreePosition[treeCount];
		trees.values().toArray(treesSorted);
		treeDataDirty = false;
		treeVolumeDirty = true;
		prepareTreeBuffers();
	}

	/**
	 * Unions the tree volumes, then widens the cell volume to include them; nothing here shrinks
	 * the cell volume.
	 */
	private void rebuildTreeVolume() {
		treeVolume.setEmpty();
		for (TreePosition tree : trees.values())
			treeVolume.growToFit(tree.getVolume());
		volume.growToFit(treeVolume);
		treeVolumeDirty = false;
	}

	/**
	 * Fills trees before bushes in one pass over the locked buffer, which is what lets
	 * renderBillboardTrees start the bush primitive at offset usedTreeVertex. Far cells get flat
	 * billboards, close ones crossed quads.
	 */
	private void prepareUglyTrees() {
		final FloatBuffer vbuffer = vbo != null ? vbo.lock() : null;

		if (vbuffer != null) {
			usedTreeVertex = 0;
			if (!isClose)
				for (TreePosition tree : treesSorted) {
					final Tiles.Tile tileType = world.getNearTerrainBuffer().getTileType(tree.getTileX(), tree.getTileY());
					if (tileType.isTree())
						usedTreeVertex += tree.prepareBillboard(vbuffer);
				}
			else
				for (TreePosition tree : treesSorted) {
					final Tiles.Tile tileType = world.getNearTerrainBuffer().getTileType(tree.getTileX(), tree.getTileY());
					if (tileType.isTree())
						usedTreeVertex += tree.prepareBillboardCross(vbuffer);
				}

			usedBushVertex = 0;
			if (!isClose)
				for (TreePosition tree : treesSorted) {
					final Tiles.Tile tileType = world.getNearTerrainBuffer().getTileType(tree.getTileX(), tree.getTileY());
					if (tileType.isBush())
						usedBushVertex += tree.prepareBillboard(vbuffer);
				}
			else
				for (TreePosition tree : treesSorted) {
					final Tiles.Tile tileType = world.getNearTerrainBuffer().getTileType(tree.getTileX(), tree.getTileY());
					if (tileType.isBush())
						usedBushVertex += tree.prepareBillboardCross(vbuffer);
				}
		}
		if (vbo != null)
			vbo.unlock();
		// Cleared even without a buffer so the same work is not retried each update.
		treeVertexDirty = false;
		distanceChanged = false;
	}

	@Override
	boolean updateTrees() {
		if (!shouldRenderTrees())
			return false;
		boolean changed = false;
		// Model trees require both a close cell and the option; anything else falls back to
		// billboards.
		final boolean shouldUsePrettyTrees = isClose && Options.prettyTrees.value();

		if (treeDataDirty) {
			rebuildTreeArray(false);
			changed = true;
		}
		if (treeVolumeDirty) {
			rebuildTreeVolume();
			changed = true;
		}
		if (changed || usePrettyTrees != shouldUsePrettyTrees) {
			usePrettyTrees = shouldUsePrettyTrees;
			prepareTreeBuffers();
		}

		if (distanceChanged) {
			if (!isClose) {
				float viewDirX = world.getPlayerPosX() - getXCenter();
				float viewDirY = world.getPlayerPosY() - getYCenter();
				newBillboardViewDir.set(viewDirX, viewDirY, 0.f);
				newBillboardViewDir.normalize();

				// Rebuild billboards once the view direction has turned far enough
				final float cosphi = RenderVector.dotProduct(newBillboardViewDir,
						lastBillboardViewDir);
				// A cosine of 0.9975 is about 4 degrees of turn; the absolute value treats an
				// exactly opposite direction as unchanged too.
				if (Math.abs(cosphi) < 0.9975) {
					lastBillboardViewDir.set(newBillboardViewDir);
					treeVertexDirty = true;
				}
			}
			distanceChanged = false;
		}
		// Billboard vertices are written only in billboard mode; in model mode the dirty flag
		// waits for a later switch.
		if (treeVertexDirty && !usePrettyTrees) {
			prepareUglyTrees();
		}
		return changed;
	}

	/**
	 * Queues up to two non-indexed primitives over the same buffer, one per texture, each drawing
	 * vertex count / 3 triangles.
	 */
	private void renderBillboardTrees(Queue queue, Frustum frustum) {
		if (!initialized)
			return;

		if (usedTreeVertex == 0 && usedBushVertex == 0)
			return;

		if (usedTreeVertex > 0) {
			final Primitive prim = queue.reservePrimitive();
			prim.type = Primitive.Type.TRIANGLES;
			prim.vertex = vbo;
			prim.index = null;
			prim.offset = 0;
			prim.num = usedTreeVertex / 3;

			prim.texture[0] = TreePosition.treeTexture;
			prim.texture[1] = null;
			prim.texenv[0] = Primitive.TexEnv.MODULATE;
			prim.texturematrix = null;

			prim.setColor(null);

			// Deferred queues render through the G-buffer material when it was loaded; forward
			// queues keep the fixed texture setup.
			if (queue.isDeferred() && materialTreeDeferred != null) {
				prim.materialInstance = materialTreeDeferred;
				prim.program = materialTreeDeferred.getProgram();
				prim.bindings = materialTreeDeferred.getProgramBindings(prim.program);
			}

			prim.lightManager = null;

			prim.copyStateFrom(billboardState);

			queue.queue(prim, null);
		}

		if (usedBushVertex > 0) {
			final Primitive prim = queue.reservePrimitive();
			prim.type = Primitive.Type.TRIANGLES;
			prim.vertex = vbo;
			prim.index = null;
			prim.offset = usedTreeVertex;
			prim.num = usedBushVertex / 3;

			prim.texture[0] = TreePosition.bushTexture;
			prim.texture[1] = null;
			prim.texenv[0] = Primitive.TexEnv.MODULATE;
			prim.texturematrix = null;

			prim.setColor(null);

			if (queue.isDeferred() && materialTreeDeferred != null) {
				prim.materialInstance = materialTreeDeferred;
				prim.program = materialTreeDeferred.getProgram();
				prim.bindings = materialTreeDeferred.getProgramBindings(prim.program);
			}

			prim.copyStateFrom(billboardState);

			queue.queue(prim, null);
		}
	}


	private boolean shouldTreesSway() {
		return true;
	}

	/**
	 * A player move only flags the array for sorting; the sort itself happens in the next tick.
	 */
	private void renderModelTrees(Queue queue, Frustum frustum, final boolean playerMoved) {
		if (playerMoved)
			treesSortedDirty = true;

		for (TreePosition tree : treesSorted) {
			if (tree.getVolume().isVisible(frustum))
				tree.renderPretty(queue, null, ModelRenderMode.RENDER_NORMAL, TriangleMesh.LODLevel.NONE);
		}
	}

	/**
	 * Culls the whole cell first by its volume against the queue frustum, then by occlusion
	 * against the given frustum, before choosing the draw path.
	 */
	public void renderTrees(Queue queue, Frustum frustum, final boolean playerMoved) {

		if (!shouldRenderTrees())
			return;
		if (!volume.isVisible(queue.getFrustum()))
			return;
		if (isOccluded(frustum))
			return;

		if (usePrettyTrees)
			renderModelTrees(queue, queue.getFrustum(), playerMoved);
		else
			renderBillboardTrees(queue, queue.getFrustum());
	}

	@Override
	void setDistance(int newDistance, boolean newClose) {
		if (isClose != newClose)
			treeVertexDirty = true;
		else if (!isClose)
			distanceChanged = true;
		super.setDistance(newDistance, newClose);
	}

	@Override
	void setDirty(boolean heightsChanged) {
		super.setDirty(heightsChanged);
		treeVertexDirty = true;
		treeDataDirty = true;
	}

	/**
	 * Only flags the volume; the union is recomputed on the next updateTrees.
	 */
	void treeVolumeChanged() {
		treeVolumeDirty = true;
	}

	@Override
	void renderSoftShadows(Queue queue, boolean renderStatic, boolean renderDynamic) {
		super.renderSoftShadows(queue, renderStatic, renderDynamic);
		if (renderStatic && shouldRenderTrees()) {
			if (Options.shadowLevel.value() >= 4 && usePrettyTrees) {
				for (TreePosition tree : trees.values()) {
					if (tree.getVolume().isVisible(queue.getFrustum()))
						tree.renderPretty(queue, null, ModelRenderMode.RENDER_SHADOW, TriangleMesh.LODLevel.NONE);
				}
			}
		}
	}

	@Override
	void clear() {
		super.clear();
		for (TreePosition p : treesSorted)
			world.getCollisionManager().removeTree(p);
		trees.clear();
		treesSorted = new TreePosition[0];
		lastBillboardViewDir = new RenderVector(0, 0, 0);
		clearBuffers();
	}

	/**
	 * Resetting initialized makes the next prepareTreeBuffers allocate a new buffer.
	 */
	private void clearBuffers() {
		initialized = false;
		allocatedVertex = 0;
		usedTreeVertex = 0;
		usedBushVertex = 0;
		usedBushVertex = 0;

		if (vbo != null) {
			vbo.delete();
			vbo = null;
		}
	}

	@Override
	void updateVolume() {
		super.updateVolume();
		volume.growToFit(treeVolume);
	}

	@Override
	public void refresh() {
		super.refresh();
		rebuildTreeArray(true);
		updateTrees();
	}

	@Override
	public void tick() {
		super.tick();

		if (treesSortedDirty) {
			treesSortedDirty = false;
			Arrays.sort(treesSorted);
		}

		if (shouldTreesSway()) {
			if (usePrettyTrees)
				tickTrees();
		}
	}

	private final void tickTrees() {
		for (TreePosition tree : treesSorted)
			tree.tick();
	}
}
