/*
 * Builds, caches and draws the mesh for a single cave tile: floor, ceiling, the walls facing solid
 * neighbours, an optional mine-door cap, and a coarse pick mesh. prepareRender moves the object to
 * a tile and raises dirty flags; rebuild then tessellates through subDivideQuad, getCorner and
 * tesselateQuad into CaveTriangle lists and writes the render list into pooled per-texture vertex
 * segments that render queues. Corners are cached per rebuild in a map keyed from their fractional
 * position, so shared subdivision points become one CaveCorner with one seeded jitter. pick and
 * subPick re-encode the pick and door triangles each call with colours that identify tile and
 * side.
 */
package com.torrodex.client.renderer.cave;

import com.torrodex.client.game.CaveDataBuffer;
import com.torrodex.client.game.NearTerrainDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.Material;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.cell.Cell;
import com.torrodex.client.renderer.cell.Volume;
import com.torrodex.client.renderer.light.LightManager;
import com.torrodex.client.renderer.structures.MineDoorData;
import com.torrodex.client.renderer.terrain.TerrainLod;
import com.torrodex.client.resources.ResourceUrl;
import com.torrodex.client.resources.textures.ResourceTexture;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.ColorPicker;
import com.torrodex.client.util.GLHelper;
import com.torrodex.mesh.Tiles;
import com.torrodex.mesh.Tiles.Tile;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.vecmath.Point2f;
import javax.vecmath.Point3f;
import javax.vecmath.Point4f;

final class CaveTileData {

	/**
	 * Tile coordinates this object currently represents; world units are tile coordinates times 4.
	 */
	private int xTilePos;
	private int yTilePos;
	/**
	 * Light placed at an exit tile's centre; entranceLightDisplayed records whether it is
	 * currently registered with the layer -1 light manager.
	 */
	private CaveEntranceLighting entranceLight;
	private boolean entranceLightDisplayed;

	private final World world;

	private final Volume volume;

	private final NearTerrainDataBuffer nearTerrainBuffer;
	private final CaveDataBuffer caveBuffer;

	/**
	 * dirty forces rebuild and dirtyVolume forces calcVolume on the next prepareRender;
	 * isCaveExitVisible also clears dirtyVolume on demand.
	 */
	private boolean dirty;
	private boolean dirtyVolume;

	private boolean dirtyType;

	/**
	 * Per-rebuild cache of corners keyed by getCorner's id; cleared at the start of each non-solid
	 * rebuild.
	 */
	private final Map<Long, CaveCorner> corners = new HashMap<>();

	private final List<CaveTriangle> renderTriangles = new ArrayList<>();
	/**
	 * Replaced with a fresh list on rebuild rather than cleared, so pick and addTrianglesFor keep
	 * reading a complete list.
	 */
	private List<CaveTriangle> pickTriangles = new ArrayList<>();

	private boolean isCaveExit = false;

	private static final Random random = new Random();

	/**
	 * Corner heights for the current tile: 0 to 3 are floor at up-left, up-right, down-left,
	 * down-right; 4 to 7 are the ceiling (or surface height on exit corners) in the same order.
	 */
	private final float[] heights = new float[8];

	private boolean mineDoorPossible;
	/**
	 * Ceiling fractions saved by tesselate on exit tiles, later used by rebuild as the four
	 * corners of the door quad.
	 */
	private final Point4f[] mineDoorPoints = new Point4f[4];

	List<CaveTriangle> mineDoorTriangles = new ArrayList<>();

	private final VertexBuffer vboPick;
	private int numPickVertex = 0;

	private static MaterialInstance caveMaterial;
	private static MaterialInstance caveDeferredMaterial;

	/**
	 * One pooled vertex buffer holding triangles of a single texture; used counts vertices written
	 * so far.
	 */
	private final class Segment {
		public final VertexBuffer vbo;
		public Texture texture;
		public Texture normalmap;
		public Matrix textureMatrix;
		public int used;

		public Segment(VertexBuffer vbo, Texture texture, Matrix textureMatrix) {
			this.vbo = vbo;
			this.texture = texture;
			this.textureMatrix = textureMatrix;
			this.used = 0;
		}
	}

	/**
	 * Segments move from segmentsUsed to segmentsStore at each rebuild and are taken back from the
	 * end of segmentsStore by buffer before new ones are allocated.
	 */
	private final List<Segment> segmentsStore = new ArrayList<>();
	private final List<Segment> segmentsUsed = new ArrayList<>();

	static {
		// Materials are only loaded when GLSL is enabled; the deferred variant additionally needs
		// deferred shading, otherwise it stays null.
		if (!Options.useGLSL.disabled()) {
			caveMaterial = Material.load("material.mesh.static").instance();

			if (GLHelper.useDeferredShading()) {
				caveDeferredMaterial = Material.load("material.gbuffer.static").instance();
			}
		}
	}

	CaveTileData(World world) {
		this.world = world;
		this.caveBuffer = world.getCaveBuffer();
		this.nearTerrainBuffer = world.getNearTerrainBuffer();
		this.vboPick = VertexBuffer.create(VertexBuffer.Usage.PICK, 128, true, false, false, true, false, 0, 0, true, false);
		// Sentinel position so the first prepareRender call with any other coordinates counts as a
		// move and triggers a full rebuild.
		this.xTilePos = -9999;
		this.yTilePos = -9999;
		this.volume = new Volume();
		this.dirty = true;
		this.dirtyVolume = true;
	}

	/**
	 * Per-frame entry point; it must run before render or pick so the mesh matches the current
	 * tile and temp types.
	 */
	void prepareRender(int x, int y) {
		if (!isAt(x, y)) {
			xTilePos = x;
			yTilePos = y;
			dirty = true;
			dirtyVolume = true;
			dirtyType = true;
		}

		// A temp-type change forces a rebuild and the flag is cleared here so it is consumed
		// exactly once per change.
		if (caveBuffer.hasTempTypesChanged(x, y)) {
			dirty = true;
			dirtyVolume = true;
			dirtyType = true;
			caveBuffer.setTempTypesChanged(x, y, false);
		}

		Tile thisTile = caveBuffer.getTileType(xTilePos, yTilePos);
		// isCaveExit has to be computed before rebuild, because tesselate reads it to choose
		// between a ceiling and a door quad.
		isCaveExit = thisTile == Tile.TILE_CAVE_EXIT;

		dirtyType = false;

		if (dirty)
			rebuild();

		if (dirtyVolume)
			calcVolume();
	}

