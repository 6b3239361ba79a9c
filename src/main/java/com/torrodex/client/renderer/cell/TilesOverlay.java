/*
 * Builds and draws a translucent outline mesh over a set of map tiles, which are kept as parallel
 * arrays of tile x, y, layer, bridge id and floor. The static factories or addTile fill the arrays
 * and set the dirty flag. When the flag is set, prepareRender rebuilds the whole vertex buffer
 * from world heights, and render then queues that buffer as one alpha-blended batch of quads. Each
 * tile gets thin strips along its edges. An edge gets side walls only where the neighbouring tile
 * is not in the set, unless the tile sits on a floor or bridge. The overlay is never culled,
 * picked or animated.
 */
package com.torrodex.client.renderer.cell;

import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.SubPickableUnit;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.model.AnimationData;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.renderer.structures.BridgeData;
import com.torrodex.client.renderer.structures.BridgePartData;
import com.torrodex.client.resources.textures.Texture;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.List;

public class TilesOverlay extends CellRenderable {

	/**
	 * Starts with an empty buffer and the dirty flag set, so the first prepareRender after tiles
	 * are added builds the real mesh.
	 */
	TilesOverlay(float x, float y, float z) {
		tileCount = 0;
		dirty = true;
		setPos(x, y, z);
		setTransparency(true);
		vbo = VertexBuffer.create(VertexBuffer.Usage.EFFECT, 0, true, false, false, false, false, 0, 0, true, true);
	}

	public static TilesOverlay createCircle(int centerX, int centerY, float radius) {
		// Tile coordinates are scaled by 4 world units per tile, the same step the vertex code
		// uses. The loop bounds truncate toward zero and the distance test is strict. Radius 1
		// keeps only the centre tile, while radius 1.5 keeps the full 3 by 3 square, because the
		// corners give 2 < 2.25.
		TilesOverlay tiles = new TilesOverlay(centerX * 4, 0.0F, centerY * 4);
		for (int x = (int) -radius; x <= radius; ++x)
			for (int y = (int) -radius; y <= radius; ++y)
				if (x * x + y * y < radius * radius)
					tiles.addTile(centerX + x, centerY + y, (byte) 0, -10L, (byte) 0);
		return tiles;
	}

	/**
	 * The given arrays are stored, not copied, so later changes by the caller show up at the next
	 * rebuild. xTile and yTile need at least one entry for the position, and every array needs at
	 * least tileCount entries.
	 */
	public static TilesOverlay createFromTiles(int tileCount, int[] xTile, int[] yTile, byte[] layerTile, long[] bridgeTile, byte[] floorTile) {
		TilesOverlay tiles = new TilesOverlay(xTile[0] * 4, 0.0F, yTile[0] * 4);
		tiles.tileCount = tileCount;
		tiles.xTile = xTile;
		tiles.yTile = yTile;
		tiles.layerTile = layerTile;
		tiles.bridgeTile = bridgeTile;
		tiles.floorTile = floorTile;
		tiles.dirty = true;
		return tiles;
	}

	/**
	 * Sizes in world units. With these defaults each strip is thickness wide and offset by off, so
	 * it spans 0.1 either side of the tile's border line, for example x from xPos - 0.1 to xPos +
	 * 0.1. The walls drop depth below the corner heights.
	 */
	private float thickness = 0.2f;
	private float depth = 0.2f;
	private float off = 0.1f;
	/**
	 * Applied only through modelMatrix, as a vertical lift of the whole mesh above the heights it
	 * traces.
	 */
	private float groundDist = 0.25f;
	private Matrix modelMatrix = new Matrix();
	private Color color = new Color(0.0F, 0.9F, 0.0F, 0.5F);
	private int[] xTile = new int[0];
	private int[] yTile = new int[0];
	private byte[] layerTile = new byte[0];
	private long[] bridgeTile = new long[0];
	private byte[] floorTile = new byte[0];
	/**
	 * tileCount, not the array lengths, bounds every loop over tiles.
	 */
	private int tileCount = 0;
	/**
	 * Counts floats, not vertices, written in the last rebuild; render divides it down to quads.
	 */
	private int totalVertices;
	private boolean dirty = false;
	private VertexBuffer vbo;

