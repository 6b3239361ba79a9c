/*
 * Draws the colour-coded pick pass. Each frame, execute receives the render queue and opens a
 * ColorPicker session. Under one pushed name per category, the cell renderer, terrain, caves and
 * sky bodies write pickable geometry, and parts of the currently picked item are added last.
 * ColorPicker names form a stack, so every pushName is matched by a popName, and the nested names
 * (category, then tile x, tile y and direction for terrain) identify what was hit. Terrain
 * triangles go into one reused vertex buffer queued as a single primitive, while sky bodies go
 * through their own queue registered with the pipeline. The nested CustomPrimitive classes change
 * GL depth range, colour mask, line width or polygon mode around one primitive and restore the
 * defaults afterwards.
 */
package com.torrodex.client.renderer;

import com.torrodex.client.debug.Debugs;
import com.torrodex.client.game.World;
import com.torrodex.client.job.Job;
import com.torrodex.client.renderer.backend.Pipeline;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.SkyQueue;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.cave.CaveRender;
import com.torrodex.client.renderer.terrain.sky.SkyRenderer;
import com.torrodex.client.util.ColorPicker;
import com.torrodex.mesh.Tiles;

import java.nio.FloatBuffer;

import org.lwjgl.opengl.GL11;

public class PickRenderer
implements Job {
    private final World world;
    private final WorldRender worldRenderer;
    private final CaveRender caveRenderer;
    private final SkyRenderer skyRenderer;
    /**
     * Top-level pick names. execute and pickSubObjects push 0, 1, 2, 3 and 5 as literals, so
     * editing a constant here does not change what is pushed.
     */
    public static final int PICK_CELL = 0;
    public static final int PICK_TILE = 1;
    public static final int PICK_CAVE = 2;
    public static final int PICK_SKY_BODY = 3;
    public static final int PICK_FAKE_TERRAIN = 4;
    public static final int PICK_SUBPICK = 5;
    /**
     * Tile radius around the player. pickTerrain spans xTile-8 to xTile+8 inclusive, which gives
     * the 17 tiles per axis recorded in PICK_TILE_COUNT.
     */
    public static final int TILE_PICK_DISTANCE = 8;
    public static final int PICK_TILE_COUNT = 17;
    /**
     * Reused every frame: pickTerrain locks it, lets TilePicker fill it and queues it as one
     * non-indexed triangle primitive.
     */
    private final VertexBuffer terrainVertex;
    private final Queue skyQueue;
    /**
     * Default state copied into the terrain pick primitive.
     */
    private static final RenderState renderstate = new RenderState();

    public PickRenderer(World world, Pipeline pipeline, WorldRender worldRenderer, CaveRender caveRenderer, SkyRenderer skyRenderer) {
        this.world = world;
        this.worldRenderer = worldRenderer;
        this.caveRenderer = caveRenderer;
        this.skyRenderer = skyRenderer;
        this.skyQueue = new SkyQueue(32);
        this.terrainVertex = VertexBuffer.create(VertexBuffer.Usage.PICK, 110976, true, false, false, true, false, 0, 0, true, false);
        // Registering the sky queue with the pipeline lets sky-body pick primitives come from it
        // instead of the frame queue; execute resets it before each use.
        pipeline.addQueue(20, this.skyQueue);
    }

    @Override
    public void execute(Object arg) {
        // The job argument must be the frame's Queue, and its frustum decides which categories are
        // picked.
        Queue queue = (Queue)arg;
        Frustum frustum = queue.getFrustum();
        Object debugstoken = null;
        // The token returned here is handed back to stopAccumulatorThread at the end of the
        // method.
        debugstoken = Debugs.startAccumulatorThread(Debugs.ACC_RENDER_PICK);
        Debugs.beginDebugTimer(queue.timeDebug);
        // colorBegin and colorEnd bracket every pick draw of the frame, including the sub-object
        // pass.
        ColorPicker.colorBegin();
        ColorPicker.pushName(0);
        this.worldRenderer.getCellRenderer().pick(queue);
        ColorPicker.popName();
        // Terrain and sky are picked only when the surface is visible; caves use their own flag.
        if (frustum.surfaceVisible) {
            ColorPicker.pushName(1);
            this.pickTerrain(queue);
            ColorPicker.popName();
        }
        if (frustum.cavesVisible) {
            ColorPicker.pushName(2);
            this.caveRenderer.pick(queue);
            ColorPicker.popName();
        }
        if (frustum.surfaceVisible) {
            // The sky queue takes the frame's frustum and projection, plus the view matrix with
            // its translation cleared, so sky bodies are placed by camera orientation alone. clear
            // drops the previous frame's primitives before skyRenderer fills the queue.
            this.skyQueue.setFrustum(queue.getFrustum());
            this.skyQueue.setProjectionMatrix(queue.getProjectionMatrix());
            this.skyQueue.setViewMatrix(queue.getViewMatrix()).clearTranslation();
            this.skyQueue.clear();
            ColorPicker.pushName(3);
            this.skyRenderer.pick(this.skyQueue);
            ColorPicker.popName();
        }
        // Runs last, outside any category name, and pushes its own name 5.
        this.pickSubObjects();
        ColorPicker.colorEnd();
        Debugs.endDebugTimer(queue.timeDebug);
        Debugs.stopAccumulatorThread(Debugs.ACC_RENDER_PICK, debugstoken);
    }

    private void pickTerrain(Queue queue) {
        Frustum frustum = queue.getFrustum();
        float xPlayer = this.worldRenderer.getPlayerX();
        float yPlayer = this.worldRenderer.getPlayerY();
        // Tiles are 4 units wide. For example, xPlayer 37.5 gives xTile 9, and the loops then
        // cover tiles 1 to 17. The cast truncates toward zero, so -3.0 gives 0.
        int xTile = (int)(xPlayer / 4.0f);
        int yTile = (int)(yPlayer / 4.0f);
        FloatBuffer vertex = this.terrainVertex.lock();
        int numTriangles = 0;
        for (int x = xTile - 8; x <= xTile + 8; ++x) {
            ColorPicker.pushName(x);
            for (int y = yTile - 8; y <= yTile + 8; ++y) {
                ColorPicker.pushName(y);
                // Heights at the tile's four corners, from (x, y) to (x+1, y+1).
                float z0 = this.world.getNearTerrainBuffer().getHeight(x, y);
                float z1 = this.world.getNearTerrainBuffer().getHeight(x + 1, y);
                float z2 = this.world.getNearTerrainBuffer().getHeight(x + 1, y + 1);
                float z3 = this.world.getNearTerrainBuffer().getHeight(x, y + 1);
                // zLow and zHigh bound the tile vertically so the frustum test box fits a sloped
                // surface.
                float zLow = z0;
                if (z1 < zLow) {
                    zLow = z1;
                }
                if (z2 < zLow) {
                    zLow = z2;
                }
                if (z3 < zLow) {
                    zLow = z3;
                }
                float zHigh = z0;
                if (z1 > zHigh) {
                    zHigh = z1;
                }
                if (z2 > zHigh) {
                    zHigh = z2;
                }
                if (z3 > zHigh) {
                    zHigh = z3;
                }
                // The box is the tile footprint padded by 0.2 on every side. Tiles outside the
                // frustum write no triangles but still push and pop their x and y names.
                if (frustum.boxInFrustumQuick((float)x * 4.0f - 0.2f, zLow - 0.2f, (float)y * 4.0f - 0.2f, (float)(x + 1) * 4.0f + 0.2f, zHigh + 0.2f, (float)(y + 1) * 4.0f + 0.2f)) {
                    for (int dir = 0; dir < 4; ++dir) {
                        // Direction 0 is skipped on hole tiles, while the other three directions
                        // are still picked.
                        if (dir == 0 && this.world.getNearTerrainBuffer().getTileType(x, y) == Tiles.Tile.TILE_HOLE) continue;
                        ColorPicker.pushName(dir);
                        // TilePicker appends to the locked buffer and returns how many triangles
                        // it wrote; the running total becomes prim.num.
                        numTriangles += TilePicker.pick(queue, this.world, x, y, dir, vertex);
                        ColorPicker.popName();
                    }
                }
                ColorPicker.popName();
            }
            ColorPicker.popName();
        }
        // The buffer is unlocked before it is queued. If no tile passed the test, the primitive is
        // still queued with num 0.
        this.terrainVertex.unlock();
        Primitive prim = queue.reservePrimitive();
        prim.copyStateFrom(renderstate);
        prim.type = Primitive.Type.TRIANGLES;
        prim.num = numTriangles;
        prim.index = null;
        prim.vertex = this.terrainVertex;
        queue.queue(prim, null);
    }

    /**
     * Adds pick geometry for parts of the item returned by worldRenderer.getPickedItem, drawing
     * into ColorPicker's own queue.
     */
    private final void pickSubObjects() {
        PickableUnit pickedItem = this.worldRenderer.getPickedItem();
        if (pickedItem == null) {
            return;
        }
        // Continues only if the item is itself a SubPickableUnit or has a non-empty sub-unit list.
        if (!(pickedItem instanceof SubPickableUnit) && (pickedItem.getSubPickableUnitList() == null || pickedItem.getSubPickableUnitList().size() == 0)) {
            return;
        }
        Queue queue = ColorPicker.getQueue();
        ColorPicker.pushName(5);
        // A sub-pickable item is picked again under name 0. Otherwise each sub-unit i is pushed as
        // i+1 (three sub-units get 1, 2 and 3), so 0 never collides with a list entry.
        if (pickedItem instanceof SubPickableUnit) {
            ColorPicker.pushName(0);
            pickedItem.pick(queue, true);
            ColorPicker.popName();
        } else {
            for (int i = 0; i < pickedItem.getSubPickableUnitList().size(); ++i) {
                ColorPicker.pushName(i + 1);
                PickableUnit pickable = (PickableUnit)pickedItem.getSubPickableUnitList().get(i);
                pickable.pick(queue, true);
                ColorPicker.popName();
            }
        }
        ColorPicker.popName();
    }

    public final Queue getSkyQueue() {
        return this.skyQueue;
    }

    /**
     * Writes only the primitive's depth, squeezed into [0, 0.01] with colour writes off;
     * postRender restores the full range and the colour mask.
     */
    public final class CustomPickFillRender
    implements Primitive.CustomPrimitive {
        @Override
        public void preRender(Primitive primitive) {
            GL11.glDepthRange(0.0, 0.009999999776482582);
            GL11.glColorMask(false, false, false, false);
        }

        @Override
        public void postRender(Primitive primitive) {
            GL11.glDepthRange(0.0, 1.0);
            GL11.glColorMask(true, true, true, true);
        }
    }

    /**
     * Same colour-off pass as CustomPickFillRender, but the primitive keeps its normal depth
     * range.
     */
    public final class CustomPickFillDepthRender
    implements Primitive.CustomPrimitive {
        @Override
        public void preRender(Primitive primitive) {
            GL11.glColorMask(false, false, false, false);
        }

        @Override
        public void postRender(Primitive primitive) {
            GL11.glColorMask(true, true, true, true);
        }
    }

    /**
     * The outline depth [0.01, 0.02] lies just behind the fill, so under a less-than depth test
     * only line pixels outside the filled shape survive. Line width scales with alphaval, so 1.0
     * gives 3.5.
     */
    public final class CustomPickOutlineRender
    implements Primitive.CustomPrimitive {
        @Override
        public void preRender(Primitive primitive) {
            GL11.glDepthRange(0.009999999776482582, 0.019999999552965164);
            GL11.glLineWidth(primitive.alphaval * 3.5f);
            // Only front faces switch to line mode; postRender restores fill mode and a line width
            // of 1.
            GL11.glPolygonMode(GL11.GL_FRONT, GL11.GL_LINE);
        }

        @Override
        public void postRender(Primitive primitive) {
            GL11.glDepthRange(0.0, 1.0);
            GL11.glLineWidth(1.0f);
            GL11.glPolygonMode(GL11.GL_FRONT, GL11.GL_FILL);
        }
    }
}