	/**
	 * Emits one primitive per used segment, skipping everything when the tile volume is outside
	 * the frustum; draw count is used / 3 triangles.
	 */
	void render(Queue queue, Cell cell) {
		Frustum frustum = queue.getFrustum();

		if (!isVisible(frustum))
			return;

		Primitive prim;
		for (Segment segment : this.segmentsUsed) {
			prim = queue.reservePrimitive();
			prim.setDefaultState();
			prim.index = null;
			prim.vertex = segment.vbo;
			prim.num = segment.used / 3;
			// Faces are drawn two-sided only while the player is below ground (layer under 0) and
			// cannot fly.
			if (this.world.getPlayerLayer() < 0 && !this.world.getServerConnection().canFly())
				prim.twosided = true;
			else
				prim.twosided = false;
			prim.offset = 0;
			prim.type = Primitive.Type.TRIANGLES;
			prim.lightManager = queue.getPrimaryLightManager();
			prim.numSecondaryLights = LightManager.getMaxSecondaryLights(prim.lightManager, 0, null);
			prim.texture[0] = segment.texture;

			// Forward rendering binds the cave noise texture in slot 1, which samples the second
			// texcoord pair written by buffer; deferred rendering instead binds the segment normal
			// map in slot 3.
			if (!queue.isDeferred()) {
				prim.texture[1] = ResourceTextureLoader.getTexture("img.texture.cave.noise");
			} else {
				prim.texture[3] = segment.normalmap;
			}

			prim.texenv[0] = Primitive.TexEnv.MODULATE;
			prim.texenv[1] = Primitive.TexEnv.MODULATE;

			prim.blendmode = Primitive.BlendMode.OPAQUE;

			// Only the deferred queue assigns a material and program; in the forward path the
			// primitive keeps the default state's program.
			MaterialInstance material = queue.isDeferred() ? caveDeferredMaterial : null;

			prim.shininess = 0.4f;
			prim.specular = Color.WHITE;

			if (material != null) {
				prim.program = material.getProgram();
				prim.bindings = material.getProgramBindings(prim.program);
				prim.materialInstance = material;
			}

			queue.queue(prim, null);
		}
	}

	boolean isAt(int x, int y) {
		return (xTilePos == x) && (yTilePos == y);
	}

	private void resetMineDoor() {
		mineDoorPossible = false;
		mineDoorPoints[0] = null;
		mineDoorPoints[1] = null;
		mineDoorPoints[2] = null;
		mineDoorPoints[3] = null;
	}

	/**
	 * Keeps the entrance light registered exactly while the tile is a cave exit without door
	 * triangles. Example: tile (10, 5) puts the light at x 42, z 22, two units above the
	 * interpolated floor there.
	 */
	private void updateEntranceLight() {
		if (this.isCaveExit && this.mineDoorTriangles.isEmpty()) {
			if (this.entranceLight == null) {
				float lx = (this.xTilePos + 0.5f) * 4.0f;
				float lz = (this.yTilePos + 0.5f) * 4.0f;
				float lh = this.caveBuffer.getInterpolatedFloor(lx, lz) + 2f;

				this.entranceLight = new CaveEntranceLighting(this.world, lx, lz, lh);
			}

			if (!this.entranceLightDisplayed) {
				this.world.getLightManager(-1).addLight(this.entranceLight);
				this.entranceLightDisplayed = true;
			}
		} else if (this.entranceLight != null) {
			if (this.entranceLightDisplayed) {
				this.world.getLightManager(-1).removeLight(this.entranceLight);
				this.entranceLightDisplayed = false;
			}

			this.entranceLight = null;
		}
	}

	@SuppressWarnings("null")
	private void rebuild() {
		Tile thisTile = caveBuffer.getTileType(xTilePos, yTilePos);
		ResourceTextureLoader.getTexture(thisTile.getTextureResource()); // Prepare texture to be loaded

		if (!Tiles.isSolidCave(thisTile)) {
			resetMineDoor();

			corners.clear();
			renderTriangles.clear();
			// Recycles every previously used segment into the store before refilling.
			segmentsStore.addAll(segmentsUsed);
			segmentsUsed.clear();

			List<CaveTriangle> newPickTriangles = new ArrayList<>();

			// The render mesh uses Options.caveDetail subdivision; the pick pass uses level 0 plus
			// extra edge strips from addFloorPickTriangles.
			tesselate(renderTriangles, false);
			tesselate(newPickTriangles, true);

			List<CaveTriangle> newDoorTriangles = new ArrayList<>();

			if (mineDoorPossible) {
				Tile surfaceTile = nearTerrainBuffer.getTileType(xTilePos, yTilePos);
				// The door cap is only built for a non-hole surface tile, with the player on layer
				// -1, and where MineDoorData reports no door, using six as its wall side and the
				// surface tile texture.
				if ((surfaceTile != Tile.TILE_HOLE) && (world.getPlayerLayer() == -1) && (!MineDoorData.doorExists(xTilePos, yTilePos))) {
					subDivideQuad(surfaceTile.textureResource, newDoorTriangles, 6, mineDoorPoints[0], mineDoorPoints[2], mineDoorPoints[1], mineDoorPoints[3], 0.0f, 0.0f, 0.0f, 0.0f, Options.caveDetail.value());
				}
			}

			// Normalization runs only after every tessellation pass, including the door quad, has
			// finished adding corners and triangles.
			for (CaveCorner corner : corners.values()) {
				corner.normalize();
			}
			for (CaveTriangle triangle : renderTriangles) {
				triangle.normalize();
			}
			for (CaveTriangle triangle : newPickTriangles) {
				triangle.normalize();
			}
			for (CaveTriangle triangle : newDoorTriangles) {
				triangle.normalize();
			}

			buffer(renderTriangles, null);

			if (!newDoorTriangles.isEmpty()) {
				Matrix textureMatrix = null;
				int entrance = this.caveBuffer.getCaveEntranceBorder(this.xTilePos, this.yTilePos);
				// A non-zero entrance border rotates door texture coordinates by -90 degrees per
				// step; border 2 gives -180 degrees.
				if (entrance != 0) {
					textureMatrix = Matrix.createIdentity();
					textureMatrix.fromTranslationRotation(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, (float) Math.toRadians(-90.0 * entrance));
				}

				buffer(newDoorTriangles, textureMatrix);
			}

			pickTriangles = newPickTriangles;
			mineDoorTriangles = newDoorTriangles;

			// buffer locks each segment it brings into use, so all of them are unlocked here after
			// every triangle has been written.
			for (Segment segment : segmentsUsed) {
				segment.vbo.unlock();
			}
		}

		this.updateEntranceLight();

		dirty = false;
	}