	/**
	 * Linear scan over all tiles, so the four neighbour checks per tile make a rebuild quadratic
	 * in tile count. Duplicate entries also count as covered.
	 */
	private boolean coversTile(int x, int y) {
		for (int i = 0; i < tileCount; ++i)
			if (x == xTile[i] && y == yTile[i])
				return true;
		return false;
	}

	/**
	 * Grows each array by one copy per call, so adding n tiles this way costs quadratic copying.
	 * The overlay's layer is set from the tile added most recently.
	 */
	public void addTile(int x, int y, byte layer, long bridge, byte floor) {
		xTile = Arrays.copyOf(xTile, xTile.length + 1);
		yTile = Arrays.copyOf(yTile, yTile.length + 1);
		bridgeTile = Arrays.copyOf(bridgeTile, bridgeTile.length + 1);
		layerTile = Arrays.copyOf(layerTile, layerTile.length + 1);
		floorTile = Arrays.copyOf(floorTile, floorTile.length + 1);
		xTile[xTile.length - 1] = x;
		yTile[yTile.length - 1] = y;
		bridgeTile[bridgeTile.length - 1] = bridge;
		layerTile[layerTile.length - 1] = layer;
		floorTile[floorTile.length - 1] = floor;
		tileCount += 1;

		setLayer(layer);
		dirty = true;
	}

	@Override
	public void render(Queue queue) {
		if (!vbo.canRender())
			return;
		// Nothing to draw until a rebuild has run with at least one tile.
		if (tileCount == 0)
			return;
		final Primitive p = queue.reservePrimitive();
		p.copyStateFrom(RenderState.RENDERSTATE_ALPHABLEND);
		p.vertex = vbo;
		p.type = Primitive.Type.QUADS;
		// totalVertices holds floats: three per vertex and four vertices per quad. A lone tile
		// writes 48 main vertices plus 12 for each of its four sides, which is 288 floats and
		// gives 24 quads.
		p.num = (totalVertices / 3) / 4;
		p.index = null;
		p.texture[0] = null;
		p.nolight = true;
		p.twosided = false;
		// Drawn with alpha blending, no lighting, one side only and depth writes on, tinted by the
		// overlay colour, which defaults to (0, 0.9, 0, 0.5).
		p.depthwrite = true;

		p.setColor(color);
		queue.queue(p, modelMatrix);
	}

	public void setColor(Color color) {
		this.color = color;
	}

	/**
	 * Frees the vertex buffer and unregisters the overlay from the cell renderer.
	 */
	public void delete() {
		if (vbo != null)
			vbo.delete();
		CellRenderable.world.getCellRenderer().removeRenderable(this, false);
	}

