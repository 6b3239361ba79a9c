/*
 * Keeps a 15 by 15 grid of decoration chunks centred on the player's tile and draws it each frame.
 * gameTick either rebuilds every chunk at its new offset, when the grid is dirty, or slides the
 * existing chunks by the player's tile movement and builds only the cells that scroll in. execute
 * renders the grid in an outward spiral and records the player tile it rendered around.
 * terrainUpdated compares terrain changes against that tile and marks the grid dirty for the next
 * tick.
 */
package com.torrodex.client.renderer.terrain.decorator;

import com.torrodex.client.debug.Debugs;
import com.torrodex.client.game.TerrainChangeListener;
import com.torrodex.client.game.World;
import com.torrodex.client.job.Job;
import com.torrodex.client.renderer.backend.Queue;

public final class DecorationRenderer implements TerrainChangeListener, Job {
    /**
     * Side of the square grid; CHUNK_RANGE / 2 = 7 is the centre index, so cell x covers offset
     * player tile + x − 7, running from −7 to +7 on each axis.
     */
    private static final int CHUNK_RANGE = 15;
    private final World world;
    private final DecorationChunk[][] decorationChunks = new DecorationChunk[CHUNK_RANGE][CHUNK_RANGE];
    /**
     * Player tile at the last execute call; terrainUpdated measures changes from here, and both
     * values stay 0 until the first render.
     */
    private int xOffset;
    private int yOffset;

    /**
     * Starts true so the first gameTick builds every chunk instead of shifting chunks that were
     * never given an offset.
     */
    private boolean dirty = true;

    private int lastPlayerX = 0;
    private int lastPlayerY = 0;
    private boolean hasLastPlayerPosition = false;

    public DecorationRenderer(final World world) {
        // Pre-allocate some space
        for (int x = 0; x < CHUNK_RANGE; x++) {
            for (int y = 0; y < CHUNK_RANGE; y++) {
                this.decorationChunks[x][y] = new DecorationChunk(world);
            }
        }
        this.world = world;
    }

    /**
     * Reuses chunks still inside the window after the player moves by (dx, dy): cell x takes the
     * old cell x + dx. For dx = 1, cell 0 gets old cell 1 and cell 14 reaches past the edge, so it
     * gets a fresh chunk at offset xPlayer + 14 − 7. A move of 15 or more tiles on an axis
     * replaces every cell.
     */
    private void shiftChunks(final int dx, final int dy) {
        final int center = CHUNK_RANGE / 2;
        final int xPlayer = world.getPlayerCurrentTileX();
        final int yPlayer = world.getPlayerCurrentTileY();
        if (dx == 0 && dy == 0) {
            return;
        }
        // A snapshot is needed because cells are overwritten in place while their old contents may
        // still be read for a later cell.
        final DecorationChunk[][] copy = new DecorationChunk[CHUNK_RANGE][CHUNK_RANGE];
        for (int x = 0; x < CHUNK_RANGE; x++) {
            for (int y = 0; y < CHUNK_RANGE; y++) {
                copy[x][y] = decorationChunks[x][y];
            }
        }

        for (int x = 0; x < CHUNK_RANGE; x++) {
            for (int y = 0; y < CHUNK_RANGE; y++) {
                final int shiftX = x + dx;
                final int shiftY = y + dy;
                final int xC = (xPlayer + x) - center;
                final int yC = (yPlayer + y) - center;
                if (shiftX < 0 || shiftY < 0 || shiftX >= CHUNK_RANGE || shiftY >= CHUNK_RANGE) {
                    // This will be a blank one, we need to update this instead
                    decorationChunks[x][y] = new DecorationChunk(world);
                    decorationChunks[x][y].setOffsetAndUpdateSprites(xC, yC, true);
                } else {
                    // We dont need to update these, just shift them around.
                    decorationChunks[x][y] = copy[shiftX][shiftY];
                }
            }
        }
    }

