/*
 * Keeps a 16 by 16 window of 64-metre surface cells, and a matching window of cave cells, centred
 * on the player's cell. Both windows are ring buffers indexed by cell coordinate masked to 0..15,
 * and a limbo cell catches anything outside them. Renderables and structures are filed into cells
 * by position and layer. Objects that want game ticks pass through add and remove lists that
 * tick() merges. When the player crosses a cell boundary, setPos moves cells that left the window
 * into the newly uncovered slots and re-sorts both cell arrays nearest first. Most nested Job
 * classes walk those sorted arrays to submit one render pass to a Queue.
 */
package com.torrodex.client.renderer.cell;

import com.torrodex.client.debug.Debugs;
import com.torrodex.client.game.SeasonManager;
import com.torrodex.client.game.TerrainChangeListener;
import com.torrodex.client.game.World;
import com.torrodex.client.job.Job;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.HitNamesData;
import com.torrodex.client.renderer.PickableUnit;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.cave.CaveBufferChangeListener;
import com.torrodex.client.renderer.model.collada.ColladaAnimationHandler;
import com.torrodex.client.renderer.structures.BridgePartData;
import com.torrodex.client.renderer.structures.StructureData;
import com.torrodex.client.renderer.terrain.decorator.decorators.TileDecorator;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.util.ColorPicker;
import com.torrodex.math.WMath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class CellRenderer implements TerrainChangeListener, CaveBufferChangeListener {
	private static final boolean DEBUG_VOLUMES = false;
	private static final Logger logger = Logger.getLogger(CellRenderer.class.getName());

	public static final int CELL_GRID = 16;
	/**
	 * Masking a cell coordinate with 15 gives its slot in the ring buffer, and it also works for
	 * negative coordinates: cell -1 gives -1 & 15 = 15, and cell 17 gives slot 1.
	 */
	private static final int CELL_MASK = CELL_GRID - 1;
	private static final int CELL_COUNT = CELL_GRID * CELL_GRID;
	/**
	 * A world position in metres is divided by 64 and floored to get a cell coordinate. The tile
	 * helpers below multiply a tile by 4 metres, so one cell spans 16 tiles.
	 */
	public static final int METERS_PER_CELL = 64;

	private final World world;

	/**
	 * Cell returned by findCell for any position whose slot currently holds a cell for a different
	 * position.
	 */
	private final LimboCell limbo;

	private final SurfaceCell[][] surfaceCells = new SurfaceCell[CELL_GRID][CELL_GRID];
	/**
	 * Scratch grids used only inside setPos to record which slots keep their existing cell; they
	 * are nulled at the start of every call.
	 */
	private final SurfaceCell[][] surfaceCellsArrange = new SurfaceCell[CELL_GRID][CELL_GRID];
	private final CaveCell[][] caveCells = new CaveCell[CELL_GRID][CELL_GRID];
	private final CaveCell[][] caveCellsArrange = new CaveCell[CELL_GRID][CELL_GRID];

	/**
	 * The same 256 cells as the grids, ordered by distance from the player, nearest first, for the
	 * render passes. During setPos the front of each array is reused as a pool of cells waiting to
	 * be reassigned.
	 */
	private final SurfaceCell[] surfaceSorted = new SurfaceCell[CELL_COUNT];
	private final CaveCell[] caveSorted = new CaveCell[CELL_COUNT];

	private final Comparator<Cell> cellComparator = new Comparator<Cell>() {
		@Override
		public int compare(Cell o1, Cell o2) {
			// Distances come from updatePos and are Chebyshev distances from 0 to 8, so this
			// orders cells in ascending distance.
			return o1.distance - o2.distance;
		}
	};
	/**
	 * Sentinel position so that the first updatePos sees a change and builds the window through
	 * setPos.
	 */
	private int xPos = -99999999, yPos = -99999999;

	/**
	 * Renderables that receive gameTick each tick. The two lists below stage changes, and tick()
	 * applies removals before additions.
	 */
	private final List<CellRenderable> tickRenderables = new ArrayList<CellRenderable>();
	private final List<CellRenderable> tickRenderablesAdd = new ArrayList<CellRenderable>();
	private final List<CellRenderable> tickRenderablesRemove = new ArrayList<CellRenderable>();

	/**
	 * Cells within one cell of the centre, a 3 by 3 block, are flagged close, unless binoculars
	 * mark every cell close.
	 */
	private static final int closeRadius = 1;
	private boolean everythingIsClose = false;
	private int surfaceUpdateCell;
	private int caveUpdateCell;

	/**
	 * Set by playerMoved and cleared by VegetationRenderer after it passes the flag to every cell
	 * once.
	 */
	private boolean playerPositionChanged = false;
	private int playerPositionChanges = 0;
	private int debugVal;

	// Cleanup
	private final float cleanupCutoff = 1500f;
	private long cleanupTime = 0;
	private boolean cleanupPending = false;

	// Ghost mode
	private boolean ghostMode = false;
	private boolean ghostModeAll = false;

	public class OcclusionRenderer implements Job {
		@Override
		public void execute(final Object arg) {
			final Queue queue = (Queue) arg;
			// Only the main frustum gets an occlusion pass; any other queue returns without work.
			if (queue.getFrustum() != Frustum.mainFrustum) {
				return;
			}
			for (int idx = 0; idx < CELL_COUNT; idx++) {
				surfaceSorted[idx].renderOcclusion(queue);
			}
		}
	}

	public class ObjectRenderer implements Job {
		final boolean transparent;

		public ObjectRenderer(final boolean aTransparent) {
			transparent = aTransparent;
		}

		@Override
		public void execute(final Object ar) {
			final Queue queue = (Queue) ar;
			// The debug timer runs only when the queue carries a timeDebug object, and it is ended
			// on the same condition.
			if (queue.timeDebug != null) {
				Debugs.beginDebugTimer(queue.timeDebug);
			}
			// Animations are finalized before any cell submits models for this pass.
			ColladaAnimationHandler.getInstance().finalizeAnimations();
			for (int idx = 0; idx < CELL_COUNT; idx++) {
				surfaceSorted[idx].render(queue, queue.getFrustum(), true, false, transparent);
			}
			queue.setSecondaryLightManager(null);
			if (queue.timeDebug != null) {
				Debugs.endDebugTimer(queue.timeDebug);
			}
		}
	}

	public class StructureRenderer implements Job {
		@Override
		public void execute(final Object ar) {
			final Queue queue = (Queue) ar;
			if (queue.timeDebug != null) {
				Debugs.beginDebugTimer(queue.timeDebug);
			}
			for (int idx = 0; idx < CELL_COUNT; idx++) {
				surfaceSorted[idx].render(queue, queue.getFrustum(), false, true, false);
			}
			queue.setSecondaryLightManager(null);
			if (queue.timeDebug != null) {
				Debugs.endDebugTimer(queue.timeDebug);
			}
		}
	}

	public class VegetationRenderer implements Job {
		@Override
		public void execute(final Object ar) {
			final Queue queue = (Queue) ar;
			if (queue.timeDebug != null) {
				Debugs.beginDebugTimer(queue.timeDebug);
			}
			for (int idx = 0; idx < CELL_COUNT; idx++) {
				// The current flag goes to every cell, and it is cleared afterwards, so each
				// player move affects only one vegetation pass.
				surfaceSorted[idx].renderTrees(queue, queue.getFrustum(), playerPositionChanged);
			}
			queue.setSecondaryLightManager(null);
			playerPositionChanged = false;
			if (queue.timeDebug != null) {
				Debugs.endDebugTimer(queue.timeDebug);
			}
		}
	}

	public class DecorationRenderer implements Job {
		@Override
		public void execute(final Object ar) {
			final Queue queue = (Queue) ar;
			if (queue.timeDebug != null) {
				Debugs.beginDebugTimer(queue.timeDebug);
			}

			final int xTile = world.getPlayerCurrentTileX();
			final int yTile = world.getPlayerCurrentTileY();
			// Covers 6 tiles each way around the player's tile, 13 by 13 = 169 tiles per pass.
			final int decoDistance = 6;

			for (int x = -decoDistance; x <= decoDistance; x++) {
				for (int y = -decoDistance; y <= decoDistance; y++) {
					TileDecorator decorator = TileDecorator.getTileDecorators(world, xTile + x, yTile + y);
					// check if the deco tile is in a loaded area so we don't create deco for vista or empty terrain.
					Cell cell = findCellFromTile(xTile + x, yTile + y, 0);
					if (cell != null && decorator != null) {
						decorator.render(queue);
					}
				}
			}

			queue.setSecondaryLightManager(null);
			if (queue.timeDebug != null) {
				Debugs.endDebugTimer(queue.timeDebug);
			}
		}
	}

	public class CaveRenderer implements Job {
		final boolean transparent;

		public CaveRenderer(final boolean aTransparent) {
			transparent = aTransparent;
		}

		@Override
		public void execute(final Object ar) {
			final Queue queue = (Queue) ar;
			if (queue.timeDebug != null) {
				Debugs.beginDebugTimer(queue.timeDebug);
			}
			ColladaAnimationHandler.getInstance().finalizeAnimations();
			for (int idx = 0; idx < CELL_COUNT; idx++) {
				// Cave cells get both of the flags that ObjectRenderer and StructureRenderer set
				// one at a time for the surface, so one cave pass covers both kinds.
				caveSorted[idx].render(queue, queue.getFrustum(), true, true, transparent);
			}
			queue.setSecondaryLightManager(null);
			if (queue.timeDebug != null) {
				Debugs.endDebugTimer(queue.timeDebug);
			}
		}
	}

	public class SoftShadowRenderer implements Job {
		@Override
		public void execute(final Object arg) {
			final Queue queue = (Queue) arg;
			if (queue.timeDebug != null) {
				Debugs.beginDebugTimer(queue.timeDebug);
			}
			ColladaAnimationHandler.getInstance().finalizeAnimations();
			// Soft shadows here include both static and dynamic content, on surface cells only.
			renderSoftShadows(queue, true, true);
			if (queue.timeDebug != null) {
				Debugs.endDebugTimer(queue.timeDebug);
			}
		}
	}

	/**
	 * Shared job instances. The two ObjectRenderer and CaveRenderer instances differ only in the
	 * transparent flag passed to each cell.
	 */
	public ObjectRenderer rendererObjects = new ObjectRenderer(false);
	public ObjectRenderer rendererObjectsTransparent = new ObjectRenderer(true);
	public StructureRenderer rendererStructures = new StructureRenderer();
	public VegetationRenderer rendererVegetation = new VegetationRenderer();
	public DecorationRenderer rendererDecoration = new DecorationRenderer();
	public CaveRenderer rendererCave = new CaveRenderer(false);
	public CaveRenderer rendererCaveTransparent = new CaveRenderer(true);
	public SoftShadowRenderer rendererSoftShadows = new SoftShadowRenderer();
	public OcclusionRenderer rendererOcclusion = new OcclusionRenderer();

	public CellRenderer(final World newWorld) {
		world = newWorld;
		limbo = new LimboCell(world);
		// Registers this renderer so that terrainUpdated and caveChanged receive buffer changes.
		world.getNearTerrainBuffer().addListener(this);
		world.getCaveBuffer().addCaveBufferListener(this);
		for (int x = 0; x < CELL_GRID; x++) {
			for (int y = 0; y < CELL_GRID; y++) {
				surfaceCells[x][y] = new SurfaceCell(world);
				caveCells[x][y] = new CaveCell(world);
				// Initial sorted order is plain slot order; the first setPos replaces it with
				// distance order.
				surfaceSorted[x * CELL_GRID + y] = surfaceCells[x][y];
				caveSorted[x * CELL_GRID + y] = caveCells[x][y];
			}
		}
	}

	private SurfaceCell getSurfaceCell(final int x, final int y) {
		// The slot may hold a cell for another position that shares the same low four bits.
		// findCell checks isAt before trusting it.
		return surfaceCells[x & CELL_MASK][y & CELL_MASK];
	}

	private CaveCell getCaveCell(final int x, final int y) {
		return caveCells[x & CELL_MASK][y & CELL_MASK];
	}

	public void touchLimboCell() {
	}

	public void addRenderable(final CellRenderable renderable) {
		// An already filed renderable is first removed with removeEffects false. That also queues
		// a tick removal, and since tick() applies removals before additions, the re-add below
		// leaves it ticking once.
		if (renderable.cell != null) {
			if (Options.USE_DEV_DEBUG && logger.isLoggable(Level.FINER) && !"com.torrodex.client.GroundItemRenderable".equals(renderable.getClass().getName())) {
				logger.finer("Removing renderable while inside addRenderable " + renderable);
			}
			removeRenderable(renderable, false);
		}
		if (renderable.wantsGameTicks()) {
			synchronized (tickRenderablesAdd) {
				tickRenderablesAdd.add(renderable);
			}
		}
		if (Options.USE_DEV_DEBUG && logger.isLoggable(Level.FINER) && !"com.torrodex.client.GroundItemRenderable".equals(renderable.getClass().getName())) {
			logger.finer("Adding " + renderable + " to cell " + findCell(renderable.getXPos(), renderable.getYPos(), renderable.getLayer()));
		}
		// Filed by position and layer only if it is not in a cell. findCell returns limbo when the
		// target cell is outside the window.
		if (renderable.cell == null) {
			final Cell cell = findCell(renderable.getXPos(), renderable.getYPos(), renderable.getLayer());
			cell.addRenderable(renderable);
		}
		renderable.added();
		// Animated Collada models are queued for animation sync each time they are added.
		if ((renderable.getModelWrapper() != null) && renderable.getModelWrapper().isCollada() && renderable.getModelWrapper().hasAnimation()) {
			ColladaAnimationHandler.getInstance().addToSynchQue(renderable);
		}
		addGhostMode(renderable);
	}

	public void renderableMoved(final CellRenderable renderable) {
		if (Options.USE_DEV_DEBUG && logger.isLoggable(Level.FINEST)) {
			logger.entering(getClass().getName(), "renderableMoved");
		}
		final Cell cell = findCell(renderable.getXPos(), renderable.getYPos(), renderable.getLayer());
		// Moves the renderable only when its position now maps to a different cell, which may be
		// limbo. It assumes the renderable is already in a cell.
		if (cell != renderable.cell) {
			renderable.cell.removeRenderable(renderable);
			cell.addRenderable(renderable);
		}
	}

	public void removeRenderable(final CellRenderable renderable, final boolean removeEffects) {
		renderable.removed(removeEffects);
		// Drops any pending add and queues a tick removal even for renderables that never ticked;
		// removing an absent element from tickRenderables does nothing.
		tickRenderablesAdd.remove(renderable);
		tickRenderablesRemove.add(renderable);
		if (renderable.cell == null) {
			if (Options.USE_DEV_DEBUG && logger.isLoggable(Level.FINEST)) {
				logger.finest("Can't remove renderable " + renderable + ", as it's not in a cell");
			}
		} else {
			if (Options.USE_DEV_DEBUG && logger.isLoggable(Level.FINER) && "com.torrodex.client.GroundItemRenderable".equals(renderable.getClass().getName())) {
				logger.finer("Removing " + renderable + " from cell " + renderable.cell);
			}
			if ((renderable.getModelWrapper() != null) && renderable.getModelWrapper().isCollada() && renderable.getModelWrapper().hasAnimation()) {
				ColladaAnimationHandler.getInstance().addToRemoveSynchQue(renderable);
			}
			renderable.cell.removeRenderable(renderable);
		}
	}

	public void updateRenderable(final CellRenderable renderable) {
		// Re-queues animation sync and, for ticking renderables, another tick addition, so it can
		// be called after a renderable's model or tick needs change.
		if ((renderable.getModelWrapper() != null) && renderable.getModelWrapper().isCollada() && renderable.getModelWrapper().hasAnimation()) {
			ColladaAnimationHandler.getInstance().addToSynchQue(renderable);
		}
		if (renderable.wantsGameTicks()) {
			synchronized (tickRenderablesAdd) {
				tickRenderablesAdd.add(renderable);
			}
		}
	}

	public void updatePos() {
		// Example: player x 130 m gives floor(130 / 64) = 2, and x -10 m gives floor(-0.16) = -1.
		final int newXPos = WMath.floor(world.getPlayerPosX() / METERS_PER_CELL);
		final int newYPos = WMath.floor(world.getPlayerPosY() / METERS_PER_CELL);

		if ((newXPos != xPos) || (newYPos != yPos)) {
			setPos(newXPos, newYPos);
		}

		for (int x = 0; x < CELL_GRID; x++) {
			for (int y = 0; y < CELL_GRID; y++) {
				// Slot index x maps to offset x - 8, so the window spans cells xPos-8 through
				// xPos+7. For example, slot 10 is cell xPos+2 at distance 2 and is not close.
				final int xd = x - (CELL_GRID / 2);
				final int yd = y - (CELL_GRID / 2);
				final boolean isClose = everythingIsClose || ((xd >= -closeRadius) && (xd <= closeRadius) && (yd >= -closeRadius) && (yd <= closeRadius));
				final int distance = Math.max(Math.abs(xd), Math.abs(yd));
				final int xCellPos = xPos + xd;
				final int yCellPos = yPos + yd;
				// Masking the absolute cell position finds the slot that setPos filled for it, so
				// each cell gets the distance of its own position.
				final Cell surfaceCell = getSurfaceCell(xCellPos, yCellPos);
				surfaceCell.setDistance(distance, isClose);
				final Cell caveCell = getCaveCell(xCellPos, yCellPos);
				caveCell.setDistance(distance, isClose);
			}
		}
	}

	public void renderSoftShadows(final Queue queue, final boolean renderStatic, final boolean renderDynamic) {
		for (int idx = 0; idx < CELL_COUNT; idx++) {
			surfaceSorted[idx].renderSoftShadows(queue, renderStatic, renderDynamic);
		}
	}

	public void binocularsToggled(final boolean enabled) {
		// Re-running setPos at the same position reruns updatePos, which now marks every cell
		// close, and then re-sorts and ticks.
		everythingIsClose = enabled;
		setPos(xPos, yPos);
	}

	/**
	 * Synchronized so that two position changes cannot interleave their use of the scratch grids
	 * and sorted arrays.
	 */
	private synchronized void setPos(final int newPosX, final int newPosY) {
		// Find what moved, in cells
		final int dx = newPosX - xPos;
		final int dy = newPosY - yPos;

		xPos = newPosX;
		yPos = newPosY;

		// Calculate which cells can be brought back into use due to the move
		final int halfGrid = CELL_GRID / 2;
		// Example: player cell 5 gives a window from -3 to 12 inclusive; lastCellX is exclusive at
		// 13.
		final int firstCellX = xPos - halfGrid;
		final int lastCellX = firstCellX + CELL_GRID;
		final int firstCellY = yPos - halfGrid;
		final int lastCellY = firstCellY + CELL_GRID;

		// All cells outside this range need reassigning to a new position
		int surfaceReassignCount = 0;
		int caveReassignCount = 0;

		for (int x = 0; x < CELL_GRID; x++) {
			for (int y = 0; y < CELL_GRID; y++) {
				surfaceCellsArrange[x][y] = null;
				caveCellsArrange[x][y] = null;
			}
		}

		for (int x = 0; x < CELL_GRID; x++) {
			for (int y = 0; y < CELL_GRID; y++) {
				final SurfaceCell surfaceCell = surfaceCells[x][y];
				final int surfaceX = surfaceCell.getXPos();
				final int surfaceY = surfaceCell.getYPos();
				// A cell whose position is still inside the window keeps its slot. If a second
				// cell already claims that slot, this one goes to the pool instead.
				if ((surfaceX >= firstCellX) && (surfaceX < lastCellX) && (surfaceY >= firstCellY) && (surfaceY < lastCellY)) {
					if (surfaceCellsArrange[surfaceX & CELL_MASK][surfaceY & CELL_MASK] != null) {
						surfaceSorted[surfaceReassignCount++] = surfaceCell;
					} else {
						surfaceCellsArrange[surfaceX & CELL_MASK][surfaceY & CELL_MASK] = surfaceCell;
					}
				} else {
					// A cell that left the window goes into the pool at the front of
					// surfaceSorted.
					surfaceSorted[surfaceReassignCount++] = surfaceCell;
				}
				final CaveCell caveCell = caveCells[x][y];
				final int caveX = caveCell.getXPos();
				final int caveY = caveCell.getYPos();
				if ((caveX >= firstCellX) && (caveX < lastCellX) && (caveY >= firstCellY) && (caveY < lastCellY)) {
					if (caveCellsArrange[caveX & CELL_MASK][caveY & CELL_MASK] != null) {
						caveSorted[caveReassignCount++] = caveCell;
					} else {
						caveCellsArrange[caveX & CELL_MASK][caveY & CELL_MASK] = caveCell;
					}
				} else {
					caveSorted[caveReassignCount++] = caveCell;
				}
			}
		}

		// Walks every cell position in the new window. There are 256 positions and 256 cells, and
		// each kept cell fills exactly one slot, so the pool always holds exactly enough cells for
		// the empty slots.
		for (int xpos = firstCellX; xpos < lastCellX; xpos++) {
			for (int ypos = firstCellY; ypos < lastCellY; ypos++) {
				final int x = xpos & CELL_MASK;
				final int y = ypos & CELL_MASK;

				if (surfaceCellsArrange[x][y] == null) {
					// Pops a pooled cell from the end of the pool and reassigns it to this
					// position. Example: moving from cell 0 to 1 frees the column at x -8, which
					// masks to slot 8, and that same slot is refilled for new x 8.
					surfaceCells[x][y] = surfaceSorted[--surfaceReassignCount];
					surfaceCells[x][y].reassignTo(xpos, ypos, limbo);
				} else {
					surfaceCells[x][y] = surfaceCellsArrange[x][y];
				}
				if (caveCellsArrange[x][y] == null) {
					caveCells[x][y] = caveSorted[--caveReassignCount];
					caveCells[x][y].reassignTo(xpos, ypos, limbo);
				} else {
					caveCells[x][y] = caveCellsArrange[x][y];
				}
			}
		}

		int cellCount = 0;

		// Rebuilds both sorted arrays from the final grids, overwriting the pool entries.
		for (int x = 0; x < CELL_GRID; x++) {
			for (int y = 0; y < CELL_GRID; y++) {
				surfaceSorted[cellCount] = surfaceCells[x][y];
				caveSorted[cellCount] = caveCells[x][y];
				cellCount++;
			}
		}

		// Runs only after every slot holds its final cell and both sorted arrays are complete.
		limbo.dump(this);
		// Sorted by the distance values that updatePos() sets just before. tick() below updates
		// those distances again but does not sort again.
		updatePos();
		Arrays.sort(surfaceSorted, cellComparator);
		Arrays.sort(caveSorted, cellComparator);
		tick();
	}

	public Cell findCell(final float x, final float y, final int layer) {
		// Example: x 100 m, y -70 m gives cell (1, -2), slot (1, 14).
		final int xCellPos = WMath.floor(x / METERS_PER_CELL);
		final int yCellPos = WMath.floor(y / METERS_PER_CELL);

		// Layer 0 and above uses the surface grid, and any negative layer uses the cave grid.
		if (layer >= 0) {
			final Cell potentialCell = getSurfaceCell(xCellPos, yCellPos);
			if (potentialCell.isAt(xCellPos, yCellPos)) {
				return potentialCell;
			}
		} else {
			final Cell potentialCell = getCaveCell(xCellPos, yCellPos);
			if (potentialCell.isAt(xCellPos, yCellPos)) {
				return potentialCell;
			}
		}
		return limbo;
	}

	public Cell findCellFromTile(final int tilex, final int tiley, final int layer) {
		// A tile is 4 metres, so tile 20 is at 80 m and falls in cell floor(80 / 64) = 1.
		return findCell(tilex * 4, tiley * 4, layer);
	}

	public void setAllDirty() {
		for (int idx = 0; idx < CELL_COUNT; idx++) {
			surfaceSorted[idx].setDirty(true);
			caveSorted[idx].setDirty(true);
		}
	}

	public void playerMoved() {
		// Below 0.2 speed every call sets the flag. Faster movement sets it only on every sixth
		// call, when the counter passes 5.
		if (world.getPlayer().getSpeed() < 0.2d) {
			playerPositionChanged = true;
			playerPositionChanges = 0;
		} else {
			playerPositionChanges++;
			if (playerPositionChanges > 5) {
				playerPositionChanges = 0;
				playerPositionChanged = true;
			}
		}
	}

	@Override
	public void terrainUpdated(final int x0, final int y0, final int x1, final int y1, final boolean heightsChanged, final boolean rowsReceived) {
		for (int idx = 0; idx < CELL_COUNT; idx++) {
			surfaceSorted[idx].terrainUpdated(x0, y0, x1, y1, heightsChanged);
		}
		// Every surface cell receives the changed rectangle and decides for itself whether it is
		// affected. The received flag is then passed on to the player.
		world.getPlayer().setAwaitingTiles(rowsReceived);
	}

	@Override
	public void caveChanged(final int x0, final int y0, final int x1, final int y1, final boolean heightsChanged) {
		for (int idx = 0; idx < CELL_COUNT; idx++) {
			caveSorted[idx].terrainUpdated(x0, y0, x1, y1, heightsChanged);
		}
	}

	public void pick(final Queue queue) {
		final Frustum frustum = queue.getFrustum();

		if (frustum.surfaceVisible) {
			// The first hit name pushed is the layer, 0 for surface and 1 for caves, which
			// getPickedObject reads back first.
			ColorPicker.pushName(0);
			for (int idx = 0; idx < CELL_COUNT; idx++) {
				surfaceSorted[idx].pick(queue);
			}
			ColorPicker.popName();
		}
		if (frustum.cavesVisible) {
			ColorPicker.pushName(1);
			for (int idx = 0; idx < CELL_COUNT; idx++) {
				caveSorted[idx].pick(queue);
			}
			ColorPicker.popName();
		}
	}

	public PickableUnit getPickedObject(final HitNamesData hitNames) {
		// Reads names in the order layer, x, y. Any layer other than 0 is treated as caves, and x
		// and y are masked to a slot.
		final int layer = hitNames.next();
		final int x = hitNames.next();
		final int y = hitNames.next();
		if (layer == 0) {
			return getSurfaceCell(x, y).getPickedObject(hitNames);
		} else {
			return getCaveCell(x, y).getPickedObject(hitNames);
		}
	}

	public void tick() {
		// Positions and distances are refreshed before cells tick, so cells see the current close
		// flags.
		updatePos();
		for (int idx = 0; idx < CELL_COUNT; idx++) {
			surfaceSorted[idx].tick();
			caveSorted[idx].tick();
		}
		// A one-shot request from setAllPlayersInGhostMode that applies only to players already
		// ticking, and is then cleared.
		if (ghostModeAll) {
			for (final CellRenderable renderable : tickRenderables) {
				if (renderable instanceof PlayerCellRenderable) {
					ghostModePlayer((PlayerCellRenderable) renderable);
				}
			}
			ghostModeAll = false;
		}
		// Cleanup runs before the removal list is applied, so renderables it queues stop ticking
		// in this same tick.
		if (cleanupPending && world.getWurmTime() > cleanupTime) {
			cleanupPending = false;
			doCleanup();
		}
		// Removals are applied before additions, so a renderable removed and re-added since the
		// last tick stays in the list.
		for (final CellRenderable ticker : tickRenderablesRemove) {
			tickRenderables.remove(ticker);
		}
		tickRenderablesRemove.clear();
		for (final CellRenderable ticker : tickRenderablesAdd) {
			if (ghostMode && ticker instanceof PlayerCellRenderable) {
				ghostModePlayer((PlayerCellRenderable) ticker);
			}
			tickRenderables.add(ticker);
		}
		tickRenderablesAdd.clear();
		for (final CellRenderable ticker : tickRenderables) {
			ticker.gameTick();
		}
		final SeasonManager seasonManager = world.getSeasonManager();
		// Load the seasonal tree and bush textures once the season is known
		if ((TreePosition.treeTexture == null) && seasonManager.isInitialized()) {
			final String seasonApp = seasonManager.getSeasonAppendix();
			// The texture name gets the season appendix, and the load is attempted only while the
			// static field is null.
			TreePosition.treeTexture = ResourceTextureLoader.getTexture("img.terrain.treemap" + seasonApp);
		}
		if ((TreePosition.bushTexture == null) && seasonManager.isInitialized()) {
			final String seasonApp = seasonManager.getSeasonAppendix();
			TreePosition.bushTexture = ResourceTextureLoader.getTexture("img.terrain.bushmap" + seasonApp);
		}
	}

	public void tickAnimations() {
		for (final CellRenderable ticker : tickRenderables) {
			ticker.animTick();
		}
	}

	public void prepareRender() {
		for (final SurfaceCell cell : surfaceSorted) {
			cell.prepareRender();
			// Only surface cells take part in occlusion culling; cave cells are only prepared.
			if (cell.wantsOcclusionCulling()) {
				cell.performOcclusionCheck();
			}
		}
		for (final CaveCell cell : caveSorted) {
			cell.prepareRender();
		}
	}

	public void addStructure(final StructureData structure) {
		if (structure.wantsGameTicks()) {
			synchronized (tickRenderablesAdd) {
				tickRenderablesAdd.add(structure);
			}
		}
		final Cell cell = findCell(structure.getXPos(), structure.getYPos(), structure.getLayer());
		cell.addStructure(structure);
	}

	public void removeStructure(final StructureData structure) {
		if (structure == null) {
			return;
		}
		if (structure.wantsGameTicks()) {
			tickRenderables.remove(structure);
		}
		if (structure.cell != null) {
			structure.cell.removeStructure(structure);
		}
		if ((structure.getModelWrapper() != null) && structure.getModelWrapper().isCollada() && structure.getModelWrapper().hasAnimation()) {
			ColladaAnimationHandler.getInstance().addToRemoveSynchQue(structure);
		}
	}

	public StructureData getStructureAt(final int tilex, final int tiley, final int layer) {
		final Cell cell = findCell(tilex * 4, tiley * 4, layer);
		// Linear scan of the cell's static structures for one on this exact tile. It returns null
		// if none matches, and searches limbo when the tile's cell is not loaded.
		for (final StructureData sd : cell.staticStructures) {
			if ((sd.getTileX() == tilex) && (sd.getTileY() == tiley)) {
				return sd;
			}
		}
		return null;
	}

	public BridgePartData getBridgePartAt(final int tilex, final int tiley, final int layer) {
		Cell cell = findCell(tilex * 4, tiley * 4, layer);
		return cell.getBridgeAtSurfaceAt(tilex, tiley);
	}

	public boolean isHouseAt(final int tilex, final int tiley) {
		final Cell cell = findCell(tilex * 4, tiley * 4, 0);
		return cell.containsHouseAt(tilex, tiley);
	}

	public boolean isHouseFloorAtSurfaceAt(final int tilex, final int tiley) {
		final Cell cell = findCell(tilex * 4, tiley * 4, 0);
		return cell.containsHouseFloorAtSurfaceAt(tilex, tiley);
	}

	public void clear() {
		limbo.clear();
		tickRenderables.clear();
		for (int idx = 0; idx < CELL_COUNT; idx++) {
			surfaceSorted[idx].clear();
			caveSorted[idx].clear();
		}
	}

	private float fastRenderableDist(final CellRenderable renderable) {
		final float xp = world.getPlayerPosX();
		final float yp = world.getPlayerPosY();
		final float xr = renderable.getXPos();
		final float yr = renderable.getYPos();
		// Horizontal Euclidean distance in metres. Example: offsets of 900 and 1200 give 1500,
		// which is not above the cutoff, so that renderable is kept.
		return (float) Math.sqrt(((xp - xr) * (xp - xr)) + ((yp - yr) * (yp - yr)));
	}

	/**
	 * Marks cleanup as pending until 32 units of world time have passed. tick() then clears the
	 * flag and runs doCleanup.
	 */
	public void requestCleanup() {
		final int timeOffset = 32;
		cleanupPending = true;
		cleanupTime = world.getWurmTime() + timeOffset;
	}

	public void doCleanup() {
		synchronized (tickRenderablesRemove) {
			for (final CellRenderable ticker : tickRenderables) {
				// Only ticking renderables that are in limbo or in no cell, more than 1500 m away,
				// and not the player's own body are dropped.
				if (((ticker.cell == null) || (ticker.cell == limbo)) && (fastRenderableDist(ticker) > cleanupCutoff)
						&& (ticker != world.getPlayer().getPlayerBody())) {
					tickRenderablesRemove.add(ticker);
					// Renderables without a cell are only removed from ticking. Those in limbo are
					// also taken out of limbo, using the structure path when they are structures.
					if (ticker.cell == limbo) {
						if (ticker instanceof StructureData) {
							limbo.removeStructure((StructureData) ticker);
						} else {
							limbo.removeRenderable(ticker);
						}
					}
					if ((ticker.getModelWrapper() != null) && ticker.getModelWrapper().isCollada() && ticker.getModelWrapper().hasAnimation()) {
						ColladaAnimationHandler.getInstance().addToRemoveSynchQue(ticker);
					}
				}
			}
		}
		// Limbo's own cleanup runs after the tick list has been examined.
		limbo.doCleanup();
	}

	public void layerChanged(final CellRenderable renderable) {
		if (Options.USE_DEV_DEBUG && logger.isLoggable(Level.FINER)) {
			logger.entering(getClass().getName(), "layerChanged", renderable);
		}
		// Detaches from the old cell before filing by the new layer, since the layer decides
		// whether the surface or cave grid is searched.
		if (renderable.cell != null) {
			renderable.cell.removeRenderable(renderable);
		}
		final Cell cell = findCell(renderable.getXPos(), renderable.getYPos(), renderable.getLayer());
		cell.addRenderable(renderable);
		renderable.layerChanged();
	}

	public void setGhostMode(final boolean ghostMode) {
		this.ghostMode = ghostMode;
	}

	public void setAllPlayersInGhostMode() {
		ghostModeAll = true;
	}

	private void ghostModePlayer(final PlayerCellRenderable renderable) {
		// Applies the same effect arguments as addGhostMode, so players get one ghost appearance
		// whether they are added, ticked or flagged all at once.
		renderable.addEffect((byte) 2, (byte) 0, (byte) 1, (byte) 0, (byte) 0);
	}

	private void addGhostMode(final CellRenderable renderable) {
		if (ghostMode && (renderable != null) && (renderable instanceof PlayerCellRenderable)) {
			((PlayerCellRenderable) renderable).addEffect((byte) 2, (byte) 0, (byte) 1, (byte) 0, (byte) 0);
		}
	}

	public void reloadItemColors() {
		for (final SurfaceCell[] cells : surfaceCells) {
			for (final SurfaceCell cell : cells) {
				// Only surface cells are visited, so cave renderables and limbo keep their current
				// material colours.
				for (final CellRenderable rend : cell.mobileRenderables) {
					if (rend instanceof MobileModelRenderable) {
						((MobileModelRenderable) rend).loadMaterialColor();
					}
				}
			}
		}
	}

	public void refresh() {
		for (int idx = 0; idx < CELL_COUNT; idx++) {
			surfaceSorted[idx].refresh();
			caveSorted[idx].refresh();
			limbo.refresh();
		}
	}
}
