/*
 * Collects render queues, each with an order from 0 to 99, and draws them onto a target. flush()
 * activates the target, sets the viewport and clears it, merges queues that share an order into
 * one slot and sorts it, renders the slots in ascending order through the modern or the legacy
 * path, then deactivates the target. Clear requests last one flush, while queues stay registered
 * until they are removed or cleared.
 */
package com.torrodex.client.renderer.backend;

import com.torrodex.client.debug.Debugs;
import com.torrodex.client.debug.TimeDebug;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.util.BufferUtil;
import com.torrodex.client.util.GLHelper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.opengl.GL20;

import static org.lwjgl.opengl.GL11.GL_BLEND;
import static org.lwjgl.opengl.GL11.GL_CULL_FACE;
import static org.lwjgl.opengl.GL11.GL_DEPTH_TEST;
import static org.lwjgl.opengl.GL11.GL_LEQUAL;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.glDepthFunc;
import static org.lwjgl.opengl.GL11.glDepthMask;
import static org.lwjgl.opengl.GL11.glDisable;
import static org.lwjgl.opengl.GL11.glEnable;

public class Pipeline {

    private Target target;
    private List<Queue> queue;
    /**
     * Indexed by order; sortAndMerge fills it and renderPrimitives empties it within the same
     * flush.
     */
    private Queue[] mergedQueue = new Queue[100];
    private int viewportX;
    private int viewportY;
    private int viewportWidth;
    private int viewportHeight;
    private boolean doClearColor;
    private boolean doClearDepth;
    private Color colorClear;
    private float depthClear;
    /**
     * Also handed to each queue as its deferred flag in addQueue; changing it later leaves queues
     * already added unchanged.
     */
    private boolean useModernGL;
    public TimeDebug timeDebugMergeAndSort;
    public TimeDebug timeDebugFlush;

    public Pipeline(Target render) {
        this.target = render;
        queue = new ArrayList<>();
    }

    public void setUseModern(boolean modern) {
        useModernGL = modern;
    }

    public void clearQueues() {
        queue.clear();
    }

    public void addQueue(int order, Queue q) {
        q.setDeferred(useModernGL);
        // Clamps into the slot range: -5 becomes 0 and 150 becomes 99.
        q.order = (order < 0 ? 0 : (order >= 100 ? 99 : order));
        queue.add(q);
    }

    public void removeQueue(Queue q) {
        queue.remove(q);
    }

    /**
     * Stored only, and applied at the next successful flush.
     */
    public void clear(boolean color, boolean depth, Color colorc, float depthc) {
        doClearColor = color;
        doClearDepth = depth;
        colorClear = colorc;
        depthClear = depthc;
    }

    public void setViewport(int x, int y, int w, int h) {
        viewportX = x;
        viewportY = y;
        viewportWidth = w;
        viewportHeight = h;
    }

    /**
     * The first queue with a given order takes the slot and later ones are merged into it; the
     * slot is sorted after each one, so three queues at one order give three sorts.
     */
    private void sortAndMerge() {
        for (Queue ii : queue) {
            if (mergedQueue[ii.order] != null) {
                mergedQueue[ii.order].merge(ii);
            } else {
                mergedQueue[ii.order] = ii;
            }
            mergedQueue[ii.order].sort();
        }
    }

    private void renderPrimitives() {
        if (useModernGL) {
            // Each slot is nulled after rendering so the next flush starts empty.
            for (int i = 0; i < 100; i++) {
                if (mergedQueue[i] != null) {
                    mergedQueue[i].renderModern();
                    mergedQueue[i] = null;
                }
            }
        } else {
            for (int i = 0; i < 100; i++) {
                if (mergedQueue[i] != null) {
                    mergedQueue[i].render();
                    mergedQueue[i] = null;
                }
            }
        }
    }

    public boolean flush() {
        boolean ok = target.activate();
        // When the target cannot activate nothing is drawn and the clear flags stay set for the
        // next flush.
        if (!ok) {
            return false;
        }

        target.applyViewport(viewportX, viewportY, viewportWidth, viewportHeight);
        target.clearTarget(doClearColor, doClearDepth, colorClear, depthClear);

        Debugs.beginDebugTimer(timeDebugMergeAndSort);
        sortAndMerge();
        Debugs.endDebugTimer(timeDebugMergeAndSort);

        Debugs.beginDebugTimer(timeDebugFlush);
        renderPrimitives();
        Debugs.endDebugTimer(timeDebugFlush);

        target.deactivate();

        // Reset so later flushes do not clear unless clear() is called again.
        doClearColor = false;
        doClearDepth = false;

        return true;
    }

    public void setTarget(Target render) {
        target = render;
    }

    public Target getTarget() {
        return target;
    }

    /**
     * Sets baseline GL state: 2D texturing, back-face culling and depth testing with LEQUAL on and
     * writes enabled, blending off. With deferred shading, the vertex attribute 3 array is
     * disabled and its constant value set to (1, 1, 1, 1).
     */
    public static void initializeState() {
        glEnable(GL_TEXTURE_2D);
        glEnable(GL_CULL_FACE);
        glEnable(GL_DEPTH_TEST);
        glDisable(GL_BLEND);

        glDepthFunc(GL_LEQUAL);
        glDepthMask(true);

        if (GLHelper.useDeferredShading()) {
            GL20.glDisableVertexAttribArray(3);
            ByteBuffer v = BufferUtil.newByteBuffer(4);
            v.put((byte)0xFF);
            v.put((byte)0xFF);
            v.put((byte)0xFF);
            v.put((byte)0xFF);
            GL20.glVertexAttrib4f(3, 1.0f, 1.0f, 1.0f, 1.0f);
        }

        Options.applyFogCoordinateSourceOption();
    }

}