	/**
	 * Builds a bounding box over the tile's four corner samples, padded by a quarter tile on each
	 * horizontal side and one raw unit vertically. Example: xTilePos 10 spans x 39 to 45; raw
	 * floor 20 and ceiling 55 give heights 1.9 to 5.6.
	 */
	private void calcVolume() {
		Tile thisTile = caveBuffer.getTileType(xTilePos, yTilePos);

		if (Tiles.isSolidCave(thisTile)) {
			volume.setEmpty();
		} else {
			short lowest = Short.MAX_VALUE;
			short highest = Short.MIN_VALUE;

			// Visits the corner samples (x, y) through (x + 1, y + 1) that this tile's geometry
			// interpolates between.
			for (int xTile = xTilePos; xTile <= xTilePos + 1; xTile++) {
				for (int yTile = yTilePos; yTile <= yTilePos + 1; yTile++) {
					short f = caveBuffer.getRawFloor(xTile, yTile);
					short c = caveBuffer.getRawCeiling(xTile, yTile);

					if (f < lowest)
						lowest = f;

					if (c > highest)
						highest = c;
				}
			}

			// lowest - 1 and highest + 1 are computed in int, so Short limits cannot overflow.
			volume.set((xTilePos - 0.25f) * 4.0f, (lowest - 1) / 10f,
					(yTilePos - 0.25f) * 4.0f, (xTilePos + 1.25f) * 4.0f, (highest + 1) / 10f,
					(yTilePos + 1.25f) * 4.0f);
		}

		dirtyVolume = false;
	}

	void updateCaveEntrance() {
		setDirty();
	}

	/**
	 * Marks the tile dirty when the inclusive range x0..x1, y0..y1 touches any of its corner
	 * samples; for tile (10, 5), a change at (11, 6) qualifies but (12, 6) does not.
	 */
	void setDirtyIfCovers(int x0, int y0, int x1, int y1) {
		if ((x1 >= xTilePos) && (y1 >= yTilePos) && (x0 <= xTilePos + 1) && (y0 <= yTilePos + 1)) {
			dirty = true;
			dirtyVolume = true;

			// The owning cell is looked up at the tile's world position on layer -1 so its
			// renderables get refreshed too.
			Cell cell = this.world.getCellRenderer().findCell(this.xTilePos * 4, this.yTilePos * 4, -1);
			if (cell != null) {
				cell.setCellRenderablesTouchDirty = true;
			}
		}
	}

	void setDirty() {
		this.dirty = true;
		this.dirtyVolume = true;

		Cell cell = this.world.getCellRenderer().findCell(this.xTilePos * 4, this.yTilePos * 4, -1);
		if (cell != null) {
			cell.setCellRenderablesTouchDirty = true;
		}
	}

	@SuppressWarnings("null")
	private void buffer(List<CaveTriangle> triangles, Matrix textureMatrix) {
		Segment segment = null;
		String lastTexture = "";
		for (CaveTriangle triangle : triangles) {
			if ((segment == null) || (!triangle.texture.equals(lastTexture))) {
				ResourceTexture tritex = ResourceTextureLoader.getTexture(triangle.texture);

				segment = null;
				for (Segment s : segmentsUsed) {
					// Segments are matched by texture identity, so two names resolving to the same
					// ResourceTexture share a segment.
					if ((s.texture == tritex) && (s.used + 3 < s.vbo.getNumVertex())) {
						segment = s;
						break;
					}
				}

				if (segment == null) {
					if (segmentsStore.size() > 0) {
						segment = segmentsStore.get(segmentsStore.size() - 1);
						segmentsStore.remove(segmentsStore.size() - 1);
						// Recycled segments get texture, normal map and fill count reset; the
						// texture matrix passed here is only stored on newly created segments.
						segment.texture = tritex;
						segment.normalmap = null;
						segment.used = 0;

						if (GLHelper.useNormalMaps()) {
							segment.normalmap = getNormalMap(tritex);
						}
					} else {
						segment = new Segment(VertexBuffer.create(VertexBuffer.Usage.CAVE, 512, true, false, true, false, true, 2, 2, true, true), tritex, textureMatrix);

						if (GLHelper.useNormalMaps()) {
							segment.normalmap = getNormalMap(tritex);
						}
					}
					segment.vbo.lock();

					segmentsUsed.add(segment);
				}
				lastTexture = triangle.texture;
			}

			FloatBuffer vertex = segment.vbo.getSystemBuffer();

			// Each vertex is 14 floats: position, normal, RGB colour with alpha 1, texcoords, and
			// the texcoords divided by 4 for the noise texture.
			float noiseDiv = 4f;

			float ox = this.world.getRenderOriginX();
			float oy = this.world.getRenderOriginY();

			// Positions are made relative to the render origin and written with z and y swapped,
			// so mesh height goes into the buffer's second component; normals are swapped the same
			// way.
			vertex.put(triangle.corner0.point.x - ox);
			vertex.put(triangle.corner0.point.z);
			vertex.put(triangle.corner0.point.y - oy);
			vertex.put(triangle.normal0.x);
			vertex.put(triangle.normal0.z);
			vertex.put(triangle.normal0.y);
			vertex.put(triangle.corner0.color.x);
			vertex.put(triangle.corner0.color.y);
			vertex.put(triangle.corner0.color.z);
			vertex.put(1.0f);
			vertex.put(triangle.texCoords0.x);
			vertex.put(triangle.texCoords0.y);
			vertex.put(triangle.texCoords0.x / noiseDiv);
			vertex.put(triangle.texCoords0.y / noiseDiv);

			vertex.put(triangle.corner1.point.x - ox);
			vertex.put(triangle.corner1.point.z);
			vertex.put(triangle.corner1.point.y - oy);
			vertex.put(triangle.normal1.x);
			vertex.put(triangle.normal1.z);
			vertex.put(triangle.normal1.y);
			vertex.put(triangle.corner1.color.x);
			vertex.put(triangle.corner1.color.y);
			vertex.put(triangle.corner1.color.z);
			vertex.put(1.0f);
			vertex.put(triangle.texCoords1.x);
			vertex.put(triangle.texCoords1.y);
			vertex.put(triangle.texCoords1.x / noiseDiv);
			vertex.put(triangle.texCoords1.y / noiseDiv);

			vertex.put(triangle.corner2.point.x - ox);
			vertex.put(triangle.corner2.point.z);
			vertex.put(triangle.corner2.point.y - oy);
			vertex.put(triangle.normal2.x);
			vertex.put(triangle.normal2.z);
			vertex.put(triangle.normal2.y);
			vertex.put(triangle.corner2.color.x);
			vertex.put(triangle.corner2.color.y);
			vertex.put(triangle.corner2.color.z);
			vertex.put(1.0f);
			vertex.put(triangle.texCoords2.x);
			vertex.put(triangle.texCoords2.y);
			vertex.put(triangle.texCoords2.x / noiseDiv);
			vertex.put(triangle.texCoords2.y / noiseDiv);

			segment.used += 3;
			// Drops a segment that cannot hold another triangle, forcing a fresh lookup for the
			// next one.
			if (segment.used + 3 > segment.vbo.getNumVertex()) {
				segment = null;
			}
		}
	}

