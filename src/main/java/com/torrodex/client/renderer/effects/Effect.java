/*
 * Base effect that holds a world and a layer number, with empty delete, render, distortion and
 * target-status hooks for subclasses to override. gameTick returns true unless overridden, and
 * removed() routes to delete().
 */
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Queue;

public class Effect {

    protected World world;

    /**
     * Starts at 0 until setLayer changes it.
     */
    private int layer = 0;

    public Effect(World world) {
        this.world = world;
    }

    public void delete() {
    }

    void render(final Queue queue, final float fraction) {
    }

    void renderDistortion(final Queue queue, final float fraction) {
    }

    public boolean gameTick() {
        return true;
    }

    public final void setLayer(final int aLayer) {
        layer = aLayer;
    }

    public final int getLayer() {
        return layer;
    }

    /**
     * Called when this effect has been removed; deletes it.
     */
    public void removed() {
        delete();
    }

    public void updateTargetStatus(byte target_type, float status) {
    }

    public World getWorld() {
        return world;
    }

    public void setWorld(World aWorld) {
        world = aWorld;
    }
}