	@Override
	public void prepareRender() {
		// Rebuilds only after tiles or data changed. An empty overlay keeps its old buffer, and
		// render skips it.
		if (dirty && tileCount != 0) {
			// The matrix holds only the vertical lift; tile positions are written into the
			// vertices relative to the render origin read during this rebuild.
			modelMatrix.fromTranslationRotation(0.0F, groundDist, 0.0F, 0.0F, 0.0F, 0.0F);

			dirty = false;
			// Reserves 500 per tile, while each tile writes at most 288 floats.
			int approxVertices = tileCount * 500;
			if (vbo != null)
				vbo.delete();
			vbo = VertexBuffer.create(VertexBuffer.Usage.EFFECT, approxVertices, true, false, false, false, false, 0, 0, true, true);
			FloatBuffer vertBuffer = vbo.lock();
			totalVertices = 0;
			for (int i = 0; i < tileCount; ++i) {
				int tileX = xTile[i];
				int tileY = yTile[i];

				// Corner heights are h1 at (x+1, y+1), h2 at (x+1, y), h3 at (x, y+1) and h4 at
				// (x, y). Layer 0 reads the near terrain and any other layer reads the cave
				// buffer.
				float h1, h2, h3, h4;
				if (layerTile[i] == 0){
					h1 = CellRenderable.world.getNearTerrainBuffer().getHeight(tileX + 1, tileY + 1);
					h2 = CellRenderable.world.getNearTerrainBuffer().getHeight(tileX + 1, tileY);
					h3 = CellRenderable.world.getNearTerrainBuffer().getHeight(tileX, tileY + 1);
					h4 = CellRenderable.world.getNearTerrainBuffer().getHeight(tileX, tileY);
				}else{
					h1 = CellRenderable.world.getCaveBuffer().getHeight(tileX + 1, tileY + 1);
					h2 = CellRenderable.world.getCaveBuffer().getHeight(tileX + 1, tileY);
					h3 = CellRenderable.world.getCaveBuffer().getHeight(tileX, tileY + 1);
					h4 = CellRenderable.world.getCaveBuffer().getHeight(tileX, tileY);
				}

				// A floor takes precedence over a bridge. The labelled break stops at the first
				// bridge part on this tile, and if the bridge or a matching part is not found, the
				// terrain heights stay.
				adjustments: {
					if (floorTile[i] > 0){
						// 30 * floor is integer maths before the float divide. Floor 1 gives 0.2 +
						// 3.0 = 3.2 added to h1, and all four corners then take that one flat
						// height.
						float floorOffset = (0.2f + ((30 * floorTile[i])/10f));
						h1 += floorOffset;
						h2 = h1;
						h3 = h1;
						h4 = h1;
					} else if (bridgeTile[i] > 0){
						BridgeData bd = (BridgeData) CellRenderable.world.getServerConnection().getServerConnectionListener().getStructures().get(bridgeTile[i]);
						if (bd != null){
							for (BridgePartData bpd : bd.getBridgeParts().values()){
								if (bpd.getTileX() == tileX && bpd.getTileY() == tileY){

									// Real height is divided by 10: a real height of 50 with slope
									// 0.5 gives 5.4 on the raised corners and 4.9 on the others.
									// For directions other than 0 and 4, the slope lifts the +x
									// corners h1 and h2; otherwise it lifts the +y corners h1 and
									// h3.
									float slope = bpd.getSlope();

									if (bpd.getDir() != 0 && bpd.getDir() != 4){
										h1 = (float)  bpd.getRealHeight()/10f + slope - 0.1f;
										h2 = (float)  bpd.getRealHeight()/10f + slope - 0.1f;
										h3 = (float)  bpd.getRealHeight()/10f - 0.1f;
										h4 = (float)  bpd.getRealHeight()/10f - 0.1f;
									} else {
										h1 = (float)  bpd.getRealHeight()/10f + slope - 0.1f;
										h2 = (float)  bpd.getRealHeight()/10f - 0.1f;
										h3 = (float)  bpd.getRealHeight()/10f + slope - 0.1f;
										h4 = (float)  bpd.getRealHeight()/10f - 0.1f;
									}

									break adjustments;
								}
							}
						}
					}
				}



				float ox = CellRenderable.world.getRenderOriginX();
				float oy = CellRenderable.world.getRenderOriginY();
				// xPos and yPos are the tile's far edge. Tile 2 gives 2 * 4 + 4 = 12, so the tile
				// spans 8 to 12 before the origin is subtracted.
				float xPos = ((tileX << 2) + 4) - ox;
				float yPos = ((tileY << 2) + 4) - oy;

				// Each side array holds 12 vertices, or three quads, at one tile edge. The main
				// array holds 48 vertices, or twelve quads, of strips at corner height and walls
				// reaching depth below.
				float[] northVertices = new float[]{
						-off + xPos, h2 - depth, (-4 + off) + yPos,
						(-4 + thickness + off) + xPos, h4 - depth, (-4 + off) + yPos,
						(-4 + thickness + off) + xPos, h4, (-4 + off) + yPos,
						-off + xPos, h2, (-4 + off) + yPos,
						thickness - off + xPos, h2 - depth, (-4 + off) + yPos,
						-off + xPos, h2 - depth, (-4 + off) + yPos,
						-off + xPos, h2, (-4 + off) + yPos,
						thickness - off + xPos, h2, (-4 + off) + yPos,
						(-4 + thickness + off) + xPos, h4 - depth, (-4 + off) + yPos,
						(-4 + off) + xPos, h4 - depth, (-4 + off) + yPos,
						(-4 + off) + xPos, h4, (-4 + off) + yPos,
						(-4 + thickness + off) + xPos, h4, (-4 + off) + yPos
				};

				float[] southVertices = new float[]{
						-off + xPos, h1 - depth, -off + thickness + yPos,
						-off + xPos, h1, -off + thickness + yPos,
						(-4 + thickness + off) + xPos, h3, -off + thickness + yPos,
						(-4 + thickness + off) + xPos, h3 - depth, -off + thickness + yPos,
						thickness - off + xPos, h1 - depth, -off + thickness + yPos,
						thickness - off + xPos, h1, -off + thickness + yPos,
						-off + xPos, h1, -off + thickness + yPos,
						-off + xPos, h1 - depth, -off + thickness + yPos,
						(-4 + off) + xPos, h3 - depth, -off + thickness + yPos,
						thickness + off - 4 + xPos, h3 - depth, -off + thickness + yPos,
						thickness + off - 4 + xPos, h3, -off + thickness + yPos,
						(-4 + off) + xPos, h3, -off + thickness + yPos
				};

				float[] westVertices = new float[]{
						(-4 + off) + xPos, h3 - depth, -off + yPos,
						(-4 + off) + xPos, h3, -off + yPos,
						(-4 + off) + xPos, h4, (-4 + thickness + off) + yPos,
						(-4 + off) + xPos, h4 - depth, (-4 + thickness + off) + yPos,
						(-4 + off) + xPos, h3 - depth, -off + thickness + yPos,
						(-4 + off) + xPos, h3, -off + thickness + yPos,
						(-4 + off) + xPos, h3, -off + yPos,
						(-4 + off) + xPos, h3 - depth, -off + yPos,
						(-4 + off) + xPos, h4 - depth, thickness + off - 4 + yPos,
						(-4 + off) + xPos, h4, thickness + off - 4 + yPos,
						(-4 + off) + xPos, h4, (-4 + off) + yPos,
						(-4 + off) + xPos, h4 - depth, (-4 + off) + yPos
				};

				float[] eastVertices = new float[]{
						thickness - off + xPos, h1 - depth, -off + yPos,
						thickness - off + xPos, h2 - depth, (-4 + thickness + off) + yPos,
						thickness - off + xPos, h2, (-4 + thickness + off) + yPos,
						thickness - off + xPos, h1, -off + yPos,
						thickness - off + xPos, h2 - depth, (-4 + off + thickness) + yPos,
						thickness - off + xPos, h2 - depth, (-4 + off) + yPos,
						thickness - off + xPos, h2, (-4 + off) + yPos,
						thickness - off + xPos, h2, (-4 + off + thickness) + yPos,
						thickness - off + xPos, h1 - depth, -off + thickness + yPos,
						thickness - off + xPos, h1 - depth, -off + yPos,
						thickness - off + xPos, h1, -off + yPos,
						thickness - off + xPos, h1, -off + thickness + yPos

				};

				float[] mainVertices = new float[]{
						-off + xPos, h1, -off + yPos,
						thickness - off + xPos, h1, -off + yPos,
						thickness - off + xPos, h2, (-4 + thickness + off) + yPos,
						-off + xPos, h2, (-4 + thickness + off) + yPos,
						-off + xPos, h1, -off + yPos,
						(-4 + thickness + off) + xPos, h3, -off + yPos,
						(-4 + thickness + off) + xPos, h3, thickness - off + yPos,
						-off + xPos, h1, thickness - off + yPos,
						-off + xPos, h2, off - 4 + yPos,
						(-4 + thickness + off) + xPos, h4, off - 4 + yPos,
						(-4 + thickness + off) + xPos, h4, thickness + off - 4 + yPos,
						-off + xPos, h2, thickness + off - 4 + yPos,
						0 + off - 4 + xPos, h3, -off + yPos,
						thickness + off - 4 + xPos, h3, -off + yPos,
						thickness + off - 4 + xPos, h4, (-4 + thickness + off) + yPos,
						0 + off - 4 + xPos, h4, (-4 + thickness + off) + yPos,
						-off + xPos, h1 - depth, -off + yPos,
						-off + xPos, h1, -off + yPos,
						-off + xPos, h2, (-4 + thickness + off) + yPos,
						-off + xPos, h2 - depth, (-4 + thickness + off) + yPos,
						(-4 + off + thickness) + xPos, h3 - depth, -off + yPos,
						(-4 + off + thickness) + xPos, h4 - depth, (-4 + thickness + off) + yPos,
						(-4 + off + thickness) + xPos, h4, (-4 + thickness + off) + yPos,
						(-4 + off + thickness) + xPos, h3, -off + yPos,
						-off + xPos, h1 - depth, -off + yPos,
						(-4 + thickness + off) + xPos, h3 - depth, -off + yPos,
						(-4 + thickness + off) + xPos, h3, -off + yPos,
						-off + xPos, h1, -off + yPos,
						-off + xPos, h2 - depth, thickness + off - 4 + yPos,
						-off + xPos, h2, thickness + off - 4 + yPos,
						(-4 + thickness + off) + xPos, h4, thickness + off - 4 + yPos,
						(-4 + thickness + off) + xPos, h4 - depth, thickness + off - 4 + yPos,
						-off + xPos, h1, -off + yPos,
						-off + xPos, h1, thickness - off + yPos,
						thickness - off + xPos, h1, thickness - off + yPos,
						thickness - off + xPos, h1, -off + yPos,
						-off + xPos, h2, off - 4 + yPos,
						-off + xPos, h2, thickness + off - 4 + yPos,
						thickness - off + xPos, h2, thickness + off - 4 + yPos,
						thickness - off + xPos, h2, off - 4 + yPos,
						off - 4 + xPos, h4, off - 4 + yPos,
						off - 4 + xPos, h4, thickness + off - 4 + yPos,
						thickness + off - 4 + xPos, h4, thickness + off - 4 + yPos,
						thickness + off - 4 + xPos, h4, off - 4 + yPos,
						off - 4 + xPos, h3, -off + yPos,
						off - 4 + xPos, h3, thickness - off + yPos,
						thickness + off - 4 + xPos, h3, thickness - off + yPos,
						thickness + off - 4 + xPos, h3, -off + yPos,
				};

				vertBuffer.put(mainVertices);
				totalVertices += mainVertices.length;

				// Floor and bridge tiles can sit at heights unlike their neighbours, so all four
				// sides are drawn for them whether or not a neighbour is covered.
				boolean forceOutside = floorTile[i] > 0 || bridgeTile[i] > 0;

				// A side is skipped when the neighbour across it is also in the overlay, so only
				// the outer outline of the set gets these walls. East is +x, west -x, north -y and
				// south +y.
				if (!coversTile(xTile[i] + 1, yTile[i]) || forceOutside){
					vertBuffer.put(eastVertices);
					totalVertices += eastVertices.length;
				}
				if (!coversTile(xTile[i] - 1, yTile[i]) || forceOutside){
					vertBuffer.put(westVertices);
					totalVertices += westVertices.length;
				}
				if (!coversTile(xTile[i], yTile[i] - 1) || forceOutside){
					vertBuffer.put(northVertices);
					totalVertices += northVertices.length;
				}
				if (!coversTile(xTile[i], yTile[i] + 1) || forceOutside){
					vertBuffer.put(southVertices);
					totalVertices += southVertices.length;
				}
			}
			// Flipped before unlock, so the buffer exposes exactly the floats written from
			// position zero through the last tile.
			vertBuffer.flip();
			vbo.unlock();
		}
	}

	@Override
	public boolean targetMatches(int targetMask) {
		return false;
	}

	@Override
	public boolean wantsGameTicks() {
		return true;
	}

	/**
	 * Always reported visible, so the overlay is never frustum-culled.
	 */
	@Override protected boolean isVisible(Frustum frustum) { return true; }

	// empty methods to disable inherited functionality
    @Override
    public void preparePick() {

    }

    @Override
    public String getHoverName() {
        // This and the following overrides return null or 0, so the overlay offers no hover name,
        // icon, sub-picks, animation or model.
        return null;
    }

    @Override
    public Texture getIconTexture() {
        return null;
    }

    @Override
    public short getIconId() {
        return 0;
    }

    @Override
    public List<SubPickableUnit> getSubPickableUnitList() {
        return null;
    }


    @Override
    public AnimationData getAnimation(String id) {
        return null;
    }

    @Override
    public ModelResourceWrapper getModelWrapper() {
        return null;
    }


}