    public void gameTick() {
        final int xPlayer = world.getPlayerCurrentTileX();
        final int yPlayer = world.getPlayerCurrentTileY();

        // Until a position has been stored there is no previous position. The first tick therefore
        // has a delta of 0 on both axes.
        if (!hasLastPlayerPosition) {
            lastPlayerX = xPlayer;
            lastPlayerY = yPlayer;
            hasLastPlayerPosition = true;
        }
        final int xDelta = xPlayer - lastPlayerX;
        final int yDelta = yPlayer - lastPlayerY;

        lastPlayerX = xPlayer;
        lastPlayerY = yPlayer;

        // A clean grid only scrolls; a dirty one rebuilds every cell at the current player tile,
        // which also absorbs any movement since no shift is applied.
        if (!dirty) {
            shiftChunks(xDelta, yDelta);
        } else {
            final int center = CHUNK_RANGE / 2;
            for (int x = 0; x < CHUNK_RANGE; x++) {
                for (int y = 0; y < CHUNK_RANGE; y++) {
                    final int xC = (xPlayer + x) - center;
                    final int yC = (yPlayer + y) - center;
                    decorationChunks[x][y].setOffsetAndUpdateSprites(xC, yC, true);
                }
            }
        }
        dirty = false;
    }

    @Override
    public void execute(final Object arg) {
        final Queue queue = (Queue) arg;
        Debugs.beginDebugTimer(queue.timeDebug);
        final int xPlayer = world.getPlayerCurrentTileX();
        final int yPlayer = world.getPlayerCurrentTileY();
        xOffset = xPlayer;
        yOffset = yPlayer;

        // Render the chunks in a spiral outward from the center chunk.
        int centerIdx = CHUNK_RANGE / 2;
        int x = centerIdx;
        int y = centerIdx;

        // Walks runs of length 1, 1, 2, 2, …, 14, 14, alternating vertical and horizontal, then a
        // last vertical run of 15: 225 renders, each cell once, and the loop stops when dh reaches
        // 15. From (7, 7) the first renders are (7, 7), (7, 6), (8, 6), (8, 7).
        int dh = 0;
        int dv = -1;
        while (dh < CHUNK_RANGE) {
            if (dh == 0) {
                final int sign = dv > 0 ? 1 : -1;
                int abs = dv * sign;
                while (abs > 0) {
                    decorationChunks[x][y].render(queue);
                    y += sign;
                    abs--;
                }
                // After a vertical run the horizontal run has the same length and the opposite
                // sign; after a horizontal run the vertical run keeps its sign and grows by one.
                dh = -dv;
                dv = 0;
            } else {
                final int sign = dh > 0 ? 1 : -1;
                int abs = dh * sign;
                while (abs > 0) {
                    decorationChunks[x][y].render(queue);
                    x += sign;
                    abs--;
                }
                dv = dh + sign;
                dh = 0;
            }
        }
        Debugs.endDebugTimer(queue.timeDebug);
    }

    @Override
    public void terrainUpdated(final int x0, final int y0, final int x1, final int y1, final boolean heightsChanged,
            final boolean rowsReceived) {
        // The change rectangle is taken relative to the last rendered player tile and counts as
        // nearby if it overlaps −8 to 8 on both axes: with the player at x 100, a change over 105
        // to 110 overlaps, while 109 to 120 does not.
        final int xd0 = x0 - xOffset;
        final int yd0 = y0 - yOffset;
        final int xd1 = x1 - xOffset;
        final int yd1 = y1 - yOffset;
        // If the change overlaps the area around the player, update all chunks.
        final boolean xInRange = xd1 >= -8 && xd0 <= 8;
        final boolean yInRange = yd1 >= -8 && yd0 <= 8;

        if (xInRange && yInRange) {
            this.dirty = true;
            return;
        }
    }

    public void setAllDirty() {
        this.dirty = true;
    }
}