	/**
	 * Derives the normal map by appending _n before a .dds or .png extension in the file name, so
	 * rock.dds becomes rock_n.dds next to the original; any exception yields null and the segment
	 * goes without a normal map.
	 */
	private Texture getNormalMap(ResourceTexture texture) {
		try {
			String[] spl = texture.getUrl().getFilePath().split("/");
			String filename = spl[spl.length - 1];
			ResourceUrl normalUrl = texture.getUrl().derive(filename.replace(".dds", "_n.dds").replace(".png", "_n.png"));
			Object key = new Object();
			ResourceTextureLoader.prepareTexture(normalUrl, key, true);
			ResourceTexture ntex = ResourceTextureLoader.getPreparedTexture(normalUrl, key);
			return ntex;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Adds two triangles covering a rectangle on the extrapolated floor for the given pick side.
	 * Side 0 is the tile interior inset by 0.2; 8 and 10 are 0.4-wide strips across the north and
	 * south edges, 9 and 11 across west and east; any other value is a 0.4 square around the
	 * north-west corner. For tile (10, 5), side 0 spans x 40.2 to 43.8 and y 20.2 to 23.8.
	 */
	private void addFloorPickTriangles(List<CaveTriangle> triangles, int wallSide) {
		int x = xTilePos;
		int y = yTilePos;

		float PICK_WIDTH = 0.2f;

		float curX = x * 4.0f;
		float curY = y * 4.0f;
		float nextX = (x + 1) * 4.0f;
		float nextY = (y + 1) * 4.0f;

		float x0, y0, x1, y1;
		if (wallSide == 0) {
			x0 = curX + PICK_WIDTH;
			y0 = curY + PICK_WIDTH;
			x1 = nextX - PICK_WIDTH;
			y1 = nextY - PICK_WIDTH;
		} else if (wallSide == 8) {
			x0 = curX + PICK_WIDTH;
			y0 = curY - PICK_WIDTH;
			x1 = nextX - PICK_WIDTH;
			y1 = curY + PICK_WIDTH;
		} else if (wallSide == 10) {
			x0 = curX + PICK_WIDTH;
			y0 = (curY - PICK_WIDTH) + 4.0f;
			x1 = nextX - PICK_WIDTH;
			y1 = (curY + PICK_WIDTH) + 4.0f;
		} else if (wallSide == 9) {
			x0 = curX - PICK_WIDTH;
			y0 = curY + PICK_WIDTH;
			x1 = curX + PICK_WIDTH;
			y1 = nextY - PICK_WIDTH;
		} else if (wallSide == 11) {
			x0 = (curX - PICK_WIDTH) + 4.0f;
			y0 = curY + PICK_WIDTH;
			x1 = (curX + PICK_WIDTH) + 4.0f;
			y1 = nextY - PICK_WIDTH;
		} else {
			x0 = curX - PICK_WIDTH;
			y0 = curY - PICK_WIDTH;
			x1 = curX + PICK_WIDTH;
			y1 = curY + PICK_WIDTH;
		}

		float z0 = caveBuffer.getExtrapolatedFloor(x0, y0, wallSide);
		float z1 = caveBuffer.getExtrapolatedFloor(x1, y0, wallSide);
		float z2 = caveBuffer.getExtrapolatedFloor(x0, y1, wallSide);
		float z3 = caveBuffer.getExtrapolatedFloor(x1, y1, wallSide);

		// c4 and c5 repeat c2 and c1 as separate objects, so the two triangles share no CaveCorner
		// instance and these corners never enter the corner cache.
		CaveCorner c0 = new CaveCorner();
		c0.point = new Point3f(x0, y0, z0);
		CaveCorner c2 = new CaveCorner();
		c2.point = new Point3f(x0, y1, z2);
		CaveCorner c1 = new CaveCorner();
		c1.point = new Point3f(x1, y0, z1);
		CaveCorner c3 = new CaveCorner();
		c3.point = new Point3f(x1, y1, z3);
		CaveCorner c4 = new CaveCorner();
		c4.point = new Point3f(x0, y1, z2);
		CaveCorner c5 = new CaveCorner();
		c5.point = new Point3f(x1, y0, z1);

		Point2f tex = new Point2f();

		// Pick triangles carry no texture and zero texcoords; only their tile and side matter for
		// picking.
		triangles.add(new CaveTriangle("", x, y, wallSide, c1, c0, c2, tex, tex, tex));

		triangles.add(new CaveTriangle("", x, y, wallSide, c4, c3, c5, tex, tex, tex));
	}

	/**
	 * Produces triangles for one tile into the given list. The tile type comes from the extra id
	 * when it is non-zero. Corner heights and noise are sampled first; exit corners take surface
	 * height as ceiling and zero noise. Floor (side 0) or pick strips come next, then a ceiling
	 * (side 1) or saved door points, then walls toward each solid neighbour not on the entrance
	 * border.
	 */
	private void tesselate(List<CaveTriangle> triangles, boolean pick) {
		int x = xTilePos;
		int y = yTilePos;

		Tile tile = caveBuffer.getExtra(x, y) == 0 ? caveBuffer.getTileType(x, y) : Tiles.getTile(caveBuffer.getExtra(x, y));
		if (tile == null) {
			if (Options.USE_DEV_DEBUG)
				System.out.println("Broken cave tile @ (" + x + ", " + y + ")");
			return;
		}

		boolean exitUpLeft = caveBuffer.isOnExitTile(x, y);
		boolean exitUpRight = caveBuffer.isOnExitTile(x + 1, y);
		boolean exitDownLeft = caveBuffer.isOnExitTile(x, y + 1);
		boolean exitDownRight = caveBuffer.isOnExitTile(x + 1, y + 1);

		heights[0] = caveBuffer.getAdjustedFloor(x, y);
		heights[1] = caveBuffer.getAdjustedFloor(x + 1, y);
		heights[2] = caveBuffer.getAdjustedFloor(x, y + 1);
		heights[3] = caveBuffer.getAdjustedFloor(x + 1, y + 1);
		heights[4] = exitUpLeft ? nearTerrainBuffer.getHeight(x, y) : caveBuffer.getAdjustedCeiling(x, y);
		heights[5] = exitUpRight ? nearTerrainBuffer.getHeight(x + 1, y) : caveBuffer.getAdjustedCeiling(x + 1, y);
		heights[6] = exitDownLeft ? nearTerrainBuffer.getHeight(x, y + 1) : caveBuffer.getAdjustedCeiling(x, y + 1);
		heights[7] = exitDownRight ? nearTerrainBuffer.getHeight(x + 1, y + 1) : caveBuffer.getAdjustedCeiling(x + 1, y + 1);

		float noiseUpLeft = exitUpLeft ? 0.0f : caveBuffer.getNoisyTile(x, y);
		float noiseUpRight = exitUpRight ? 0.0f : caveBuffer.getNoisyTile(x + 1, y);
		float noiseDownLeft = exitDownLeft ? 0.0f : caveBuffer.getNoisyTile(x, y + 1);
		float noiseDownRight = exitDownRight ? 0.0f : caveBuffer.getNoisyTile(x + 1, y + 1);

		Point4f floorUpLeft = new Point4f(0.0f, 0.0f, 0.0f, 0.0f);
		Point4f floorUpRight = new Point4f(1.0f, 0.0f, 0.0f, 0.0f);
		Point4f floorDownLeft = new Point4f(0.0f, 1.0f, 0.0f, 0.0f);
		Point4f floorDownRight = new Point4f(1.0f, 1.0f, 0.0f, 0.0f);
		// The fourth component is 0 on exit borders and 1 elsewhere; since getCorner's key ignores
		// z, such a ceiling point resolves to the floor corner already cached at the same x and y.
		Point4f ceilUpLeft = new Point4f(0.0f, 0.0f, 1.0f, caveBuffer.isOnExitBorder(x, y) ? 0.0f : 1.0f);
		Point4f ceilUpRight = new Point4f(1.0f, 0.0f, 1.0f, caveBuffer.isOnExitBorder(x + 1, y) ? 0.0f : 1.0f);
		Point4f ceilDownLeft = new Point4f(0.0f, 1.0f, 1.0f, caveBuffer.isOnExitBorder(x, y + 1) ? 0.0f : 1.0f);
		Point4f ceilDownRight = new Point4f(1.0f, 1.0f, 1.0f, caveBuffer.isOnExitBorder(x + 1, y + 1) ? 0.0f : 1.0f);

		int subDivLevels = pick ? 0 : Options.caveDetail.value();

		if (pick) {
			// Each flag is true when that neighbour is not solid cave.
			boolean hasNorthWall = !Tiles.isSolidCave(caveBuffer.getTileType(xTilePos, yTilePos - 1));
			boolean hasWestWall = !Tiles.isSolidCave(caveBuffer.getTileType(xTilePos - 1, yTilePos));
			boolean hasNorthWestWall = !Tiles.isSolidCave(caveBuffer.getTileType(xTilePos - 1, yTilePos - 1));
			boolean hasSouthWall = !Tiles.isSolidCave(caveBuffer.getTileType(xTilePos, yTilePos + 1));
			boolean hasEastWall = !Tiles.isSolidCave(caveBuffer.getTileType(xTilePos + 1, yTilePos));

			addFloorPickTriangles(triangles, 0);

			// Entrance border values map to sides: 2 north, 3 west, 0 south, 1 east; no pick strip
			// is added along the open entrance side.
			if (caveBuffer.getCaveEntranceBorder(xTilePos, yTilePos) != 2) {
				addFloorPickTriangles(triangles, 8);
			}

			if (caveBuffer.getCaveEntranceBorder(xTilePos, yTilePos) != 3) {
				addFloorPickTriangles(triangles, 9);
			}

			// The south and east strips are only added when that neighbour is solid cave.
			if (!hasSouthWall && (caveBuffer.getCaveEntranceBorder(xTilePos, yTilePos) != 0)) {
				addFloorPickTriangles(triangles, 10);
			}

			if (!hasEastWall && (caveBuffer.getCaveEntranceBorder(xTilePos, yTilePos) != 1)) {
				addFloorPickTriangles(triangles, 11);
			}

			// The corner square (side 7) is added only when the west, north and north-west
			// neighbours are all non-solid.
			if (hasWestWall && hasNorthWall && hasNorthWestWall) {
				addFloorPickTriangles(triangles, 7);
			}
		} else {
			// A temp type overrides the floor texture but not the geometry.
			if (this.caveBuffer.hasTempType(this.xTilePos, this.yTilePos)) {
				Tiles.Tile tempTile = this.caveBuffer.getTileTempType(this.xTilePos, this.yTilePos);
				subDivideQuad(tempTile.textureResource, triangles, 0, floorDownLeft, floorDownRight, floorUpLeft, floorUpRight, noiseDownLeft, noiseDownRight, noiseUpLeft, noiseUpRight, subDivLevels);
			} else {
				subDivideQuad(tile.textureResource, triangles, 0, floorDownLeft, floorDownRight, floorUpLeft, floorUpRight, noiseDownLeft, noiseDownRight, noiseUpLeft, noiseUpRight, subDivLevels);
			}
		}

		// Exit tiles get no ceiling; their ceiling corners are remembered so rebuild can close the
		// opening with a door quad.
		if (!isCaveExit) {
			Tile ceiling = Tile.TILE_CAVE;
			subDivideQuad(ceiling.textureResource, triangles, 1, ceilUpLeft, ceilUpRight, ceilDownLeft, ceilDownRight, noiseUpLeft, noiseUpRight, noiseDownLeft, noiseDownRight, subDivLevels);
		} else {
			mineDoorPossible = true;
			mineDoorPoints[0] = ceilUpRight;
			mineDoorPoints[1] = ceilUpLeft;
			mineDoorPoints[2] = ceilDownRight;
			mineDoorPoints[3] = ceilDownLeft;
		}

		int exitSide = caveBuffer.getCaveEntranceBorder(x, y);

		// Wall sides are 3 for north, 5 for south, 4 for east and 2 for west; each is skipped when
		// the entrance border opens toward that side.
		Tile tileUp = caveBuffer.getTileType(x, y - 1);
		if ((exitSide != 2) && Tiles.isSolidCave(tileUp)) {
			subDivideQuad(tileUp.textureResource, triangles, 3, floorUpLeft, floorUpRight, ceilUpLeft, ceilUpRight, noiseUpLeft, noiseUpRight, noiseUpLeft, noiseUpRight, subDivLevels);
		}

		Tile tileDown = caveBuffer.getTileType(x, y + 1);
		if ((exitSide != 0) && Tiles.isSolidCave(tileDown)) {
			subDivideQuad(tileDown.textureResource, triangles, 5, floorDownRight, floorDownLeft, ceilDownRight, ceilDownLeft, noiseDownRight, noiseDownLeft, noiseDownRight, noiseDownLeft, subDivLevels);
		}

		Tile tileRight = caveBuffer.getTileType(x + 1, y);
		if ((exitSide != 1) && Tiles.isSolidCave(tileRight)) {
			subDivideQuad(tileRight.textureResource, triangles, 4, floorUpRight, floorDownRight, ceilUpRight, ceilDownRight, noiseUpRight, noiseDownRight, noiseUpRight, noiseDownRight, subDivLevels);
		}

		Tile tileLeft = caveBuffer.getTileType(x - 1, y);
		if ((exitSide != 3) && Tiles.isSolidCave(tileLeft)) {
			subDivideQuad(tileLeft.textureResource, triangles, 2, floorDownLeft, floorUpLeft, ceilDownLeft, ceilUpLeft, noiseDownLeft, noiseUpLeft, noiseDownLeft, noiseUpLeft, subDivLevels);
		}
	}

	/**
	 * Averages all four components, so the exit-border flag in w is averaged along with the
	 * position.
	 */
	private Point4f midway(Point4f point0, Point4f point1) {
		return new Point4f((point0.x + point1.x) / 2.0f, (point0.y + point1.y) / 2.0f, (point0.z + point1.z) / 2.0f, (point0.w + point1.w) / 2.0f);
	}

	/**
	 * Returns the cached corner for a fractional tile point or creates it. The key mixes x, y and
	 * w scaled by fixed constants; z is not part of it. The RNG is seeded with the key, so a point
	 * gets the same jitter and colour on every rebuild.
	 */
	private CaveCorner getCorner(Point4f fractions, float rawNoise) {
		long id = (long) ((xTilePos + fractions.x) * 3.129741E06f) + (long) ((yTilePos + fractions.y) * 3.1297325E10f) + (long) (fractions.w * 3.129783E11f);
		CaveCorner corner = corners.get(id);

		if (corner == null) {
			corner = new CaveCorner();
			corners.put(id, corner);

			corner.point = getInterpolatedPoint(fractions);
			corner.rawPoint = fractions;

			random.setSeed(id);

			float noise;
			// The eight cube corners, with every fraction 0 or 1, get no jitter and keep their
			// exact interpolated position.
			if ((((fractions.x == 0.0f) || (fractions.x == 1.0f)) && ((fractions.y == 0.0f) || (fractions.y == 1.0f)) && ((fractions.z == 0.0f) || (fractions.z == 1.0f))))
				noise = 0.0f;
			else
				noise = rawNoise;

			if (noise != 0.0f) {
				corner.point.add(new Point3f((float) random.nextGaussian() * noise * 0.25f, (float) random.nextGaussian() * noise * 0.25f, (float) random.nextGaussian() * noise * 0.25f));

				corner.normal.add(new Point3f((float) random.nextGaussian() * 0.2f, (float) random.nextGaussian() * 0.2f, (float) random.nextGaussian() * 0.2f));
			}

			// Corners are clamped so they never rise above the height TerrainLod reports for the
			// scaled position.
			float surfaceHeight = TerrainLod.getHeight2(world, nearTerrainBuffer, (int) (corner.point.x * 4f), (int) (corner.point.y * 4f), null);

			if (corner.point.z > surfaceHeight) {
				if (Options.USE_DEV_DEBUG) {
				}
				corner.point.z = surfaceHeight;
			}

			// Brightness lies in 0.65 to 0.95 with each channel up to 0.05 higher; below height 0
			// the channels are divided so deeper points get darker, red fastest. At z -1, red is
			// divided by 1.7, green by 1.55 and blue by 1.5.
			float br = random.nextFloat() * 0.3f + 0.65f;

			float r = random.nextFloat() * 0.05f + br;
			float g = random.nextFloat() * 0.05f + br;
			float b = random.nextFloat() * 0.05f + br;

			if (corner.point.z < 0.0f) {
				r /= 1.0f - corner.point.z * 0.7f;
				g /= 1.0f - corner.point.z * 0.55f;
				b /= 1.0f - corner.point.z * 0.5f;
			}

			corner.color.set(r, g, b);
		}

		return corner;
	}

	/**
	 * Converts fractions to world position. Fractional z means a wall point, interpolated on the
	 * north/south or west/east face; z of 0 or 1 interpolates the floor or ceiling heights.
	 * Example: fractions (0.5, 0, 0) give the average of heights 0 and 1.
	 */
	private Point3f getInterpolatedPoint(Point4f fractions) {
		float cx = (xTilePos + fractions.x) * 4.0f;
		float cy = (yTilePos + fractions.y) * 4.0f;
		float cz;

		if ((fractions.z != 0.0f) && (fractions.z != 1.0f)) {
			if ((fractions.y != 0.0f) && (fractions.y != 1.0f)) {
				int x = fractions.x == 0.0f ? 0 : 1;
				cz = getInterpolatedHeight(fractions.y, fractions.z, x + 0, x + 2, x + 4, x + 6);
			} else {
				int y = fractions.y == 0.0f ? 0 : 2;
				cz = getInterpolatedHeight(fractions.x, fractions.z, y + 0, y + 1, y + 4, y + 5);
			}
		} else {
			int z = fractions.z == 0.0f ? 0 : 4;
			cz = getInterpolatedHeight(fractions.x, fractions.y, z + 0, z + 1, z + 2, z + 3);
		}

		return new Point3f(cx, cy, cz);
	}

	/**
	 * Bilinear blend of four heights entries; i0 is weighted at (0,0), i1 at (1,0), i2 at (0,1),
	 * i3 at (1,1).
	 */
	private float getInterpolatedHeight(float dx, float dy, int i0, int i1, int i2, int i3) {
		return heights[i0] * (1.0f - dx) * (1.0f - dy) + heights[i1] * dx * (1.0f - dy) + heights[i2] * (1.0f - dx) * dy + heights[i3] * dx * dy;
	}

	/**
	 * Recursively splits a quad into four per level, averaging points and noise at edge midpoints
	 * and centre; level 0 resolves corners and emits up to two triangles. caveDetail 2 yields 16
	 * leaf quads and at most 32 triangles, with shared midpoints reused through the corner cache.
	 */
	private void subDivideQuad(String texture, List<CaveTriangle> triangles, int wallSide, Point4f pointUpLeft, Point4f pointUpRight, Point4f pointDownLeft, Point4f pointDownRight, float noiseUpLeft, float noiseUpRight, float noiseDownLeft, float noiseDownRight, int levels) {
		if (levels == 0) {
			CaveCorner cornerUpLeft = getCorner(pointUpLeft, noiseUpLeft);
			CaveCorner cornerUpRight = getCorner(pointUpRight, noiseUpRight);
			CaveCorner cornerDownLeft = getCorner(pointDownLeft, noiseDownLeft);
			CaveCorner cornerDownRight = getCorner(pointDownRight, noiseDownRight);

			tesselateQuad(texture, triangles, wallSide, cornerUpLeft, cornerUpRight, cornerDownLeft, cornerDownRight);
		} else {
			float noiseUp = (noiseUpLeft + noiseUpRight) / 2.0f;
			float noiseDown = (noiseDownLeft + noiseDownRight) / 2.0f;
			float noiseLeft = (noiseUpLeft + noiseDownLeft) / 2.0f;
			float noiseRight = (noiseUpRight + noiseDownRight) / 2.0f;
			float noiseMiddle = (noiseUp + noiseDown) / 2.0f;

			Point4f pointUp = midway(pointUpLeft, pointUpRight);
			Point4f pointDown = midway(pointDownLeft, pointDownRight);
			Point4f pointLeft = midway(pointUpLeft, pointDownLeft);
			Point4f pointRight = midway(pointUpRight, pointDownRight);
			Point4f pointMiddle = midway(pointUp, pointDown);

			subDivideQuad(texture, triangles, wallSide, pointUpLeft, pointUp, pointLeft, pointMiddle, noiseUpLeft, noiseUp, noiseLeft, noiseMiddle, levels - 1);
			subDivideQuad(texture, triangles, wallSide, pointUp, pointUpRight, pointMiddle, pointRight, noiseUp, noiseUpRight, noiseMiddle, noiseRight, levels - 1);
			subDivideQuad(texture, triangles, wallSide, pointLeft, pointMiddle, pointDownLeft, pointDown, noiseLeft, noiseMiddle, noiseDownLeft, noiseDown, levels - 1);
			subDivideQuad(texture, triangles, wallSide, pointMiddle, pointRight, pointDown, pointDownRight, noiseMiddle, noiseRight, noiseDown, noiseDownRight, levels - 1);
		}
	}

	private void tesselateQuad(String texture, List<CaveTriangle> triangles, int wallSide, CaveCorner corner0, CaveCorner corner1, CaveCorner corner2, CaveCorner corner3) {
		Point2f texCoord0;
		Point2f texCoord1;
		Point2f texCoord2;
		Point2f texCoord3;

		float ox = this.world.getRenderOriginX();
		float oy = this.world.getRenderOriginY();
		float tox = ox / 4.0f;
		float toy = oy / 4.0f;

		// Floor, ceiling and door use world x and y; walls use the horizontal axis along the wall
		// and the height. North (3) and east (4) negate that axis, so texture direction flips
		// compared with south and west.
		switch (wallSide) {
		default:
			texCoord0 = new Point2f(corner0.point.x / 4.0f - tox, corner0.point.y / 4.0f - toy);
			texCoord1 = new Point2f(corner1.point.x / 4.0f - tox, corner1.point.y / 4.0f - toy);
			texCoord2 = new Point2f(corner2.point.x / 4.0f - tox, corner2.point.y / 4.0f - toy);
			texCoord3 = new Point2f(corner3.point.x / 4.0f - tox, corner3.point.y / 4.0f - toy);
			break;
		case 3:
			texCoord0 = new Point2f(-corner0.point.x / 4.0f + tox, corner0.point.z / 4.0f);
			texCoord1 = new Point2f(-corner1.point.x / 4.0f + tox, corner1.point.z / 4.0f);
			texCoord2 = new Point2f(-corner2.point.x / 4.0f + tox, corner2.point.z / 4.0f);
			texCoord3 = new Point2f(-corner3.point.x / 4.0f + tox, corner3.point.z / 4.0f);
			break;
		case 4:
			texCoord0 = new Point2f(-corner0.point.y / 4.0f + toy, corner0.point.z / 4.0f);
			texCoord1 = new Point2f(-corner1.point.y / 4.0f + toy, corner1.point.z / 4.0f);
			texCoord2 = new Point2f(-corner2.point.y / 4.0f + toy, corner2.point.z / 4.0f);
			texCoord3 = new Point2f(-corner3.point.y / 4.0f + toy, corner3.point.z / 4.0f);
			break;
		case 2:
			texCoord0 = new Point2f(corner0.point.y / 4.0f - toy, corner0.point.z / 4.0f);
			texCoord1 = new Point2f(corner1.point.y / 4.0f - toy, corner1.point.z / 4.0f);
			texCoord2 = new Point2f(corner2.point.y / 4.0f - toy, corner2.point.z / 4.0f);
			texCoord3 = new Point2f(corner3.point.y / 4.0f - toy, corner3.point.z / 4.0f);
			break;
		case 5:
			texCoord0 = new Point2f(corner0.point.x / 4.0f - tox, corner0.point.z / 4.0f);
			texCoord1 = new Point2f(corner1.point.x / 4.0f - tox, corner1.point.z / 4.0f);
			texCoord2 = new Point2f(corner2.point.x / 4.0f - tox, corner2.point.z / 4.0f);
			texCoord3 = new Point2f(corner3.point.x / 4.0f - tox, corner3.point.z / 4.0f);
			break;
		}

		// Each triangle is dropped when its checked edge is 0.01 or shorter, which removes the
		// collapsed halves of quads whose ceiling met the floor.
		if (corner0.point.distance(corner2.point) > 0.01f) {
			triangles.add(new CaveTriangle(texture, xTilePos, yTilePos, wallSide, corner0, corner3, corner2, texCoord0, texCoord3, texCoord2));
		}

		if (corner1.point.distance(corner3.point) > 0.01f) {
			triangles.add(new CaveTriangle(texture, xTilePos, yTilePos, wallSide, corner0, corner1, corner3, texCoord0, texCoord1, texCoord3));
		}
	}

	/**
	 * Rewrites the whole pick buffer each call from the current pick and door lists, growing it to
	 * fit 3 vertices per triangle.
	 */
	void pick(Queue queue) {
		List<CaveTriangle> curTriangles = pickTriangles;
		List<CaveTriangle> curDoorTriangles = mineDoorTriangles;

		if (vboPick.getNumVertex() < (curTriangles.size() * 3) + (curDoorTriangles.size() * 3)) {
			vboPick.resize((curTriangles.size() * 3) + (curDoorTriangles.size() * 3));
		}

		numPickVertex = 0;
		// numPickVertex is reset first because both subPick calls add to it.
		FloatBuffer vertex = vboPick.lock();

		subPick(curTriangles, vertex);
		subPick(curDoorTriangles, vertex);

		vboPick.unlock();

		Primitive p = queue.reservePrimitive();
		p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
		p.type = Primitive.Type.TRIANGLES;
		p.num = numPickVertex / 3;
		p.vertex = vboPick;
		p.twosided = true;
		p.index = null;
		queue.queue(p, null);
	}

	/**
	 * Writes 7 floats per vertex: position with the same origin offset and y/z swap as buffer,
	 * then an RGBA colour from ColorPicker after pushing tile x, tile y and side; three pops keep
	 * its name stack balanced.
	 */
	private void subPick(List<CaveTriangle> triangles, FloatBuffer vertex) {
		for (CaveTriangle triangle : triangles) {
			ColorPicker.pushName(triangle.xTile);
			ColorPicker.pushName(triangle.yTile);
			ColorPicker.pushName(triangle.wallSide);
			Color color = ColorPicker.colorCurrent();

			float ox = this.world.getRenderOriginX();
			float oy = this.world.getRenderOriginY();

			vertex.put(triangle.corner0.point.x - ox);
			vertex.put(triangle.corner0.point.z);
			vertex.put(triangle.corner0.point.y - oy);
			vertex.put(color.r);
			vertex.put(color.g);
			vertex.put(color.b);
			vertex.put(color.a);

			vertex.put(triangle.corner1.point.x - ox);
			vertex.put(triangle.corner1.point.z);
			vertex.put(triangle.corner1.point.y - oy);
			vertex.put(color.r);
			vertex.put(color.g);
			vertex.put(color.b);
			vertex.put(color.a);

			vertex.put(triangle.corner2.point.x - ox);
			vertex.put(triangle.corner2.point.z);
			vertex.put(triangle.corner2.point.y - oy);
			vertex.put(color.r);
			vertex.put(color.g);
			vertex.put(color.b);
			vertex.put(color.a);

			ColorPicker.popName();
			ColorPicker.popName();
			ColorPicker.popName();
		}

		numPickVertex += triangles.size() * 3;
	}

	/**
	 * Linear scan that appends every pick triangle matching tile and side to the caller's list.
	 */
	void addTrianglesFor(int x, int y, int wallSide, List<CaveTriangle> triangles) {
		for (int i = 0; i < pickTriangles.size(); i++) {
			CaveTriangle triangle = pickTriangles.get(i);

			if ((triangle.xTile == x) && (triangle.yTile == y) && (triangle.wallSide == wallSide)) {
				triangles.add(triangle);
			}
		}
	}

	boolean isCaveExit() {
		return isCaveExit;
	}

	/**
	 * True only for an exit tile whose surface is a hole or a visible cave door and whose volume,
	 * brought up to date first, lies inside the frustum.
	 */
	boolean isCaveExitVisible(Frustum frustum) {
		if (!isCaveExit) {
			return false;
		}

		Tile tile = world.getNearTerrainBuffer().getTileType(xTilePos, yTilePos);
		if (tile != Tile.TILE_HOLE && !tile.isVisibleCaveDoor()) {
			return false;
		}

		if (dirtyVolume) {
			calcVolume();
		}

		if (!isVisible(frustum)) {
			return false;
		}

		return true;
	}

	/**
	 * occluded is never set, so this returns the same as the single-argument overload.
	 */
	boolean isCaveExitVisible(Frustum frustum, boolean fromOutside) {
		if (!isCaveExitVisible(frustum)) {
			return false;
		}

		boolean occluded = false;

		return !occluded;
	}

	boolean isVisible(Frustum frustum) {
		return volume.isVisible(frustum);
	}

	public void renderCaveExitQuad(boolean fromOutside) {
	}

	public int getX() {
		return xTilePos;
	}

	public int getY() {
		return yTilePos;
	}
}
